/*
 * Prepares the main screens. loadSongInfos refreshes the album, song, playlist and artist lists
 * held by the Audio utility classes from a Context. loadFragments wraps the current song, album
 * and playlist lists in recycler adapters and has ViewInfoRepo create the home, song, album and
 * playlist fragments from them. The static created_Fragments flag records that loadFragments has
 * run to the end.
 */
package at.solmebex.amoledplayer.player.helper;

import android.app.Activity;
import android.content.Context;

import at.solmebex.amoledplayer.player.adapter.album.AlbumRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.song.SongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.Audio.ArtistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import java.util.ArrayList;

public class StartupSetup {
    /**
     * Set to true only at the end of loadFragments and never reset in this class.
     */
    public static boolean created_Fragments = false;

    public static boolean loadFragments(Activity latestContext) {
        ViewInfoRepo viRepo = ViewInfoRepo.getInstance();


        // Copies each list into a new ArrayList, so each adapter holds its own list object rather
        // than the one the utility class holds.
        ArrayList<Song> songList = new ArrayList<>();
        songList.addAll(SongUtils.getSongList());
        ArrayList<Album> albumList = new ArrayList<>();
        albumList.addAll(AlbumUtils.getAlbumList());
        ArrayList<Playlist> playlistList = new ArrayList<>();
        playlistList.addAll(PlaylistUtils.getPlaylistList());


        //Creates Song, Album and Playlist Recycle Adapter
        SongRecyclerAdapter songRecycleAdapter = new SongRecyclerAdapter(songList, latestContext);
        AlbumRecyclerAdapter albumRecycleAdapter = new AlbumRecyclerAdapter(albumList, latestContext);
        PlaylistRecyclerAdapter playlistRecyclerAdapter = new PlaylistRecyclerAdapter(playlistList, latestContext);

        //Home fragment
        viRepo.createHomeFragment();

        //SongFragment
        viRepo.createSongListFragment(songRecycleAdapter);

        //AlbumFragment
        viRepo.createAlbumFragment(albumRecycleAdapter);

        //Create PlayListFragment
        viRepo.createPlaylistListFragment(playlistRecyclerAdapter);

        // The flag and the return value come only after all four fragments exist. There is no
        // false path, and an exception in any step leaves the flag unchanged.
        created_Fragments = true;

        return true;
    }

    /**
     * Calls the four reloads one after another with the same Context and returns nothing.
     */
    public static void loadSongInfos(Context latestContext) {

        AlbumUtils.reloadAlbumList(latestContext);
        SongUtils.reloadSongList(latestContext);
        PlaylistUtils.reloadPlaylistList(latestContext);
        ArtistUtils.reloadArtistList(latestContext);
    }

}
