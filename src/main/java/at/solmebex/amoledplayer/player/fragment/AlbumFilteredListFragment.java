/*
 * Shows album cards in two two-column grids, album_list and album_list_artist, both backed by the
 * one AlbumRecyclerAdapter given to createInstance or setAlbumListAdapter. onCreateView attaches
 * that adapter to each grid only if it was set beforehand. A later setAlbumListAdapter call does
 * not reach the grids until the view is built again. filterListByAlbumname passes the search text
 * to that shared adapter, so the filtered data is what both grids draw.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.album.AlbumRecyclerAdapter;

public class AlbumFilteredListFragment extends Fragment {

    AlbumRecyclerAdapter adapterArtist;
    private RecyclerView albumList, albumArtistList;
    AlbumRecyclerAdapter adapter;
    private View rootView;

    public static AlbumFilteredListFragment createInstance(AlbumRecyclerAdapter ara) {
        AlbumFilteredListFragment frag = new AlbumFilteredListFragment();
        frag.setAlbumListAdapter(ara);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_filtered, container, false);


        albumList = (RecyclerView) rootView.findViewById(R.id.album_list);

        GridLayoutManager gridLayout = new GridLayoutManager(getActivity(), 2);
        albumList.setLayoutManager(gridLayout);
        // A freshly inflated RecyclerView has no adapter yet, so the check really hinges on
        // whether an adapter was injected before the view was built.
        if (albumList.getAdapter() == null && adapter != null) {
            albumList.setAdapter(adapter);
        }

        albumArtistList = (RecyclerView) rootView.findViewById(R.id.album_list_artist);

        GridLayoutManager gridArtistLayout = new GridLayoutManager(getActivity(), 2);
        albumArtistList.setLayoutManager(gridArtistLayout);
        // Gets the same adapter instance as album_list, so both grids draw from the same data.
        if (albumArtistList.getAdapter() == null && adapter != null) {
            albumArtistList.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setAlbumListAdapter(AlbumRecyclerAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Does nothing while no adapter has been set; otherwise the adapter does the matching itself.
     */
    public void filterListByAlbumname(String filter) {

        if (adapter != null) {
            adapter.filterAlbumsByName(filter);
        }
    }

}
