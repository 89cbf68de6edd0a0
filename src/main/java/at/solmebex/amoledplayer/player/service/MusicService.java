/*
 * Runs music playback as an Android service that owns one MediaPlayer, the play queue, the media
 * notification, a media session, audio focus, a sleep timer and two broadcast receivers. The queue
 * is kept twice, in the given order and as a shuffled copy, and playlistPosition indexes whichever
 * one the shuffle flag selects. A song change goes through setPlayerDatasource, whose
 * SetDatasourceTask sets the MediaStore URI off the main thread; its onPostExecute prepares the
 * player when the play or prepare flag is set, and onPrepared seeks to seekOnStart and starts if
 * startOnPrepared is set. onCompletion then saves history and moves on, while the player_* flags,
 * mState and mPauseReason record how far each step has got. Clients bind through MusicBinder and
 * attach a listener; onDestroy writes the queue and position to preferences, which onCreate reads
 * back.
 */
package at.solmebex.amoledplayer.player.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.MainActivity;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PauseReason;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ColorUtils;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.interfaces.MusicPlayListener;
import at.solmebex.amoledplayer.player.interfaces.MusicServiceChangedListener;
import at.solmebex.amoledplayer.player.receiver.AudioPlayerBroadcastReceiver;
import at.solmebex.amoledplayer.player.receiver.MusicMediaSessionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue", "unused"})
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    // Separate notification ids, so the sleep-timer notice is posted alongside the player
    // notification instead of replacing it.
    private static final int NOTIFY_ID                  = 63;
    private static final int NOTIFY_ID_TIMER            = 65;
    public static final  String APPLICATION_ID          = "A24C813F";
    public static final  String TAG                     = "MusicService";

    // Static, so it is shared across instances: set in onStartCommand and cleared in onDestroy.
    // The focus handler rebuilds the notification only while it is true.
    public static boolean started                       = false;

    // Sleep timer. timeMillisUntilFinished holds the remaining time from its last tick and is 0
    // when no timer runs.
    private CountDownTimer timer;
    private long timeMillisUntilFinished                = 0;

    private NotificationManager notificationmanager;
    private MediaPlayer player;

    // Set true only by an AUDIOFOCUS_GAIN callback and false on a focus loss.
    // requestAudioFocusGranted skips the request while it is true.
    public boolean hasAudioFocus                        = false;
    // Chooses how showNotification posts: true posts a plain notification, false makes the service
    // foreground.
    private boolean swipeNotification                   = true;
    // Decides whether the media session metadata carries the album cover, set by the cover task,
    // or plain metadata set in setPlayerDatasource.
    private boolean lockscreenBackground                = true;

    // shuffleCurrentPlaylist keeps the current song at playlistPosition in this shuffled copy.
    // Only setInformationOnStart sets it to null, which makes getPlaylist shuffle again.
    private ArrayList<Song> shuffledPlaylist            = new ArrayList<>();
    private int playlistPosition                        = 0;
    // Id of the last song written to history, so back-to-back completions of the same song are
    // saved once.
    private long latest_songId                          = 0;

    // Player lifecycle flags. Released means a new MediaPlayer must be created, initialized means
    // a data source is set, prepared means prepareAsync finished, and started means start was
    // called. setPlayerDatasource clears initialized and prepared before each new source.
    public boolean player_released                      = true;
    public boolean player_initialized                   = false;
    public boolean player_prepared                      = false;
    public boolean player_started                       = false;

    private boolean shuffle                             = false;

    // Set at the start of onCreate and cleared in onDestroy. initMediaPlayer calls onCreate while
    // it is false.
    public boolean service_created                      = false;
    // Set when setInformationOnStart supplied state, so onCreate does not overwrite that state
    // with the saved one.
    public boolean informationOnStart                   = false;
    // Position in ms to seek to when the player is next prepared. getPosn reports it until then,
    // and onSeekComplete clears it.
    public int seekOnStart                              = 0;
    // Read once by onPrepared: when true, the player is started as soon as preparation completes.
    public boolean startOnPrepared                      = false;

    // Playback state kept apart from the MediaPlayer. mState drives the notification buttons and
    // the media session, and mPauseReason decides whether a focus gain or a skip back resumes
    // playback.
    public RepeatMode repeat                            = RepeatMode.List;
    public PauseReason mPauseReason                     = PauseReason.UserRequest;
    public PlaybackState mState                         = PlaybackState.Retrieving;

    private RemoteViews remoteViews;
    private RemoteViews bigRemoteViews;

    private NotificationCompat.Builder notBuilder;
    private PendingIntent pIntent;
    Notification notification;

    private PowerManager.WakeLock wakeLock;
    private MusicPlayListener pListener;
    private MusicServiceChangedListener changeListener;

    private BroadcastReceiver quit_receiver;
    private BroadcastReceiver headset_receiver;

    ComponentName mMediaButtonReceiver;
    MusicMediaSessionCallback mediaSessionCallback;
    MediaSessionCompat mediaSession;

    // Single binder returned by every onBind. Its getService gives bound clients this service
    // instance.
    private final IBinder musicBind = new MusicBinder();

    public class MusicBinder extends Binder {
        public MusicService getService(){
            return MusicService.this;
        }
    }

    // Rebuilds shuffledPlaylist as a shuffled copy of playlist, with the current song left at
    // playlistPosition so the index stays valid. Example: playlist [A,B,C,D] at position 2 removes
    // C, shuffles [A,B,D] into, say, [D,A,B], then reinserts C at 2, giving [D,A,C,B]. A position
    // past the end is reset to 0 first. An empty playlist yields an empty copy, and a null one
    // returns null without changes.
    public ArrayList<Song> shuffleCurrentPlaylist(){

        // Seeded from the clock, so each call gives a different order.
        long seed = System.nanoTime();

        if (playlist == null) {return null;
        } else {
            shuffledPlaylist = new ArrayList<>(playlist);

            if (shuffledPlaylist.size() < 1) {
                return shuffledPlaylist;
            }

            if(shuffledPlaylist.size() <= playlistPosition){
                playlistPosition = 0;
            }

            Song current = shuffledPlaylist.get(playlistPosition);

            shuffledPlaylist.remove(current);

            Collections.shuffle(shuffledPlaylist, new Random(seed));

            shuffledPlaylist.add(playlistPosition, current);

            return shuffledPlaylist;
        }
    }

    //region Playlistmanagement
    private ArrayList<Song> playlist;

    // Loads every song from SongUtils when no list is set yet. In shuffle mode it returns the
    // shuffled copy, building it first if it was cleared; otherwise it returns the list in the
    // given order. playlistPosition indexes the list returned here.
    public ArrayList<Song> getPlaylist() {
        if(playlist == null){
            playlist = SongUtils.getSongList();
        }
        return shuffle ? shuffledPlaylist == null ? shuffleCurrentPlaylist() : shuffledPlaylist : playlist;
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    // songIndex indexes the list getPlaylist returns. The new song's source is loaded and the
    // listener is told, but playback starts only if a play flag is already set.
    public void setSong(int songIndex) {
        playlistPosition = songIndex;
        updatePlayerDatasource(true);
    }

    // Replaces the queue without touching the player or the position. In shuffle mode the shuffled
    // copy is rebuilt around playlistPosition.
    public void setPlaylist(ArrayList<Song> songList){
        playlist = songList;

        if(shuffle){
            shuffleCurrentPlaylist();
        }
    }

    // Appends to the end of the given-order list and, in shuffle mode, to the end of the shuffled
    // copy as well, so the song plays last in either mode.
    public void addToQueue(Song toAdd){

        if(playlist == null){
            playlist = SongUtils.getSongList();
        }

        playlist.add(toAdd);

        if(shuffle){
            if(shuffledPlaylist == null){
                shuffleCurrentPlaylist();
            }

            shuffledPlaylist.add(toAdd);
        }
    }

    public void setNextTitle(Song toAdd){

        if(playlist == null){
            playlist = SongUtils.getSongList();
        }

        // Inserted right after the current song in both lists, so it plays next whichever mode is
        // active. In shuffle mode playlistPosition counts in the shuffled list, so the unshuffled
        // list takes it after the current song's own place there.
        playlist.add(shuffle ? playlist.indexOf(getPlaylist().get(playlistPosition)) + 1 : playlistPosition + 1, toAdd);

        if(shuffle){
            if(shuffledPlaylist == null){
                shuffleCurrentPlaylist();
            }

            shuffledPlaylist.add(playlistPosition + 1, toAdd);
        }
    }

    // start true marks the song to play once its source is set. false leaves the play flag as it
    // was.
    public void playList(ArrayList<Song> songList, int songIndex, boolean start){
        playList(songList, songIndex, start, true);
    }

    // shuffleOnEnabled=false keeps the given order even in shuffle mode: shuffledPlaylist then
    // takes a copy of the list as given.
    public void playList(ArrayList<Song> songList, int songIndex, boolean start, boolean shuffleOnEnabled){
        // The caller's list object itself becomes the queue, so later addToQueue or setNextTitle
        // calls change that list too.
        playlist = songList;
        playlistPosition = songIndex;

        if (shuffle && shuffleOnEnabled) {
            shuffleCurrentPlaylist();
        } else if (shuffle) {
            shuffledPlaylist = new ArrayList<>(songList);
        }

        if(start){
            // Read by SetDatasourceTask.onPostExecute, which prepares and starts the song and then
            // clears the flag.
            playAfterDatasourceset = true;
        }

        updatePlayerDatasource(true);
    }

    // Replaces the queue and position without touching the player, which keeps its current source
    // until a later source change. Only the listener learns of the new queue.
    public void setListWithoutSettingDatasource (ArrayList<Song> nextTitles, int position){
        playlist = nextTitles;

        // The shuffled list takes a copy in the same order, so a song queued afterwards is added
        // to each list once.
        shuffledPlaylist = new ArrayList<>(nextTitles);

        playlistPosition = position;

        if( pListener != null ){
            pListener.onPlaylistQueueUpdated(nextTitles, position);
        }
    }
    //endregion

    //region Playerinformation

    public int getPosn(){
        // Before preparation, or after a source change has cleared the flags, it reports the
        // pending seek instead, e.g. 42000 ms restored from preferences, so a UI shows where
        // playback will resume.
        return player_prepared && player_initialized && player != null ? player.getCurrentPosition(): seekOnStart;
    }

    // Before preparation this returns the current song's stored duration and leaves the player
    // to the source change or preparation that is under way.
    public int getDur(){
        if(player != null && player_initialized && player_prepared){
            return player.getDuration();
        }

        // Returns 0 when the position is past the end of the list.
        return getPlaylist().size() > playlistPosition ? (int) getPlaylist().get(playlistPosition).getDuration() : 0;
    }

    // Asks the MediaPlayer itself rather than mState. Any exception, such as one from a null or
    // released player, counts as not playing.
    public boolean isPng(){
        boolean isplaying = false;
        try {
            isplaying = player.isPlaying();
        } catch (Exception ignored) {
        }
        return isplaying;
    }

    public boolean isPlaybackPaused(){
        // Every state but Playing counts as paused, including Retrieving and Preparing.
        return mState != PlaybackState.Playing;
    }

    //endregion

    //region SharedPreferenceStates

    public void setRepeatMode(RepeatMode rm){
        // onCompletion and playNext read this mode when a song ends. The listener is told of each
        // change.
        repeat = rm;

        if(pListener != null){
            pListener.onRepeatmodeChanged(repeat);
        }
    }

    // Applies state handed in by a caller and marks informationOnStart so onCreate keeps it. A
    // changed position resets seekOnStart before the supplied seek is compared: moving to song 3
    // with seek 0 starts at 0, and with seek 5000 starts at 5000. Shuffle can only be switched on
    // here. If a value changed and a source is already set, the source is reloaded; without a
    // source, initMediaPlayer builds one either way.
    public void setInformationOnStart(ArrayList<Song> e_playlistOnStart, int e_playlistPositionOnStart, RepeatMode e_repeatmodeOnStart, int e_seekOnStart, boolean e_shuffleOnStart, boolean e_startOnStart) {

        boolean changed = false;

        // A null or empty list keeps the current queue.
        if(e_playlistOnStart != null && e_playlistOnStart.size() > 0){
            if(playlist != e_playlistOnStart){
                // Copies into the existing list instead of replacing it, so references already
                // handed out see the new songs. Before any list is loaded a new one is made.
                if(playlist == null){ playlist = new ArrayList<>(); }
                playlist.clear();
                playlist.addAll(e_playlistOnStart);
            }
            changed = true;
        }

        if(playlistPosition != e_playlistPositionOnStart){
            playlistPosition = e_playlistPositionOnStart;
            seekOnStart = 0;
            changed = true;
        }

        if(e_seekOnStart != seekOnStart){
            seekOnStart = e_seekOnStart;
            changed = true;
        }

        // A non-null repeat mode counts as a change even when it equals the current one.
        if(e_repeatmodeOnStart != null){
            repeat = e_repeatmodeOnStart;
            changed = true;
        }

        if(e_shuffleOnStart){
            shuffle = true;
            // getPlaylist shuffles the list anew when it is next asked for.
            shuffledPlaylist = null;
            changed = true;
        }

        if(e_startOnStart){
            startOnPrepared = true;
            changed = true;
        }

        if(changed){
            informationOnStart = true;

            // Playback is queued to start only when something changed and the player is not
            // already playing.
            if(e_startOnStart && mState != PlaybackState.Playing){
                playAfterDatasourceset = true;
            }
        }

        if(player_initialized){
            if (changed) {updatePlayerDatasource(true);}
        } else {
            initMediaPlayer();
        }
    }

    //endregion

    public MusicService getThis(){
        return this;
    }

    //region Lifecycle & Player-init

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, so initMediaPlayer, called at the end, does not call onCreate
        // again.
        service_created = true;

        // The preference means never swipeable, so swipeNotification is its inverse.
        swipeNotification = !SharedPreferencesHelper.getPref_notification_never_swipeable(getApplicationContext());
        lockscreenBackground = SharedPreferencesHelper.getPref_lockscreen_background(getApplicationContext());

        Log.e(TAG, "Create MusicService");

        // Partial wake lock that keeps the CPU running while a source is set and prepared.
        // playSong and onCompletion take it, and onPrepared, onError and the places where playback
        // proceeds without preparation let it go.
        wakeLock = ( (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE) ).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        Log.e(TAG, "wakeLock created");

        // player_released starts true, so the first onCreate creates the MediaPlayer, as does one
        // run after onDestroy.
        if(player_released){
            player = createMediaplayer();
            player_released = false;
        }

        // Saved state from preferences is loaded only when setInformationOnStart did not supply
        // state first. The flag is then cleared, so a later onCreate loads again.
        if(!informationOnStart){
            loadLatestPlaylistPosition();
        }

        informationOnStart = false;

        if(!player_initialized){
            initMediaPlayer();
        }
    }

    public void registerCustomReceiver(){
        registerHeadsetReceiver();
        registerQuitReceiver();
    }

    // Restores the queue, position, seek and repeat mode saved by onDestroy. With no saved list or
    // an empty one, it falls back to every song from SongUtils and starts at the beginning. The
    // log line runs only when the position is in range.
    public void loadLatestPlaylistPosition() {
        playlist = SharedPreferencesHelper.getPlaylist(getApplicationContext());
        playlistPosition = SharedPreferencesHelper.getPlaylistPosition(getApplicationContext());
        seekOnStart = SharedPreferencesHelper.getSongPosition(getApplicationContext());
        repeat = SharedPreferencesHelper.getRepeatmode(getApplicationContext());

        if (playlist == null || playlist.size() < 1) {
            playlist = SongUtils.getSongList();
            playlistPosition = 0;
            seekOnStart = 0;
        }

        if(playlist.size() > playlistPosition){
            Log.e(TAG, "Loaded latest Playbackstate: " + playlist.get(playlistPosition).getTitle() + " at " + seekOnStart);
        }
    }

    // Resets the player and wires this service as its listener. It then loads the source at
    // playlistPosition with the prepare flag set, so the song is prepared but starts only if a
    // play flag is also set. A position past the end falls back to song 0, and an empty list sets
    // no source. Before onCreate has run, it only calls onCreate, which comes back here.
    public void initMediaPlayer(){

        // The session stays inactive until onPrepared activates it again.
        activateMediaSession(false);

        if(!service_created){
            onCreate();
        } else {
            if(player == null || player_released) {
                player = createMediaplayer();
            }

            player.reset();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setAudioSessionId(0);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);

            prepareAfterDatasourceset = true;

            if (getPlaylist().size() > playlistPosition) {
                setPlayerDatasource(getPlaylist().get(playlistPosition), true);
            } else if (getPlaylist().size() > 0){
                playlistPosition = 0;
                setPlayerDatasource(getPlaylist().get(0), true);
            }
        }
    }

    // Only a context that implements MusicPlayListener becomes the listener, and it is told at
    // once that the service is connected. A second attach replaces the first.
    public void attach(Context context) {
        if (context instanceof MusicPlayListener) {
            pListener = (MusicPlayListener) context;
            pListener.onServiceConnected();
        }
    }

    public void detach(Activity activity) {
        // Clears the listener only when it is this same activity, so a late detach from an old
        // activity does not drop a newer listener.
        if (pListener == activity) {
            pListener = null;
        }
    }

    public void setMusicServiceChangedListener(MusicServiceChangedListener listener) {
        this.changeListener = listener;
    }

    public MediaPlayer createMediaplayer(){
        MediaPlayer mp = new MediaPlayer();

        // Keeps the screen on during playback when the preference is set.
        if(SharedPreferencesHelper.getPref_keep_screen_alive(getApplicationContext())){
            mp.setScreenOnWhilePlaying(true);
        }

        return mp;
    }

    //endregion

    //region Playercontrol

    public void playSong(){
        // Taken only when a preparation follows, and released in onPrepared once it finishes.
        if(wakeLock != null && !player_prepared){ wakeLock.acquire();}

        // Both flags are set so whichever path follows starts playback: the source task reads
        // playAfterDatasourceset, and onPrepared reads startOnPrepared.
        playAfterDatasourceset = true;
        startOnPrepared = true;

        // With no source, initMediaPlayer loads one and the flags above start it. A prepared
        // player starts now; otherwise the player is prepared and onPrepared starts it.
        if(!player_initialized){
            Log.e(TAG, "Player not initialized");
            initMediaPlayer();
        } else {
            if (player_prepared) {
                go();
            } else {
                try {
                    player.prepareAsync();
                } catch (IllegalStateException e) {
                    // Already preparing: startOnPrepared starts the song then, so this lock goes.
                    if(wakeLock != null && wakeLock.isHeld()){ wakeLock.release();}
                }
            }
        }
    }

    public void pausePlayer(){
        // A user pause is recorded first, so a later focus gain does not resume. The notification
        // and session are updated before the player pauses, and the player itself is paused only
        // when it is prepared and playing.
        mState = PlaybackState.Paused;
        mPauseReason = PauseReason.UserRequest;

        new Thread(new Runnable() {
            @Override
            public void run() {
                updateNotificationButton(true);
                updateMediaSessionPlaybackState();
            }
        }).run();

        if( pListener != null ){pListener.onPlaybackStateChanges(PlaybackState.Paused);}
        if (player != null && player_initialized && player.isPlaying() && player_prepared) {
            player.pause();
        }
    }

    public void seek(int posn){
        // Before preparation, the position is kept in seekOnStart for onPrepared to apply; once
        // the player is prepared, it seeks directly.
        if(player_prepared){
            player.seekTo(posn);
        } else {
            seekOnStart = posn;
        }
    }

    public void go(){

        // A prepared player starts at once if focus is granted. An unprepared one goes through
        // playSong, and a player without a source is rebuilt with startOnPrepared set. If focus is
        // refused, nothing changes.
        if(player_initialized){

            if(player_prepared){

                if(requestAudioFocusGranted()){

                    mState = PlaybackState.Playing;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateNotificationButton(true);
                            updateMediaSessionPlaybackState();
                        }
                    }).run();

                    if( pListener != null ){pListener.onPlaybackStateChanges(PlaybackState.Playing);};
                    player.start();
                    player_started = true;

                    // A lock taken on completion for track repeat is let go once the song runs.
                    if(wakeLock != null && wakeLock.isHeld()){ wakeLock.release();}
                }
            } else {
                playSong();
            }
        } else {
            startOnPrepared = true;
            initMediaPlayer();
        }
    }

    public void playNext(boolean updateUI){

        // Advances one song, wrapping to 0 past the end. Example: five songs at position 4 move to
        // 5, wrap to 0 and mark restart. With RepeatMode.None the first song is loaded but left
        // paused with reason NoRepeat; with List it plays on.
        boolean restart = false;

        playlistPosition++;

        if (playlistPosition >= getPlaylist().size()){
            playlistPosition = 0;
            restart = true;
        }

        boolean start;

        // Playback continues when it was running or when the start-on-next preference is set.
        if (mState == PlaybackState.Playing){
            start = true;
        } else if (SharedPreferencesHelper.getPref_start_playback_on_next(getApplicationContext())) {
            start = true;
        } else {
            start = false;
        }

        if ((repeat == RepeatMode.None && restart)){
            mPauseReason = PauseReason.NoRepeat;
            mState = PlaybackState.Paused;
            updateMediaSessionPlaybackState();
            start = false;

            // Nothing is prepared now, so a lock taken on completion is let go.
            if(wakeLock != null && wakeLock.isHeld()){ wakeLock.release();}

            if(pListener != null){pListener.onPlaybackStateChanges(PlaybackState.Paused);}
        }

        if( start ) {
            playAfterDatasourceset = true;
        }

        // The source is set even when stopping at the end of the list, so the first song is loaded
        // and ready.
        setPlayerDatasource(getPlaylist().get(playlistPosition), updateUI);
    }

    public void playPrev(boolean updateUI){

        // Steps back one song, wrapping from 0 to the last song.
        playlistPosition--;

        if(playlistPosition<0) {
            playlistPosition = getPlaylist().size()-1;
        }

        // The previous song plays if the preference is set, if playback is running, or if the
        // pause was not the user's, such as a focus loss or the end of a non-repeating list.
        if (SharedPreferencesHelper.getPref_start_playback_on_next(getApplicationContext())){
            playAfterDatasourceset = true;
        } else if (mState == PlaybackState.Playing || mPauseReason != PauseReason.UserRequest){
            playAfterDatasourceset = true;
        }

        setPlayerDatasource(getPlaylist().get(playlistPosition), updateUI);
    }

    public void shuffle(boolean shuffle) {
        // Switching on shuffles around the current song, so playlistPosition stays on it.
        // Switching off maps the position to the same song in the given order: shuffled [D,A,C,B]
        // at 1 (A) becomes 0 in [A,B,C,D]. The field is updated only afterwards, because
        // getPlaylist must still return the shuffled list when the current song is looked up.
        if (!this.shuffle && shuffle) {
            shuffleCurrentPlaylist();
        } else if (this.shuffle && !shuffle) {
            Song current = getPlaylist().get(playlistPosition);
            playlistPosition = playlist.indexOf(current);
        }

        this.shuffle = shuffle;

        if(pListener != null){
            pListener.onShufflemodeChanged(this.shuffle);

            if (getPlaylist() != null && getPlaylist().size() > playlistPosition) {
                pListener.onNewSongInteraction(getPlaylist(), playlistPosition);
            }
        }
    }

    public boolean isShuffled(){
        return shuffle;
    }

    //endregion

    //region Playerlistener

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called when prepareAsync finishes. It releases the wake lock taken for preparation,
        // marks the player ready, applies any pending seek, and starts playback only if
        // startOnPrepared was set and focus is granted. The flag is cleared even when focus is
        // refused, so a later preparation does not start on its own.
        if(wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
        } else {
            Log.e(TAG, "wakeLock is not held to release" );
        }

        player = mp;
        player_prepared = true;
        player_initialized = true;

        // onSeekComplete clears seekOnStart once this seek lands.
        if(seekOnStart != 0){ mp.seekTo(seekOnStart);}

        if(startOnPrepared) {
            startOnPrepared = false;

            if(requestAudioFocusGranted()){
                mp.start();

                Log.d(TAG, "Player started: " + getPlaylist().get(playlistPosition).getDuration());

                player_started = true;
                mState = PlaybackState.Playing;

                updateNotificationButton(true);

                if (pListener != null) {pListener.onPlaybackStateChanges(PlaybackState.Playing);}
            }
        }

        // Runs whether or not playback started: the notification is shown, and the session is
        // updated and activated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateNotificationButton(true);
                showedNotification = true;
                updateMediaSessionPlaybackState();
                activateMediaSession(true);
            }
        }).run();
    }

    // The finished song is saved to history before the position moves. Track repeat replays it
    // through playSong, which starts the still-prepared player again from the beginning; the other
    // modes go through playNext.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Keeps the CPU awake while the next source is set and prepared. The lock is released in
        // onPrepared or onError, or where playback goes on or stops without a preparation.
        wakeLock.acquire();

        Log.e(TAG, "wakeLock acquired");

        Log.e(TAG, "Playback done");

        saveCurrentSongToHistory();

        if(repeat == RepeatMode.Track) {
            playSong();
        } else {
            playNext(true);
        }
    }

    public boolean updatePlayerDatasource(boolean updateUI) {
        // Reloads the source for the current position in whichever list is active.
        return setPlayerDatasource(getPlaylist().get(playlistPosition), updateUI);
    }

    // Starts loading a new song. It clears the ready flags and cancels any running source and
    // cover tasks, so their results for an older song are dropped. It then refreshes the
    // notification text and like button, starts the cover load, informs the listener and queues
    // the source task. The play and prepare flags set beforehand decide whether the song is
    // prepared or started. Returns false only for a null song, which is reported to the listener
    // as an error.
    public boolean setPlayerDatasource(Song song, boolean updateUI) {
        boolean songAvailable = false;

        player_initialized = false;
        player_prepared = false;

        if (currentDatasoureSetter != null) { currentDatasoureSetter.cancel(true); }
        if (currentAlbumLoader != null) { currentAlbumLoader.cancel(true); }

        if (song == null) {

            if(pListener != null){ pListener.onErrorPlaying(null);}

            Log.e(TAG, "Try to set Datasource for a null Song");

        } else {
            if (seekOnStart != 0 && player_initialized) { seekOnStart = 0;}

            songAvailable = true;

            long songId = song.getID();

            updateLikeButton(songId, false);
            updateNotificationTextViews(song, true);
            showedNotification = false;

            currentAlbumLoader = new LoadAlbumCoverTask();
            currentAlbumLoader.execute(song.getAlbumId());

            if (pListener != null && updateUI){
                pListener.onNewSongInteraction(getPlaylist(), playlistPosition);
                pListener.onRepeatmodeChanged(repeat);
            }

            currentDatasoureSetter = new SetDatasourceTask();
            currentDatasoureSetter.execute(songId);

            // With the lock-screen cover on, the cover task sets the metadata together with the
            // image instead.
            if (!lockscreenBackground) {
                updateMediaSession();
            }
        }

        return songAvailable;
    }

    // One-shot flags read by SetDatasourceTask.onPostExecute: play prepares and starts the new
    // source, and prepare only prepares it. Both are cleared once a source is set; a failed source
    // leaves them set for the next attempt.
    boolean prepareAfterDatasourceset = false;
    boolean playAfterDatasourceset = false;

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The pending seek has landed, so the next preparation does not apply it again and getPosn
        // no longer reports it.
        seekOnStart = 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Log.wtf( TAG, "On Error is called with what: " + what + " and extra:" + extra);
        // Rebuilds the player for the current song with the prepare flag set, then lets go of any
        // wake lock held for the failed step.
        initMediaPlayer();

        if(wakeLock.isHeld()){
            wakeLock.release();
            Log.e(TAG, "wakeLock released" );
        } else {
            Log.e(TAG, "wakeLock is not held to release" );
        }

        return false;
    }

    //endregion

    //region Audiofocus handling

    int maxVolume = 100;

    // With the lower-volume preference, any focus change while playing ducks the volume to 1 -
    // ln(50)/ln(100), about 0.15. Without it, a transient loss pauses with reason FocusLoss, and a
    // permanent loss pauses as if by the user. A gain resets the volume to 1 - ln(1)/ln(100) = 1.0
    // and resumes only a FocusLoss pause.
    @Override
    public void onAudioFocusChange(int focusChange) {

        if(SharedPreferencesHelper.getPref_lower_volume_on_focus_loss(getApplicationContext())){
            if(player != null && player_initialized && player.isPlaying()){
                float log1=(float)(Math.log(maxVolume-50)/Math.log(maxVolume));
                player.setVolume(1-log1, 1-log1);
            }
        } else{
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
                hasAudioFocus = false;

                // Only a pause of running playback is marked FocusLoss, so a gain does not start
                // music the user had paused.
                if(mState == PlaybackState.Playing) {mPauseReason = PauseReason.FocusLoss;}
                mState = PlaybackState.Paused;
                updateMediaSessionPlaybackState();

                if(pListener != null){ pListener.onPlaybackStateChanges(PlaybackState.Paused);}
                if(started){ updateNotificationButton(true); }
                if(player != null && player_initialized && player.isPlaying() && player_prepared) {
                    player.pause();
                }
            } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
                hasAudioFocus = false;

                // A permanent loss counts as a user pause, so a later gain does not resume
                // playback.
                if(mState == PlaybackState.Playing) {mPauseReason = PauseReason.UserRequest;}
                mState = PlaybackState.Paused;
                updateMediaSessionPlaybackState();

                if(pListener != null){ pListener.onPlaybackStateChanges(PlaybackState.Paused);}
                if(started){ updateNotificationButton(true); }
                if(player != null && player_initialized && player.isPlaying() && player_prepared) {
                    player.pause();
                }
            }
        }

        if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
            if(player != null){
                hasAudioFocus = true;
                float log1=(float)(Math.log(maxVolume-99)/Math.log(maxVolume));
                try {
                    player.setVolume(1-log1, 1-log1);
                } catch (Exception e) {
                    Log.e("Musicservice", "Could not set Playervolume to " + (1-log1) );
                }
            }

            if(mState != PlaybackState.Playing && mPauseReason == PauseReason.FocusLoss){
                go();
            }
        }
    }
    //endregion

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return  musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        started = true;

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    //region Notificationrelated
    
    public void startForegroundNotification() {
        // Makes showNotification post through startForeground, so the notification cannot be
        // swiped away while the service stays foreground.
        swipeNotification = false;
        showNotification();
    }

    public void startSwipeNotification(){
        // The service leaves the foreground only when the never-swipeable preference is off;
        // otherwise the notification is just posted again in its current form.
        if (!SharedPreferencesHelper.getPref_notification_never_swipeable(getApplicationContext())) {
            stopForeground(true);
            swipeNotification = true;
        }

        showNotification();
    }

    // Builds fresh compact and expanded layouts with their click intents. Anything set on the old
    // views, such as texts, cover or button visibility, must be applied again afterwards. Only the
    // expanded layout has quit and like controls, and like and unlike send the same action.
    public void setupNotificationRemoteViews(){
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_mediacontroller);
        bigRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_mediacontroller_big);

        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.putExtra("true", "OPEN_PLAYER");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // intent identity.
        pIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Each control is an app broadcast told apart by its action string, so the controls stay
        // separate PendingIntents although all use request code 0.
        Intent playIntent = new Intent("at.solmebex.amoledplayer.ACTION_PLAY");
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(this, 0 , playIntent, 0);

        Intent nextIntent = new Intent("at.solmebex.amoledplayer.ACTION_NEXT");
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(this, 0 , nextIntent, 0);

        Intent prevIntent = new Intent("at.solmebex.amoledplayer.ACTION_PREVIOUS");
        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(this, 0 , prevIntent, 0);

        Intent pauseIntent = new Intent("at.solmebex.amoledplayer.ACTION_PAUSE");
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(this, 0 , pauseIntent, 0);

        Intent quitIntent = new Intent("at.solmebex.amoledplayer.ACTION_QUIT");
        PendingIntent pendingQuitIntent = PendingIntent.getBroadcast(this, 0 , quitIntent, 0);

        Intent likeIntent = new Intent("at.solmebex.amoledplayer.ACTION_UPDATE_LIKE");
        PendingIntent pendingLikeIntent = PendingIntent.getBroadcast(this, 0 , likeIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.notification_bt_play, pendingPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_bt_next_song, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_bt_prev_song, pendingPrevIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_bt_pause, pendingPauseIntent);

        bigRemoteViews.setOnClickPendingIntent(R.id.notification_bt_play, pendingPlayIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notification_bt_next_song, pendingNextIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notification_bt_prev_song, pendingPrevIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notification_bt_pause, pendingPauseIntent);

        bigRemoteViews.setOnClickPendingIntent(R.id.notification_quit, pendingQuitIntent);

        bigRemoteViews.setOnClickPendingIntent(R.id.notification_like, pendingLikeIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notification_unlike, pendingLikeIntent);
    }

    // Creates the builder used by every later showNotification. The delete intent sends the quit
    // broadcast, so dismissing a swipeable notification ends the service through the quit
    // receiver.
    public void setupNotification(){
        setupNotificationRemoteViews();

        notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent quitIntent = new Intent("at.solmebex.amoledplayer.ACTION_QUIT");
        PendingIntent pendingQuitIntent = PendingIntent.getBroadcast(this, 0 , quitIntent, 0);

        notBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_music_24dp)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle("Amoled Music")
                .setContentText("Playing...")
                .setContentIntent(pIntent)
                .setDeleteIntent(pendingQuitIntent);

        // Private visibility hides the notification content on a secure lock screen.
        if(SharedPreferencesHelper.getPref_private_notification(getApplicationContext())){
            notBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
        } else {
            notBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        showNotification();
    }

    // Sets only title and artist, creating the views first if they are missing. A null song leaves
    // the texts as they were.
    public void updateNotificationTextViews(Song currSong, boolean build){
        if (remoteViews == null || bigRemoteViews == null) {
            setupNotification();
        }

        if(currSong != null) {
            remoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            remoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());

            bigRemoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            bigRemoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());
        }

        if(build){
            showNotification();
        }
    }

    // Unlike updateNotificationTextViews, it also refreshes the like button and the play/pause
    // buttons from mState.
    public void updateNotificationViews(Song currSong, boolean build){
        if (remoteViews == null || bigRemoteViews == null) {
            setupNotification();
        }

        if(currSong != null) {
            remoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            remoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());

            bigRemoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            bigRemoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());

            Log.d(TAG, "updateNotificationViews: Updated! " + currSong.getTitle());
            updateLikeButton(currSong.getID(), false);
        }

        updateNotificationButton(false);

        if(build){

            new Thread(new Runnable() {
                @Override
                public void run() {
                    showNotification();
                }
            }).run();
        }
    }

    public void updateNotificationViews() {

        // Reads the current song from the active list and writes it into the existing views. It
        // expects the views to exist already, as they do after setupNotificationRemoteViews in the
        // cover task.
        Song currSong = getPlaylist().get(getPlaylistPosition());

        if (currSong != null) {
            remoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            remoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());

            bigRemoteViews.setTextViewText(R.id.notification_title, currSong.getTitle());
            bigRemoteViews.setTextViewText(R.id.notification_artist, currSong.getArtist());

            Log.d(TAG, "updateNotificationViews: Updated! " + currSong.getTitle());
            updateLikeButton(currSong.getID(), false);
        }

        updateNotificationButton(false);

        showNotification();
    }

    // Looks up the like state for the id and shows the matching icon on the expanded layout only,
    // since the compact layout has none.
    public void updateLikeButton(final long id, final boolean buildNotification){
        if (remoteViews == null || bigRemoteViews == null) {
            setupNotification();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(DatabaseFunctions.isLiked(id)){
                    bigRemoteViews.setViewVisibility(R.id.notification_unlike, View.VISIBLE);
                    bigRemoteViews.setViewVisibility(R.id.notification_like, View.GONE);
                } else {
                    bigRemoteViews.setViewVisibility(R.id.notification_like, View.VISIBLE);
                    bigRemoteViews.setViewVisibility(R.id.notification_unlike, View.GONE);
                }

                if(buildNotification){
                    showNotification();
                }
            }
        }).run();
    }

    public void updateNotificationButton(boolean buildNotification){

        if (remoteViews == null || bigRemoteViews == null) {
            setupNotification();
        }

        // Exactly one of play and pause is visible on both layouts: pause while mState is Playing,
        // play in every other state.
        if(mState == PlaybackState.Playing){
            bigRemoteViews.setViewVisibility(R.id.notification_bt_play, View.GONE);
            remoteViews.setViewVisibility(R.id.notification_bt_play, View.GONE);

            bigRemoteViews.setViewVisibility(R.id.notification_bt_pause, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.notification_bt_pause, View.VISIBLE);
        } else {
            bigRemoteViews.setViewVisibility(R.id.notification_bt_play, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.notification_bt_play, View.VISIBLE);

            bigRemoteViews.setViewVisibility(R.id.notification_bt_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.notification_bt_pause, View.GONE);
        }

        if(buildNotification){

            new Thread(new Runnable() {
                @Override
                public void run() {
                    showNotification();
                }
            }).run();
        }
    }

    // Cleared when a new source is set, and set after preparation or a failed preparation.
    boolean showedNotification = false;

    // Posts the current views. A swipeable notification goes through the notification manager;
    // otherwise startForeground posts it with the same id, so switching modes replaces one
    // notification. Any error is only logged. The quit receiver is registered if none exists, so
    // the delete intent has a receiver.
    public void showNotification() {

        if (remoteViews == null || bigRemoteViews == null || notBuilder == null) {
            setupNotification();
        }

        notBuilder.setContent(remoteViews);

        notification = notBuilder.build();

        // Set directly on the built notification as well.
        if(SharedPreferencesHelper.getPref_private_notification(getApplicationContext())){
            notification.visibility = Notification.VISIBILITY_PRIVATE;
        } else {
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        }
        // The expanded layout is attached to the built notification, since the builder is given
        // only the compact one here.
        notification.bigContentView = bigRemoteViews;

        try {
            if (swipeNotification) {

                notificationmanager.notify(NOTIFY_ID, notification);

            } else {
                startForeground(NOTIFY_ID, notification);
            }
        } catch (Exception e) {
            Log.d(TAG, "showNotification: " + e.getMessage());
        }

        if(quit_receiver == null){
            registerQuitReceiver();
        }
    }

    public void saveCurrentSongToHistory() {
        // Writes the current song to history unless it was the last one written; a song on track
        // repeat is saved on its first completion only. Nothing happens when the position is past
        // the end.
        if (getPlaylist() != null && getPlaylist().size() > playlistPosition) {
            Song song = getPlaylist().get(playlistPosition);

            if(latest_songId != song.getID()){
                DatabaseFunctions.saveToSongHistory(getApplicationContext(), song);
            }

            latest_songId = song.getID();
        }
    }

    //endregion

    //region Audiofocus and Callbacks

    public boolean requestAudioFocusGranted(){

        // Returns true without asking when focus is already held or the preference says not to
        // take focus. With play-without-focus, the request is made but its result is ignored;
        // otherwise only a granted request returns true. A grant does not set hasAudioFocus, which
        // only the focus callback sets.
        boolean res = true;

        if(!hasAudioFocus && !SharedPreferencesHelper.getPref_dont_take_audiofocus(getApplicationContext())) {
            if (SharedPreferencesHelper.getPref_play_without_audiofocus(getApplicationContext())) {
                requestAudioFocus();
            } else {
                int result = requestAudioFocus();
                res = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }

        return res;
    }

    public int requestAudioFocus(){
        // Asks for lasting focus on the music stream, with this service as the listener for focus
        // changes.
        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result;
    }

    public long getTimerTimeUntilFinished(){
        return  timeMillisUntilFinished;
    }

    public void stopTimer(){

        // Cancels a running timer and reports no time left; with no timer, it only zeroes the
        // time.
        if(timer != null){
            timer.cancel();
        }

        timeMillisUntilFinished = 0;
    }

    // Replaces any running timer with one that ticks every second, e.g. 30 minutes gives
    // 30*1000*60 = 1,800,000 ms. When it ends, it pauses playback if running, posts the
    // sleep-timer notice and ends the service through onDestroy, which also saves the player
    // state.
    public void startTimer(int timeMinutes){

        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(timeMinutes*1000*60, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timeMillisUntilFinished = millisUntilFinished;
            }

            @Override
            public void onFinish() {

                if (player != null && player_initialized && player.isPlaying() && player_prepared) {
                    player.pause();

                    // Same bookkeeping as pausePlayer: the reason is UserRequest, so a focus gain
                    // does not resume playback.
                    mPauseReason = PauseReason.UserRequest;
                    mState = PlaybackState.Paused;
                    updateMediaSessionPlaybackState();

                    if(pListener != null){ pListener.onPlaybackStateChanges(PlaybackState.Paused);}

                    updateNotificationButton(true);

                    timeMillisUntilFinished = 0;
                }

                // getThis gives the service from inside the anonymous timer, where this refers to
                // the timer.
                NotificationCompat.Builder timerBuilder = new NotificationCompat.Builder(getThis())
                        .setSmallIcon(R.drawable.ic_timer_24dp)
                        .setTicker("Music stopped from Timer")
                        .setContentText("Music stopped from your Sleep-Timer")
                        .setContentTitle("Sleep-Timer");
                Notification timerNotification = timerBuilder.build();

                if(notificationmanager == null){
                    notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                notificationmanager.notify(NOTIFY_ID_TIMER, timerNotification);

                // Runs the service teardown directly: the player is released, the state saved and
                // stopSelf called.
                getThis().onDestroy();
            }
        };

        timer.start();
    }

    public void registerHeadsetReceiver(){

        // Registers only once; later calls keep the existing receiver. An unplug, state 0, pauses
        // playback when the preference is set and the player is playing, and plug-in events are
        // ignored. The headset broadcast is sticky, so the last state arrives as soon as the
        // receiver registers.
        if(headset_receiver==null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_HEADSET_PLUG);

            headset_receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if ( intent.getAction().equals( Intent.ACTION_HEADSET_PLUG ) ) {
                        int state = intent.getIntExtra( "state", -1 );
                        switch ( state ) {
                            case 0: if(SharedPreferencesHelper.getPref_stop_music_on_headphones_unplug(context)
                                    && player != null && player_initialized && player.isPlaying()){
                                pausePlayer();
                            }
                                break;
                        }
                    }
                }
            };

            registerReceiver( headset_receiver, theFilter );
        }
    }

    public void registerQuitReceiver(){

        // Replaces any existing quit receiver, so repeated calls leave one registered. If
        // registration fails, the service leaves the foreground and the field stays null, so the
        // next showNotification tries again.
        if(quit_receiver!=null) {

            try {
                unregisterReceiver(quit_receiver);
            } catch (Exception e) {
                Log.d(TAG, "registerQuitReceiver: Could not Stop old receiver");
            }
            quit_receiver = null;
        }

        IntentFilter theFilter = new IntentFilter();

        theFilter.addAction("at.solmebex.amoledplayer.ACTION_QUIT");

        quit_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends the service when the quit action arrives, e.g. from the quit button or from
                // dismissing the notification.
                if (intent.getAction().equalsIgnoreCase("at.solmebex.amoledplayer.ACTION_QUIT")) {
                    getThis().onDestroy();
                }
            }
        };

        try {
            registerReceiver(quit_receiver, theFilter);
        } catch (Exception e) {
            Log.d(TAG, "registerQuitReceiver: Could not register Receiver");
            stopForeground(true);
            quit_receiver = null;
        }
    }

    // Latest source task, kept so setPlayerDatasource can cancel it when a newer song is chosen.
    SetDatasourceTask currentDatasoureSetter;

    // Runs off the main thread: resets the shared player and sets the MediaStore track URI for the
    // given song id. It returns true only when the data source was set and the task was not
    // cancelled.
    public class SetDatasourceTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... songIds) {

            long songId = songIds[0];

            Boolean dataSourceSet;

            try {
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId);
                // A reset is needed before a new data source can be set. The flags are cleared so
                // the other methods treat the player as empty in the meantime.
                player.reset();
                player_prepared = false;
                player_initialized = false;
                // settingNext stays true if the task is cancelled, so a superseded source change
                // does not report a pause. A failed one clears it below and reports the pause.
                settingNext = true;

                // A task cancelled at this point stops after the reset and leaves the source for
                // the newer task to set.
                if(!isCancelled()){
                    player.setDataSource(getThis(), trackUri);
                    settingNext = false;
                    player_initialized = true;
                    dataSourceSet = true;
                } else {
                    dataSourceSet = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error setting player data source: " + ex.getMessage());
                settingNext = false;
                dataSourceSet = false;
            }

            return dataSourceSet;
        }

        @Override
        protected void onPostExecute(Boolean worked) {
            // Runs on the main thread after the background step. A set source is prepared if the
            // play or prepare flag is set, and play also sets startOnPrepared; both flags are then
            // cleared. A failed source reports a pause unless settingNext shows that a newer
            // source change is under way.
            if (worked) {
                if (playAfterDatasourceset) {
                    startOnPrepared = true;
                    try {
                        player.prepareAsync();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not prepare Song: " + e.getMessage());
                        if(!isPng() && !settingNext){
                            if (pListener != null) {pListener.onPlaybackStateChanges(PlaybackState.Paused);}
                            mState = PlaybackState.Paused;
                            updateNotificationButton(true);
                        }
                    }
                } else if (prepareAfterDatasourceset) {
                    try {
                        // Prepare-only needs a set source, which player_initialized confirms.
                        if(player_initialized) {
                            player.prepareAsync();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Could not prepare Song: " + e.getMessage());
                        if(!settingNext){
                            if (pListener != null) {pListener.onPlaybackStateChanges(PlaybackState.Paused);}
                            mState = PlaybackState.Paused;
                            updateNotificationButton(true);
                            showedNotification = true;
                        }
                    }
                }

                playAfterDatasourceset = false;
                prepareAfterDatasourceset = false;
            } else {
                player_initialized = false;
                if(!settingNext) {
                    if (pListener != null) {pListener.onPlaybackStateChanges(PlaybackState.Paused);}
                    mState = PlaybackState.Paused;
                    updateNotificationButton(true);
                    // Nothing is prepared after a failed source, so a lock taken for it is let go.
                    if(wakeLock != null && wakeLock.isHeld()){ wakeLock.release();}
                }
            }
        }
    }

    // True while a source task sits between the reset and setting the source; SetDatasourceTask
    // reads it to tell a superseded change from a failed one.
    public boolean settingNext = false;

    // Latest cover task, cancelled by setPlayerDatasource when the song changes.
    LoadAlbumCoverTask currentAlbumLoader;

    // Loads the album art for an album id off the main thread, or a placeholder when no artwork
    // file exists. It derives blurred, small and preview versions and a dominant colour. A task
    // cancelled before it starts work returns null.
    public class LoadAlbumCoverTask extends AsyncTask<Long, Void, CoverInfo> {

        boolean loadImages = true;

        @Override
        protected CoverInfo doInBackground(Long... albumId) {
            CoverInfo result = new CoverInfo();

            result.albumId = albumId[0];

            if (!isCancelled()) {
                result.pictureUri = ImageUtil.getAlbumArtworkUri(result.albumId);

                if (ImageUtil.doesFileExist(getApplicationContext(), result.pictureUri)) {
                    result.isEmpty = false;
                    result.cover = ImageUtil.getCompressedBitmapFromUri(getApplicationContext(), result.pictureUri);
                } else {
                    result.isEmpty = true;

                    Bitmap emptyCover = ImageUtil.getCompressedPlaceholderPicasso(getApplicationContext());

                    result.cover = emptyCover;
                }

                // Each transform gets its own mutable copy, so the full cover stays unchanged for
                // the session metadata and the colour.
                result.blurCover = ImageUtil.resizeBlurTransformation.transform(result.cover.copy(result.cover.getConfig(), true));
                result.smallCover = ImageUtil.resizeSmallTransformation.transform(result.cover.copy(result.cover.getConfig(), true));
                result.previewCover = ImageUtil.resizePreviewsTransformation.transform(result.cover.copy(result.cover.getConfig(), true));
                result.dominantColor = ColorUtils.getDominantColor(result.cover);
            }else{
                result = null;
            }

            return result;
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
            loadImages = false;
        }

        @Override
        protected void onPostExecute(final CoverInfo nc) {

            // Hands the cover to the listener and rebuilds the notification views with the small
            // cover. It puts the full cover in the session metadata when the lock-screen
            // background is on. Errors such as an out-of-range position are only logged.
            if (nc != null && !isCancelled()) {

                try {
                    // Don't try to set the Cover if the returned Album Id is not the current song
                    if (nc.albumId == getPlaylist().get(playlistPosition).getAlbumId() && !isCancelled()) {

                        if (pListener != null) {pListener.coverChanged(nc);}

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                setupNotificationRemoteViews();
                                bigRemoteViews.setImageViewBitmap(R.id.notification_coverSmall, nc.smallCover);
                                remoteViews.setImageViewBitmap(R.id.notification_coverSmall, nc.smallCover);
                                // The rebuilt views get the song's texts and buttons back.
                                updateNotificationViews();
                            }
                        }).run();

                        if (!isCancelled() && lockscreenBackground) {
                            updateMediaSessionWithCover(nc.cover);
                        }

                    }
                } catch (Exception e) {
                    Log.d(TAG, "onPostExecute CoverInNotification: " + e.getMessage());
                }
            }
        }
    }

    public void activateMediaSession(boolean activate){
        // Does nothing until setUpMediaSession has made a session.
        if(mediaSession != null){
            mediaSession.setActive(activate);
        }
    }

    // Creates the session that takes media buttons and transport controls, routes them to
    // MusicMediaSessionCallback and publishes the current state. The session stays inactive until
    // onPrepared activates it.
    public void setUpMediaSession() {
        mMediaButtonReceiver = new ComponentName(getApplicationContext(), AudioPlayerBroadcastReceiver.class);

        mediaSession = new MediaSessionCompat(getApplicationContext(), "amomusic", mMediaButtonReceiver, null);
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSessionCallback = new MusicMediaSessionCallback(this);

        mediaSession.setCallback(mediaSessionCallback);

        updateMediaSessionPlaybackState();
    }

    public void updateMediaSessionPlaybackState() {
        // Maps mState onto the session. Playing offers pause, Preparing reports STATE_NONE with no
        // actions, and every other state is paused and offers play. The position comes from
        // getPosn at speed 1.0, so controllers can run the clock forward themselves.
        if(mediaSession != null){
            PlaybackStateCompat.Builder pbscp = new PlaybackStateCompat.Builder();

            if(mState == PlaybackState.Playing){
                pbscp.setState(PlaybackStateCompat.STATE_PLAYING, getPosn(), 1.0f);
                pbscp.setActions( PlaybackStateCompat.ACTION_PAUSE            | PlaybackStateCompat.ACTION_REWIND       |
                                  PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                  PlaybackStateCompat.ACTION_FAST_FORWARD     | PlaybackStateCompat.ACTION_SET_RATING   |
                                  PlaybackStateCompat.ACTION_SEEK_TO          | PlaybackStateCompat.ACTION_PLAY_PAUSE   );
            } else if (mState == PlaybackState.Preparing) {
                pbscp.setState(PlaybackStateCompat.STATE_NONE, getPosn(), 1.0f);
            } else {
                pbscp.setState(PlaybackStateCompat.STATE_PAUSED, getPosn(), 1.0f);
                pbscp.setActions(PlaybackStateCompat.ACTION_PLAY             | PlaybackStateCompat.ACTION_REWIND       |
                                 PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                 PlaybackStateCompat.ACTION_FAST_FORWARD     | PlaybackStateCompat.ACTION_SET_RATING   |
                                 PlaybackStateCompat.ACTION_SEEK_TO          | PlaybackStateCompat.ACTION_PLAY_PAUSE   );
            }

            mediaSession.setPlaybackState(pbscp.build());
        }
    }

    public void updateMediaSession() {
        // Publishes the current song's text, duration, track number and like rating without
        // artwork, creating the session if needed. Nothing happens when the position is past the
        // end.
        if( getPlaylist() != null && playlistPosition < getPlaylist().size()){
            if(mediaSession == null){
                setUpMediaSession();
            }

            final Song current = getPlaylist().get(playlistPosition);

            if(current != null){

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataCompat.Builder mmcBuilder = new MediaMetadataCompat.Builder();
                        mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,         current.getAlbum());
                        mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,        current.getArtist());
                        mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, current.getTitle());
                        mmcBuilder.putLong  (MediaMetadataCompat.METADATA_KEY_DURATION,      current.getDuration());
                        mmcBuilder.putLong  (MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,  current.getAlbumTrackNumber());
                        mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, current.getTitle());
                        mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,         current.getTitle());

                        if(DatabaseFunctions.isLiked(current.getID())){
                            mmcBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,   RatingCompat.newHeartRating(true));
                        } else {
                            mmcBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING,   RatingCompat.newHeartRating(false));
                        }

                        mediaSession.setMetadata(mmcBuilder.build());
                    }
                }).run();
            }
        }
    }

    public void updateMediaSessionWithCover(Bitmap cover) {
        // Same metadata as updateMediaSession plus the album art. A null cover leaves the metadata
        // unchanged.
        if( cover != null && getPlaylist() != null && playlistPosition < getPlaylist().size()){

            if(mediaSession == null){
                setUpMediaSession();
            }

            Song current = getPlaylist().get(playlistPosition);

            if(current != null) {
                MediaMetadataCompat.Builder mmcBuilder = new MediaMetadataCompat.Builder();
                mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, current.getAlbum());
                mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, current.getArtist());
                mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, current.getTitle());
                mmcBuilder.putLong  (MediaMetadataCompat.METADATA_KEY_DURATION, current.getDuration());
                mmcBuilder.putLong  (MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, current.getAlbumTrackNumber());
                mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, current.getTitle());
                mmcBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, current.getTitle());

                if(DatabaseFunctions.isLiked(current.getID())){
                    mmcBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(true));
                } else {
                    mmcBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(false));
                }

                mmcBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);

                mediaSession.setMetadata(mmcBuilder.build());
            }
        }
    }

    public void releaseMediaSession(){
        // Deactivates and releases the session; setUpMediaSession builds a new one when metadata
        // is next set.
        if(mediaSession != null){
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    //endregion

    @Override
    public void onDestroy() {
        // Tears down playback and saves state; the timer and the quit receiver also call this
        // directly. Everything after super sits in one try block, so an exception skips the
        // remaining steps, and stopSelf and stopForeground run after it either way.
        super.onDestroy();
        try {
            stopForeground(true);

            if(notificationmanager != null){
                notificationmanager.cancelAll();
            }

            mState = PlaybackState.Paused;

            if(pListener != null){
                pListener.onServiceNotStarted();
                pListener.onPlaybackStateChanges(PlaybackState.Paused);
            }

            // The position is read before the player is reset, since getPosn takes it from the
            // player. It is kept in seekOnStart and passed to the change listener and to
            // preferences.
            int posn = getPosn();

            seekOnStart = posn;

            if (changeListener != null) { changeListener.onServiceDestroyed(getPlaylist(), playlistPosition, posn); }

            if(player != null) {
                try{
                    player.reset();
                } catch (Exception e){
                    Log.e(TAG, "Could not reset player");
                } finally {
                    // Released in finally, so a failed reset still frees the player.
                    // player_released makes onCreate or initMediaPlayer create a new one.
                    player.release();
                }
            }

            player_released = true;
            player_initialized = false;
            player_prepared = false;
            player_started = false;

            if(wakeLock.isHeld()){
                wakeLock.release();
                Log.e(TAG, "wakeLock released" );
            } else {
                Log.e(TAG, "wakeLock is not held to release" );
            }

            releaseMediaSession();

            if(headset_receiver!=null){
                try {
                    unregisterReceiver(headset_receiver);
                } catch (Exception e) {
                    Log.d(TAG, "onDestroy: Could not Unregister Headset-Receiver: " + e.getMessage());
                }

                headset_receiver = null;
            }

            // The quit receiver is registered again when the service is started again.
            if(quit_receiver!=null){
                try {
                    unregisterReceiver(quit_receiver);
                } catch (Exception e) {
                    Log.d(TAG, "onDestroy: Could not Unregister Quit-Receiver: " + e.getMessage());
                }

                quit_receiver = null;
            }

            // A running sleep timer ends with the service, so it cannot stop later playback.
            stopTimer();

            // Cleared so a later start runs the setup in onCreate again.
            started = false;
            service_created = false;

            // Saved last, using the position read before release; loadLatestPlaylistPosition reads
            // these values on the next onCreate.
            SharedPreferencesHelper.saveCurrentPlayerState(getApplicationContext(), getPlaylist(), playlistPosition, posn, repeat);
        } catch ( Exception e ) {
            Log.d(TAG, "onDestroy: Could not Destroy Service");
        }

        stopSelf();
        stopForeground(true);
    }

}
