/*
 * Shows the album library in a grid whose column count comes from a stored preference, with a
 * draggable alphabet scrollbar. An adapter can be injected through createInstance or
 * setAlbumListAdapter before the view exists. reloadAdapter can also rebuild the adapter later
 * from AlbumUtils.getAlbumList() and swap it into the live RecyclerView. The adapter field is the
 * state the public methods share: filtering and setAdapterActivity act on whichever adapter is
 * current and silently do nothing while it is null.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.app.Activity;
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
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class AlbumListFragment extends Fragment {

    private RecyclerView albumList;
    AlbumRecyclerAdapter adapter;

    private View rootView;

    public static AlbumListFragment createInstance(AlbumRecyclerAdapter ara) {
        AlbumListFragment frag = new AlbumListFragment();
        frag.setAlbumListAdapter(ara);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album, container, false);


        albumList = (RecyclerView) rootView.findViewById(R.id.album_list);

        // findViewById gives null if the layout lacks album_list; all list setup is then skipped
        // and the bare rootView is returned.
        if (albumList != null) {
            // Read each time the view is built, so a changed preference applies on the next view
            // creation; a stored 3 gives three albums per row.
            int grid = SharedPreferencesHelper.getPref_albums_in_row(getContext());
            GridLayoutManager gridLayout = new GridLayoutManager(getActivity(), grid);
            albumList.setLayoutManager(gridLayout);
            // Lets RecyclerView skip re-measuring itself when the adapter's contents change.
            albumList.setHasFixedSize(true);
            if (albumList.getAdapter() == null && adapter != null) {
                albumList.setAdapter(adapter);
            }
            // The scrollbar is only added here; if the view was built without an adapter and
            // reloadAdapter supplies one later, the list gets data but no scrollbar.
            if (adapter != null) {
                DragScrollBar materialScrollBar = new DragScrollBar(getContext(), albumList, true);
                materialScrollBar.addIndicator(new AlphabetIndicator(getContext()), true);
            }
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


    public void filterListByAlbumname(String filter) {

        if (adapter != null) {
            adapter.filterAlbumsByName(filter);
        }
    }

    public void setAdapterActivity(Activity adapterActivity) {
        if (adapter != null) {
            adapter.setControlActivity(adapterActivity);
        }
    }

    /**
     * Replaces the current adapter with a new one over a fresh ArrayList holding the albums from
     * AlbumUtils.getAlbumList(), bound to the given activity. It is attached at once if the view
     * exists, otherwise only stored for the next onCreateView.
     */
    public void reloadAdapter(Activity activity) {
        ArrayList<Album> albumAdapterList = new ArrayList<>();
        albumAdapterList.addAll(AlbumUtils.getAlbumList());
        adapter = new AlbumRecyclerAdapter(albumAdapterList, activity);
        if (albumList != null) {
            albumList.setAdapter(adapter);
        }
    }

    /**
     * Same as the overload above but takes the activity from getActivity(), which is null while
     * the fragment is not attached.
     */
    public void reloadAdapter() {
        ArrayList<Album> albumAdapterList = new ArrayList<>();
        albumAdapterList.addAll(AlbumUtils.getAlbumList());
        adapter = new AlbumRecyclerAdapter(albumAdapterList, getActivity());
        if (albumList != null) {
            albumList.setAdapter(adapter);
        }
    }

}
