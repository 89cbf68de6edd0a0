/*
 * Keeps the current home, song, album, playlist and artist fragments in one lazily created shared
 * object, so tasks and other code can reach them without holding their own references. Fragments
 * are registered through the setters, or through the create methods, which build the instance and
 * store it before returning it. Every forwarding method first checks its fragment for null and
 * does nothing if none is registered. Calls made before creation, or after a setter stored null,
 * are therefore dropped rather than failing.
 */
package at.solmebex.amoledplayer.player.repository;

import android.app.Activity;
import android.content.Context;

import at.solmebex.amoledplayer.player.adapter.album.AlbumRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.song.SongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.enums.SongFilter;
import at.solmebex.amoledplayer.player.fragment.AlbumListFragment;
import at.solmebex.amoledplayer.player.fragment.ArtistListFragment;
import at.solmebex.amoledplayer.player.fragment.HomeFragment;
import at.solmebex.amoledplayer.player.fragment.PlaylistListFragment;
import at.solmebex.amoledplayer.player.fragment.SongListFragment;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;

import java.util.ArrayList;

public class ViewInfoRepo {

    private static ViewInfoRepo ourInstance;

    /**
     * Each field holds the fragment from the most recent setter or create call. Creating again
     * replaces the earlier reference.
     */
    private SongListFragment songListFragment;
    private HomeFragment homeFragment;
    private AlbumListFragment albumListFragment;
    private PlaylistListFragment playlistListFragment;
    private ArtistListFragment artistListFragment;

    public SongListFragment getSongListFragment() {
        return songListFragment;
    }

    public void setSongListFragment(SongListFragment songListFragment) {
        this.songListFragment = songListFragment;
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    public AlbumListFragment getAlbumListFragment() {
        return albumListFragment;
    }

    public void setAlbumListFragment(AlbumListFragment albumListFragment) {
        this.albumListFragment = albumListFragment;
    }

    public PlaylistListFragment getPlaylistListFragment() {
        return playlistListFragment;
    }

    public void setPlaylistListFragment(PlaylistListFragment playlistListFragment) {
        this.playlistListFragment = playlistListFragment;
    }

    public ArtistListFragment getArtistListFragment() {
        return artistListFragment;
    }

    public void setArtistListFragment(ArtistListFragment artistListFragment) {
        this.artistListFragment = artistListFragment;
    }

    // Public (getter)

    public static ViewInfoRepo getInstance() {
        if (ourInstance == null) {
            ourInstance = new ViewInfoRepo();
        }
        return ourInstance;
    }

    private ViewInfoRepo() { }

    // Public (creation)

    public AlbumListFragment createAlbumFragment(AlbumRecyclerAdapter albumRecycleAdapter) {
        // Stored before it is returned, so reloadAlbumlist and updateMainActivity reach this new
        // instance from then on.
        this.albumListFragment = AlbumListFragment.createInstance(albumRecycleAdapter);
        return albumListFragment;
    }

    public SongListFragment createSongListFragment(SongRecyclerAdapter songRecycleAdapter) {
        this.songListFragment = SongListFragment.createInstance(songRecycleAdapter);
        return songListFragment;
    }

    public PlaylistListFragment createPlaylistListFragment(PlaylistRecyclerAdapter playlistRecycleAdapter) {
        // Unlike the album and song fragments, which are built through createInstance, this one is
        // built through newInstance.
        this.playlistListFragment = PlaylistListFragment.newInstance(playlistRecycleAdapter);
        return playlistListFragment;
    }

    /**
     * The filter name is saved under "filterSongs" even when no song list fragment exists, so the
     * choice persists either way. sf must not be null, because sf.name() is called.
     */
    public void reorderSonglist(Context context, SongFilter sf) {
        SharedPreferencesHelper.saveSetting(context,"filterSongs",sf.name());
        if(songListFragment!=null)
            songListFragment.reorderList(sf,context);
    }

    public HomeFragment createHomeFragment() {
        this.homeFragment = HomeFragment.newInstance();
        return homeFragment;
    }

    public void rerenderSongList() {
        if(songListFragment!=null) {
            songListFragment.rerenderSongAdapter();
        }
    }

    /**
     * Reloads albums, then songs, then the latest playlist, passing the activity to each. The
     * no-argument overload below calls the same three steps without it.
     */
    public void reloadHome(Activity activity) {
        if(homeFragment!=null) {
            this.homeFragment.reloadLatestAlbums(activity);
            this.homeFragment.reloadLatestSongs(activity);
            this.homeFragment.reloadLatestPlaylist(activity);
        }
    }

    public void reloadHome() {
        if(homeFragment!=null) {
            this.homeFragment.reloadLatestAlbums();
            this.homeFragment.reloadLatestSongs();
            this.homeFragment.reloadLatestPlaylist();
        }
    }

    /**
     * Targets the home fragment. LoadLatestPlaylistsTask delivers its list here, while
     * setPlaylistList below feeds the playlist list fragment.
     */
    public void setHomePlaylistList(ArrayList<Playlist> list) {
        if(homeFragment!=null) {
            this.homeFragment.setPlaylistList(list);
        }
    }

    public void reloadHomePlaylist() {
        if(homeFragment!=null) {
            this.homeFragment.reloadLatestPlaylist();
        }
    }

    public void reloadHomeSongs() {
        if(homeFragment!=null) {
            this.homeFragment.reloadLatestSongs();
        }
    }

    public void reloadHomeAlbums() {
        if(homeFragment!=null) {
            this.homeFragment.reloadLatestAlbums();
        }
    }

    /**
     * Receives the results of MovePlaylistItemsTask and LoadPlaylistsTask. When their input was
     * missing, an empty list still arrives here.
     */
    public void setPlaylistList(ArrayList<Playlist> list) {
        if(playlistListFragment!=null) {
            this.playlistListFragment.setPlaylists(list);
        }
    }

    public void reloadPlaylistList(Activity activity) {
        if(playlistListFragment!=null) {
            this.playlistListFragment.reloadAdapter(activity);
        }
    }

    public void reloadPlaylistList() {
        if(playlistListFragment!=null) {
            this.playlistListFragment.reloadAdapter();
        }
    }

    /**
     * Overload that hands a ready adapter to the fragment instead of an activity.
     */
    public void reloadPlaylistList(PlaylistRecyclerAdapter pra) {
        if(playlistListFragment!=null) {
            this.playlistListFragment.reloadAdapter(pra);
        }
    }

    /**
     * Only the playlist, album and home fragments receive the new activity. The song list and
     * artist fragments are not touched here.
     */
    public void updateMainActivity(Activity act) {
            if(playlistListFragment!=null) {
                this.playlistListFragment.setAdapterActivity(act);
            }
            if(albumListFragment!=null) {
                this.albumListFragment.setAdapterActivity(act);
            }
            if(homeFragment!=null) {
                this.homeFragment.setAdapterActivity(act);
            }
    }

    /**
     * The activity overload and the no-argument overload map to the fragment's two reloadAdapter
     * variants. The album list methods below follow the same pattern.
     */
    public void reloadSonglist(Activity activity) {
        if(songListFragment!=null) {
            this.songListFragment.reloadAdapter(activity);
        }
    }

    public void reloadSonglist() {
        if(songListFragment!=null) {
            this.songListFragment.reloadAdapter();
        }
    }

    public void reloadAlbumlist(Activity activity) {
        if(albumListFragment!=null) {
            this.albumListFragment.reloadAdapter(activity);
        }
    }

    public void reloadAlbumlist() {
        if(albumListFragment!=null) {
            this.albumListFragment.reloadAdapter();
        }
    }
}
