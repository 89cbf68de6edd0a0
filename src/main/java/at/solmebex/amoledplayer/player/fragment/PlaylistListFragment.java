/*
 * Shows every playlist in a vertical list backed by a PlaylistRecyclerAdapter. The adapter can be
 * preset with newInstance or setAdapter before the view exists.
 * reloadAdapter(PlaylistRecyclerAdapter) replaces it with one the caller built, and the other
 * reloadAdapter overloads rebuild it from PlaylistUtils.getPlaylistList(). Each reload swaps the
 * new adapter into the RecyclerView once the view exists. setPlaylists and setAdapterActivity act
 * on whichever adapter is current.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;

import java.util.ArrayList;

public class PlaylistListFragment extends Fragment {

    private RecyclerView playlistList;
    private PlaylistRecyclerAdapter adapter;
    private View rootView;

    public static PlaylistListFragment newInstance(PlaylistRecyclerAdapter pra) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        fragment.setAdapter(pra);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        playlistList = (RecyclerView) rootView.findViewById(R.id.playlist_list);

        // Lets the list's own size follow its contents, so RecyclerView re-measures itself when
        // playlists are added or removed.
        playlistList.setHasFixedSize(false);
        if (playlistList.getAdapter() == null && adapter != null) {
            playlistList.setAdapter(adapter);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        playlistList.setLayoutManager(mLayoutManager);

        return rootView;
    }

    /**
     * Has no null check, unlike the other methods, so an adapter must have been set or reloaded
     * first.
     */
    public void setPlaylists(ArrayList<Playlist> list) {
        adapter.setPlaylistlist(list);
    }

    /**
     * Builds a new adapter over a fresh ArrayList holding the playlists from PlaylistUtils, bound
     * to the given activity, and attaches it if the view exists.
     */
    public void reloadAdapter(Activity activity) {
        ArrayList<Playlist> playlistAdapterList = new ArrayList<>();
        playlistAdapterList.addAll(PlaylistUtils.getPlaylistList());
        adapter = new PlaylistRecyclerAdapter(playlistAdapterList, activity);
        if (playlistList != null) {
            playlistList.setAdapter(adapter);
        }
    }

    /**
     * Same as above but uses getActivity(), which is null while the fragment is not attached.
     */
    public void reloadAdapter() {
        ArrayList<Playlist> playlistAdapterList = new ArrayList<>();
        playlistAdapterList.addAll(PlaylistUtils.getPlaylistList());
        adapter = new PlaylistRecyclerAdapter(playlistAdapterList, getActivity());
        if (playlistList != null) {
            playlistList.setAdapter(adapter);
        }
    }

    /**
     * Unlike setAdapter, this also attaches the adapter to the live list right away; passing null
     * clears the list's adapter.
     */
    public void reloadAdapter(PlaylistRecyclerAdapter pra) {
        adapter = pra;
        if (playlistList != null) {
            playlistList.setAdapter(adapter);
        }
    }

    /**
     * Only stores the adapter, which reaches the RecyclerView in the next onCreateView; once the
     * view exists, reloadAdapter(PlaylistRecyclerAdapter) is the call that shows it.
     */
    public void setAdapter(PlaylistRecyclerAdapter pra) {
        adapter = pra;
    }

    public void setAdapterActivity(Activity adapterActivity) {
        if (adapter != null) {
            adapter.setControlActivity(adapterActivity);
        }
    }

}
