/*
 * Builds the home screen from three lists: recently added albums in a sideways-scrolling row,
 * recently played songs in a two-column grid, and the latest playlist in a vertical list.
 * onCreateView inflates the layout, initViews sets the layout managers, and reloadAdapters builds
 * one adapter per list. Each list has an Activity overload that builds the adapter on the calling
 * thread and posts only setAdapter through runOnUiThread. It also has a no-argument overload that
 * takes getActivity() and does nothing while detached. The three adapter fields are what
 * addLatestSong, setPlaylistList and setAdapterActivity later act on.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.album.AlbumHomeRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.song.SongSmallRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    private RecyclerView rvPlaylistList, rvSongList, rvAlbumList;
    private PlaylistRecyclerAdapter playlistRecyclerAdapter;
    private SongSmallRecyclerAdapter songRecyclerAdapter;
    private AlbumHomeRecyclerAdapter albumHomeRecyclerAdapter;
    private View rootview;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootview = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        reloadAdapters();

        return rootview;
    }

    /**
     * All three ids must exist in fragment_home, since the findViewById results are used without
     * null checks.
     */
    private void initViews() {
        rvPlaylistList = (RecyclerView) rootview.findViewById(R.id.rvLatestPlaylist);
        rvSongList = (RecyclerView) rootview.findViewById(R.id.rvLatestSong);
        rvAlbumList = (RecyclerView) rootview.findViewById(R.id.rvLatestAlbum);

        rvSongList.setHasFixedSize(true);
        rvAlbumList.setHasFixedSize(true);
        rvPlaylistList.setHasFixedSize(true);

        // A one-span GridLayoutManager turned horizontal lays the albums out as a single row that
        // scrolls sideways.
        GridLayoutManager horizontalGrid = new GridLayoutManager(getActivity(), 1);
        horizontalGrid.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Songs get a two-column vertical grid and the playlist a plain vertical list.
        RecyclerView.LayoutManager songLayoutManager = new GridLayoutManager(getActivity(), 2);
        RecyclerView.LayoutManager albumLayoutManager = horizontalGrid;
        RecyclerView.LayoutManager playlitLayoutManager = new LinearLayoutManager(getContext());
        rvSongList.setLayoutManager(songLayoutManager);
        rvAlbumList.setLayoutManager(albumLayoutManager);
        rvPlaylistList.setLayoutManager(playlitLayoutManager);

    }

    /**
     * Runs after initViews in onCreateView, so the RecyclerViews exist. The three calls are
     * independent of one another because each touches only its own adapter and view.
     */
    public void reloadAdapters() {
        reloadLatestAlbums();
        reloadLatestPlaylist();
        reloadLatestSongs();
    }

    public void reloadLatestAlbums(final Activity activity) {
        if (activity != null) {
            // A stored preference gives how many albums to fetch, and getLatestAddedAlbums returns
            // that many.
            ArrayList<Album> latestAlbum = AlbumUtils.getLatestAddedAlbums(SharedPreferencesHelper.getPref_latest_albums(activity));
            albumHomeRecyclerAdapter = new AlbumHomeRecyclerAdapter(latestAlbum, activity);
            // Without a view the new adapter is still kept in the field, so setAdapterActivity can
            // reach it, but nothing is shown until a later reload after the view exists.
            if (rvAlbumList != null) {
                // The album query and adapter construction above run on the caller's thread; only
                // attaching the adapter is moved to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvAlbumList.setAdapter(albumHomeRecyclerAdapter);
                    }
                });
            }
        }
    }

    public void reloadLatestAlbums() {
        Activity activity = getActivity();
        if (activity != null) {
            reloadLatestAlbums(activity);
        }
    }

    /**
     * Ignored until reloadLatestSongs has created the song adapter.
     */
    public void addLatestSong(Song s) {
        if (songRecyclerAdapter != null)
            songRecyclerAdapter.addNewSongTop(s);
    }

    public void reloadLatestSongs(Activity activity) {
        if (activity != null) {
            // The count stored in preferences decides how many recently played songs SongUtils
            // returns for the small grid.
            songRecyclerAdapter = new SongSmallRecyclerAdapter(SongUtils.getLatestPlayedSongs(SharedPreferencesHelper.getPref_latest_songs(activity), getActivity()), activity);
            if (rvSongList != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rvSongList.setAdapter(songRecyclerAdapter);
                    }
                });
            }
        }
    }

    public void reloadLatestSongs() {
        Activity activity = getActivity();
        if (activity != null) {
            reloadLatestSongs(activity);
        }
    }

    public void reloadLatestPlaylist(final Activity activity) {
        if (activity != null) {
            // With this preference off, no adapter is built or set, so the list keeps what it
            // showed before and playlistRecyclerAdapter may stay null.
            if (SharedPreferencesHelper.getPref_show_latest_playlist(activity)) {

                ArrayList<Playlist> pl = new ArrayList<>();
                if (pl != null) {
                    Playlist latest = SharedPreferencesHelper.getLatestPlaylist(activity);
                    // With no stored latest playlist the adapter is still created, over an empty
                    // list, and the list shows nothing.
                    if (latest != null) {
                        pl.add(latest);
                    }
                }
                playlistRecyclerAdapter = new PlaylistRecyclerAdapter(pl, activity);
                if (rvPlaylistList != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rvPlaylistList.setAdapter(playlistRecyclerAdapter);
                        }
                    });
                }
            }
        }
    }

    public void reloadLatestPlaylist() {
        Activity activity = getActivity();
        if (activity != null) {
            reloadLatestPlaylist(activity);
        }
    }

    /**
     * Ignored while no playlist adapter exists, for example when the latest-playlist preference is
     * off.
     */
    public void setPlaylistList(ArrayList<Playlist> list) {
        if (playlistRecyclerAdapter != null)
            playlistRecyclerAdapter.setPlaylistlist(list);
    }

    /**
     * Rebinds each adapter that exists to the given activity; adapters not yet created are
     * skipped.
     */
    public void setAdapterActivity(Activity act) {
        if (playlistRecyclerAdapter != null) {
            playlistRecyclerAdapter.setControlActivity(act);
        }
        if (songRecyclerAdapter != null) {
            songRecyclerAdapter.setControlActivity(act);
        }
        if (albumHomeRecyclerAdapter != null) {
            albumHomeRecyclerAdapter.setControlActivity(act);
        }
    }

}
