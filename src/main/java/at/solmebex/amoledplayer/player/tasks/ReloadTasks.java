/*
 * Starts six loads (songs, albums, artists, playlists, history and liked songs) as AsyncTasks and
 * records each completion in a public flag. Each task's onPostExecute runs on the UI thread, sets
 * its own flag and then calls loadedFinished. loadedFinished notifies the listener only when
 * isEverythingLoaded is true. The flags are never cleared in this class. Once all are true, every
 * later completion on the same object calls the listener again.
 */
package at.solmebex.amoledplayer.player.tasks;

import android.content.Context;
import android.os.AsyncTask;

import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.Audio.ArtistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;

public class ReloadTasks {

    public interface ReloadFinishedListener {
        void onReloadFinished();
    }

    /**
     * Written only from onPostExecute, on the UI thread, and read by isEverythingLoaded.
     */
    public boolean LOADED_SONGS = false;
    public boolean LOADED_ALBUMS = false;
    public boolean LOADED_ARTISTS = false;
    public boolean LOADED_PLAYLISTS = false;
    public boolean LOADED_HISTORY = false;
    public boolean LOADED_LIKES = false;
    /**
     * Starts true because no task here loads settings, so it never holds back completion.
     * CREATED_HOME_FRAGMENT is not read anywhere in this class.
     */
    public boolean LOADED_SETTINGS = true;
    public boolean CREATED_HOME_FRAGMENT = false;

    ReloadFinishedListener reloadFinishedListener;

    /**
     * With a null listener the field stays null, and loadedFinished then only evaluates the flags.
     */
    public ReloadTasks(ReloadFinishedListener rfl) {
        if(rfl!=null)
            this.reloadFinishedListener = rfl;
    }

    /**
     * All six tasks receive the same context c, which each passes to its helper as ctx[0].
     */
    public void reloadAll(Context c) {
        new LoadSongsTask().execute(c);
        new LoadAlbumsTask().execute(c);
        new LoadArtistsTask().execute(c);
        new LoadPlaylistsTask().execute(c);
        new LoadHistoryTask().execute(c);
        new LoadLikedSongsTask().execute(c);
    }

    public boolean isEverythingLoaded() {
        return  LOADED_SONGS &&
                LOADED_PLAYLISTS &&
                LOADED_ALBUMS&&
                LOADED_ARTISTS&&
                LOADED_HISTORY&&
                LOADED_LIKES&&
                LOADED_SETTINGS;
    }

    /**
     * Called after each task finishes. Only the call made once all six loading flags are true
     * reaches the listener. For example, if songs finish first only LOADED_SONGS is true and
     * nothing fires, and the sixth completion triggers onReloadFinished.
     */
    public void loadedFinished() {
        if(isEverythingLoaded())
            if(reloadFinishedListener!=null)
                reloadFinishedListener.onReloadFinished();
    }

    /**
     * Declared as inner, non-static classes, so onPostExecute can set the enclosing object's
     * flags. This task and the five below it always return true. Any value the helper returns is
     * not used, and its results are kept only by whatever the helper stores itself.
     */
    public class LoadLikedSongsTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            DatabaseFunctions.loadLikedSongs(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The flag is set before loadedFinished, so this task's own completion is counted in
            // the check.
            LOADED_LIKES=true;
            loadedFinished();
        }
    }

    public class LoadHistoryTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            DatabaseFunctions.loadSongHistory(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOADED_HISTORY = true;
            loadedFinished();
        }
    }

    public class LoadPlaylistsTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            // The list that reloadPlaylistList returns is discarded here, unlike in
            // PlaylistTasks.LoadPlaylistsTask, which passes it on to the playlist fragment.
            PlaylistUtils.reloadPlaylistList(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOADED_PLAYLISTS = true;
            loadedFinished();
        }
    }

    public class LoadArtistsTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            ArtistUtils.reloadArtistList(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOADED_ARTISTS = true;
            loadedFinished();
        }
    }

    public class LoadAlbumsTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            AlbumUtils.reloadAlbumList(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOADED_ALBUMS = true;
            loadedFinished();
        }
    }

    public class LoadSongsTask extends AsyncTask<Context,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(Context... ctx) {
            SongUtils.reloadSongList(ctx[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOADED_SONGS = true;
            loadedFinished();
        }
    }
}
