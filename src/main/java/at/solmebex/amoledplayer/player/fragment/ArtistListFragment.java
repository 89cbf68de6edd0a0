/*
 * Lists artists in a vertical list with a draggable scrollbar, backed by an ArtistRecyclerAdapter
 * supplied through newInstance or setArtistListAdapter. Setting an adapter after the view exists
 * pushes it straight into the RecyclerView, and a null adapter is ignored so the current one
 * stays. filterListByArtistname passes the search text to the current adapter.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.artist.ArtistRecyclerAdapter;

import com.turingtechnologies.materialscrollbar.DragScrollBar;

public class ArtistListFragment extends Fragment {

    private ArtistRecyclerAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView artistList;


    public static ArtistListFragment newInstance(ArtistRecyclerAdapter ara) {
        ArtistListFragment fragment = new ArtistListFragment();
        fragment.setArtistListAdapter(ara);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_artist, container, false);

        // Used without a null check, so fragment_artist must contain artist_list.
        artistList = (RecyclerView) rootView.findViewById(R.id.artist_list);
        if (artistList.getAdapter() == null && adapter != null) {
            artistList.setAdapter(adapter);
        }
        mLayoutManager = new LinearLayoutManager(getContext());
        artistList.setLayoutManager(mLayoutManager);
        new DragScrollBar(getContext(), artistList, true);

        return rootView;

    }

    /**
     * Null leaves the previous adapter in place. Before onCreateView, artistList is still null, so
     * the adapter is only stored and gets attached when the view is created.
     */
    public void setArtistListAdapter(ArtistRecyclerAdapter ara) {
        if (ara != null) {
            adapter = ara;
            if (artistList != null) {
                artistList.setAdapter(adapter);
            }
        }
    }

    /**
     * Ignored while no adapter exists.
     */
    public void filterListByArtistname(String filter) {

        if (adapter != null) {
            adapter.filterArtistsByName(filter);
        }
    }

}
