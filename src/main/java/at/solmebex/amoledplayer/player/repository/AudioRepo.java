package at.solmebex.amoledplayer.player.repository;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.interfaces.MusicPlayListener;
import at.solmebex.amoledplayer.player.interfaces.MusicServiceChangedListener;
import at.solmebex.amoledplayer.player.service.MusicService;

import java.util.ArrayList;

/**
 * Singleton through which the screens reach MusicService. Calls are forwarded to the service's own
 * methods. Until it is connected, a play request is kept and handed over with
 * setInformationOnStart, and the getters answer from the saved player state.
 */
public class AudioRepo implements MusicServiceChangedListener {

    /********************************************************************************************
     * VARIABLE
     ********************************************************************************************/

    private static AudioRepo ourInstance;

    /**
     * The application context, so holding it in the singleton keeps no screen alive.
     */
    private Context context;

    /**
     * The connected service; null before the connection and after the service was quit.
     */
    public MusicService musicSrv;
    /**
     * A quit service the current screen is still bound to; the next request starts it again.
     */
    private MusicService stoppedSrv;
    /**
     * The screen bound last; it is attached to the service as its MusicPlayListener.
     */
    private Activity boundActivity;

    // The player state while no service is connected: loaded from the saved state, updated when
    // the service is quit, and changed by requests made meanwhile (pending).
    private ArrayList<Song> queue;
    /**
     * seek is the position in the song in milliseconds.
     */
    private int position, seek;
    private RepeatMode repeat;
    /**
     * start: playback begins on handover. pending: a request was made that handOver must deliver.
     */
    private boolean shuffle, start, pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for MusicService's local binder, in the same process.
            MusicService srv = ((MusicService.MusicBinder) binder).getService();
            musicSrv = srv;
            // A fresh connection replaces any quit service that was kept for restarting.
            stoppedSrv = null;
            srv.setMusicServiceChangedListener(AudioRepo.this);
            srv.registerCustomReceiver();
            if (boundActivity != null)
                srv.attach(boundActivity);
            // A request made before the connection, or a quit service bound again, gets the kept
            // state after the attach, so the screen hears about the song it loads.
            if (pending || !srv.service_created)
                handOver(srv);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly; unbinding does not call it.
            musicSrv = null;
        }
    };

    /********************************************************************************************
     * INITIALIZE
     ********************************************************************************************/

    private AudioRepo(Context context) {
        this.context = context.getApplicationContext();
        // queue stays null, so a new service loads its own saved list (initMediaPlayer) unless a
        // list is handed to it.
        position = SharedPreferencesHelper.getPlaylistPosition(this.context);
        seek = SharedPreferencesHelper.getSongPosition(this.context);
        repeat = SharedPreferencesHelper.getRepeatmode(this.context);
    }

    /**
     * Lazy creation without synchronization; callers are expected to be on the UI thread.
     */
    public static AudioRepo getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AudioRepo(context);
        }
        return ourInstance;
    }

    public MusicService getMusicSrv() {
        return musicSrv;
    }

    /**
     * Starts and binds MusicService; on connection the activity becomes its MusicPlayListener.
     */
    public void bindService(Activity activity) {
        // Set before binding, so onServiceConnected can attach it.
        boundActivity = activity;
        Intent intent = new Intent(activity, MusicService.class);
        // Started as well as bound, so the service outlives the unbinding of a screen.
        activity.startService(intent);
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service keeps running as a started service, so musicSrv stays set.
     */
    public void unbindService(Activity activity) {
        // A quit service is detached too, so it stops calling the screen that leaves.
        MusicService srv = musicSrv != null ? musicSrv : stoppedSrv;
        if (srv != null)
            srv.detach(activity);
        // Only the screen being unbound is cleared; a newer screen that has bound since then
        // stays.
        if (boundActivity == activity)
            boundActivity = null;
        // Without a binding a quit service is destroyed, so it must not be started again.
        stoppedSrv = null;
        // unbindService throws IllegalArgumentException when this activity is not bound, so each
        // call must follow a bindService.
        activity.unbindService(connection);
    }

    /********************************************************************************************
     * PLAYBACK
     ********************************************************************************************/

    public void playList(ArrayList<Song> songs, int index) {
        // Starts playback at once and reshuffles when shuffle is on.
        playList(songs, index, true);
    }

    /**
     * shuffleOnEnabled=false plays from that entry without reshuffling the list.
     */
    public void playList(ArrayList<Song> songs, int index, boolean shuffleOnEnabled) {
        setListService(songs, index, true, shuffleOnEnabled);
    }

    public void setListService(ArrayList<Song> songs, int index, boolean start, boolean shuffleOnEnabled) {
        if (service() != null) {
            musicSrv.playList(songs, index, start, shuffleOnEnabled);
        } else {
            queue = songs;
            position = index;
            // A new list starts at the beginning of the song.
            seek = 0;
            this.start = start;
            pending = true;
        }
    }

    /**
     * Sets the queue and position without loading the song; while disconnected, the kept seek and
     * start stay as they were.
     */
    public void setListServiceWithoutSettingDatasource(ArrayList<Song> songs, int index) {
        if (service() != null) {
            musicSrv.setListWithoutSettingDatasource(songs, index);
        } else {
            queue = songs;
            position = index;
            pending = true;
        }
    }

    public void start() {
        if (musicSrv != null) {
            musicSrv.go();
        } else {
            // Kept for the connection; a quit service that is still bound takes it at once.
            start = true;
            pending = true;
            // Called only for its restart of a quit, still bound service; the result is not
            // needed.
            service();
        }
    }

    /**
     * While disconnected, pause only clears a kept start; no service is started or restarted.
     */
    public void pause() {
        if (musicSrv != null)
            musicSrv.pausePlayer();
        else
            start = false;
    }

    // Skips and queue changes need the service's list, so they act only on a running service (a
    // quit one that is still bound is started again first).
    public void playNext(boolean updateUI) {
        if (service() != null)
            musicSrv.playNext(updateUI);
    }

    public void playPrev(boolean updateUI) {
        if (service() != null)
            musicSrv.playPrev(updateUI);
    }

    public void addToQueue(Song song) {
        if (service() != null)
            musicSrv.addToQueue(song);
    }

    public void setNextTitle(Song song) {
        if (service() != null)
            musicSrv.setNextTitle(song);
    }

    public void seekTo(int posn) {
        // Kept for the next handover; unlike a skip, this does not restart a quit service.
        if (musicSrv != null) {
            musicSrv.seek(posn);
        } else {
            seek = posn;
            pending = true;
        }
    }

    public int getCurrentPosition() {
        // While disconnected, answers with the kept position, such as where the quit service
        // stopped.
        return musicSrv != null ? musicSrv.getPosn() : seek;
    }

    /**
     * The listener hears of the new mode before this returns (the service's setRepeatMode tells
     * it), which the player's repeat button relies on.
     */
    public void setRepeatmode(RepeatMode rm) {
        if (musicSrv != null) {
            musicSrv.setRepeatMode(rm);
        } else {
            repeat = rm;
            pending = true;
            // The screen is told at once, as the service would tell it, so its button shows the
            // new mode.
            if (listener() != null)
                listener().onRepeatmodeChanged(rm);
        }
    }

    public RepeatMode getRepeatmode() {
        // Reads the service's field directly, not through a method.
        return musicSrv != null ? musicSrv.repeat : repeat;
    }

    public void shuffle(boolean shuffle) {
        if (musicSrv != null) {
            musicSrv.shuffle(shuffle);
        } else {
            this.shuffle = shuffle;
            pending = true;
            if (listener() != null)
                listener().onShufflemodeChanged(shuffle);
        }
    }

    public boolean isShuffle() {
        return musicSrv != null ? musicSrv.isShuffled() : shuffle;
    }

    /**
     * Likes or unlikes the service's current song, then refreshes the notification's like button
     * and tells the screen.
     */
    public void likeOrUnlikeCurrentSong(Context context) {
        // The size check covers an empty queue; while disconnected, nothing happens.
        if (musicSrv != null && musicSrv.getPlaylist().size() > musicSrv.getPlaylistPosition()) {
            Song current = musicSrv.getPlaylist().get(musicSrv.getPlaylistPosition());

            if (DatabaseFunctions.isLiked(current.getID()))
                DatabaseFunctions.unlikeSong(current, context);
            else
                DatabaseFunctions.likeSong(current, context);

            musicSrv.updateLikeButton(current.getID(), true);

            if (listener() != null)
                listener().onLikeOnCurrentSongChanged();
        }
    }

    /********************************************************************************************
     * MUSICSERVICECHANGEDLISTENER
     ********************************************************************************************/

    /**
     * The service was quit: its state is kept, so the next play continues from there.
     */
    @Override
    public void onServiceDestroyed(ArrayList<Song> playlist, int position, int positionInSong) {
        // musicSrv is still the service being quit here, so its modes are read before musicSrv is
        // cleared below.
        if (musicSrv != null) {
            repeat = musicSrv.repeat;
            shuffle = musicSrv.isShuffled();
            // Kept for restarting only while a screen is bound; after an unbind the quit service
            // is destroyed.
            if (boundActivity != null)
                stoppedSrv = musicSrv;
        }
        queue = playlist;
        this.position = position;
        seek = positionInSong;
        // A restarted or newly bound service does not resume playing by itself; play must be asked
        // for again.
        start = false;
        musicSrv = null;
    }

    /********************************************************************************************
     * HELPER
     ********************************************************************************************/

    /**
     * The service to act on. A quit service that is still bound is started again first, with the
     * kept state.
     */
    private MusicService service() {
        // Acts only on a quit service that a screen still binds; a connected service is returned
        // as it is.
        if (musicSrv == null && stoppedSrv != null) {
            musicSrv = stoppedSrv;
            stoppedSrv = null;
            // Started, as in bindService, so it keeps running after the screen unbinds.
            context.startService(new Intent(context, MusicService.class));
            musicSrv.registerCustomReceiver();
            handOver(musicSrv);
        }
        return musicSrv;
    }

    /**
     * Hands the kept state to a service that is starting (or starting again after a quit). A
     * service not created yet loads its saved state first, unless a list is handed to it. A kept
     * list is set as it is, since setInformationOnStart would copy it into the service's list,
     * which can be the shared list of all songs. Shuffle comes last: only shuffle() builds the
     * shuffled list.
     */
    private void handOver(MusicService srv) {
        // Cleared at once, because every kept value is delivered in this one call.
        pending = false;
        if (!srv.service_created && queue == null)
            srv.initMediaPlayer();
        // The same list object means it is already set.
        if (queue != null && queue != srv.getPlaylist())
            srv.setPlaylist(queue);
        srv.setInformationOnStart(null, position, repeat, seek, false, start);
        if (shuffle != srv.isShuffled())
            srv.shuffle(shuffle);
        // The kept list is dropped once it is handed over, so a later handover does not set it
        // again; position, seek and the modes stay.
        queue = null;
        start = false;
    }

    private MusicPlayListener listener() {
        // A bound screen that is not a MusicPlayListener gets no events.
        return boundActivity instanceof MusicPlayListener ? (MusicPlayListener) boundActivity : null;
    }
}
