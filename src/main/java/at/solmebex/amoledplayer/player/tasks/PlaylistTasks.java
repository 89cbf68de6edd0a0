/*
 * Runs playlist work in AsyncTasks and delivers the results from onPostExecute, which runs on the
 * UI thread, to fragments registered in ViewInfoRepo. LoadPlaylistsTask starts
 * LoadLatestPlaylistsTask when it finishes, so the playlist list fragment is updated before the
 * home fragment's latest-playlist list. A null context or mover produces an empty list, which is
 * still passed on, rather than an exception.
 */
package at.solmebex.amoledplayer.player.tasks;

import android.content.Context;
import android.os.AsyncTask;

import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import java.util.ArrayList;

public class PlaylistTasks {

    /**
     * Carries both the loaded list and the context from doInBackground to onPostExecute, so the
     * follow-up task can reuse the context. The list defaults to empty and the context stays null
     * when none was given.
     */
    public static class PlaylistPasser {
        public ArrayList<Playlist> list = new ArrayList<>();
        public Context context;
    }

    /**
     * Bundles the four move parameters because AsyncTask accepts a single parameter type.
     */
    public static class PlaylistItemMover {

        public Context context;
        public long playlistId;
        public int fromPosition;
        public int toPosition;

        public PlaylistItemMover(Context ctx,long playlist,int from,int to) {
            this.context = ctx;
            this.playlistId = playlist;
            this.fromPosition = from;
            this.toPosition = to;
        }
    }

    public static class MovePlaylistItemsTask extends AsyncTask<PlaylistItemMover,Integer,ArrayList<Playlist>> {

        @Override
        protected ArrayList<Playlist> doInBackground(PlaylistItemMover... mover) {
            // Only the first mover is used, and any further arguments are ignored. Calling execute
            // with no argument at all would throw ArrayIndexOutOfBoundsException here.
            PlaylistItemMover move = mover[0];
            if(move==null||move.context==null) {
                return new ArrayList<>();
            }
            PlaylistUtils.moveSongToPosition(move.context,move.playlistId,move.fromPosition,move.toPosition);
            // After the move, the result comes from getPlaylistList, which takes no context,
            // rather than from a reload with the context.
            return PlaylistUtils.getPlaylistList();
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> result) {
            ViewInfoRepo.getInstance().setPlaylistList(result);
        }
    }

    public static class LoadPlaylistsTask extends AsyncTask<Context,Integer,PlaylistPasser> {

        @Override
        protected PlaylistPasser doInBackground(Context... ctx) {
            PlaylistPasser res = new PlaylistPasser();
            Context context = ctx[0];
            if(context!=null) {
                res.context = context;
                res.list = PlaylistUtils.reloadPlaylistList(context);
            }
            return res;
        }

        @Override
        protected void onPostExecute(PlaylistPasser result) {
            ViewInfoRepo.getInstance().setPlaylistList(result.list);
            if(result.context!=null) {
                // Started from onPostExecute, which runs on the UI thread, where AsyncTask.execute
                // must be called.
                new LoadLatestPlaylistsTask().execute(result.context);
            }
        }
    }

    public static class LoadLatestPlaylistsTask extends AsyncTask<Context,Integer,ArrayList<Playlist>> {

        @Override
        protected ArrayList<Playlist> doInBackground(Context... ctx) {
            Context context = ctx[0];
            ArrayList<Playlist> list;
            if(context!=null) {
                list = new ArrayList<>();
                // The result always holds exactly one element: whatever getLatestPlaylist returns.
                list.add(SharedPreferencesHelper.getLatestPlaylist(context));
            } else {
                list = new ArrayList<>();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> result) {
            ViewInfoRepo.getInstance().setHomePlaylistList(result);
        }
    }
}
