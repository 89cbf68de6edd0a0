/*
 * Drives the full-screen player: cover art, title and artist, a seek bar with time labels,
 * play/pause, next/previous, shuffle, repeat, like and sleep-timer controls, plus a collapsed
 * preview strip. A MusicService handed in through setMusicService supplies the playlist, position,
 * playback state and timer, while user actions go to AudioRepo (start, pause, seekTo, playNext,
 * playPrev, shuffle, repeat, like). Cover art is resolved by LoadAlbumCoverTask, which then starts
 * LoadAlbumCoverColorTask to pick a color and animate the preview background, the preview text and
 * the shuffle tint. While playing, a Handler-posted runnable polls AudioRepo about once a second
 * to move the seek bar. The `playing` flag is this fragment's own view of playback; togglePlaying
 * flips it, and setupInfo and setPlaybackState compare it with the real state.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.playlist.QueuedPlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.callback.ItemDragHelperCallback;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.BitmapColor;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.Animator;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ColorUtils;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.MusicInfo;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.interfaces.OnStartDragListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.DrawerInfoRepo;
import at.solmebex.amoledplayer.player.service.MusicService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Player as fragment that shows only the Player-Screen
 */
public class PlayerFragment extends Fragment implements OnStartDragListener {
    public static final String TAG = "PlayerFragment";
    //Views

    private FrameLayout drawerPreview;
    private ImageView ivCover;
    private ImageView btShowPlaylist, btLike;
    private View btShowTimer;
    private ImageView previewSymbol;
    private TextView tvSongnamePreview;
    private TextView tvSongname;
    private TextView tvArtistname;
    private SeekBar seekbar_songtime;
    private TextView tvSongDuration;
    private TextView tvSongPosition;
    private ImageView playButton, pauseButton;
    private View previewBackground;
    private View rootView;
    private ImageView btShuffle, btRepeat;

    /**
     * Set true by initViews only once rootView exists; setPlaying(Song) and setListViews do
     * nothing until then, so calls made before onCreateView only update fields.
     */
    private boolean initializedViews;

    /**
     * Mirrors the shuffle state sent to AudioRepo; setShuffleViews also overwrites it when the
     * repo reports a state.
     */
    private boolean shuffle = false;
    /**
     * Last mode shown by setRepeatViews; the repeat button chooses the next mode from this value.
     */
    private RepeatMode repeat = RepeatMode.List;
    /**
     * Local notion of playback; it decides which of play/pause is visible and whether the seek bar
     * polling may reschedule itself.
     */
    private boolean playing = false;
    /**
     * Kept outside the view so onCreateView can reapply the preview state after the view is
     * recreated.
     */
    private boolean previewShown = true;

    /**
     * Checked by the polling runnable before it reposts; stopSeekbarSync clears it so a tick
     * already queued does not continue the chain.
     */
    private boolean seekbarSyncRun = false;

    private MusicService musicService;
    /**
     * Local copy of the queue and current index, changed by setList, playNext and playPrev; the
     * cover task compares its album id against this entry.
     */
    private ArrayList<Song> playlist;
    private int playlistPosition;
    /**
     * Created anew each time the queue dialog opens; onStartDrag forwards to it.
     */
    private ItemTouchHelper mItemtouchHelper;

    private AudioRepo aRepo;

    //Seekbar
    private Handler seekbarSyncHandler;
    /**
     * Built by initSeekbarSync and posted to seekbarSyncHandler by startSeekbarSync.
     */
    Runnable seekbarSync;

    //Adapter
    private QueuedPlaylistRecyclerAdapter playlistAdapter;

    /**
     * Latest color task; starting a new one cancels this one, and a cancelled task skips its
     * onPostExecute work, so an older cover's color cannot overwrite a newer one.
     */
    LoadAlbumCoverColorTask currentLoadAlbumCoverColor;
    /**
     * Holds -1 until a color task finishes; setShuffleViews uses it as the tint for an active
     * shuffle button.
     */
    int currentCoverColor = -1;

    /**
     * aRepo may be null here; setupInfo then falls back to AudioRepo.getInstance.
     */
    public static PlayerFragment createInstance(AudioRepo aRepo) {
        PlayerFragment frag = new PlayerFragment();
        frag.setAudioRepo(aRepo);
        return frag;
    }

    /**
     * Copies playlist and position from the service and refreshes views; if the service has no
     * playlist, the full song list from SongUtils is shown from position 0 and the play/pause
     * buttons are left as they are. Passing null only clears the reference.
     */
    public void setMusicService(MusicService ms) {
        this.musicService = ms;
        if (ms != null) {
            enableControls();
            playlist = ms.getPlaylist();
            playlistPosition = ms.getPlaylistPosition();

            if (playlist != null) {
                setPlaying(playlist, playlistPosition);
                togglePlayingView(!ms.isPlaybackPaused());
            } else {
                playlist = SongUtils.getSongList();
                setPlaying(playlist, 0);
            }

            setRepeatViews(ms.repeat);

            // Null before onCreateView has run initViews.
            if (seekbar_songtime != null)
                seekbar_songtime.setProgress(ms.getPosn());

            //Load album-cover
            if (playlist != null && playlist.size() > playlistPosition)
                new LoadAlbumCoverTask().execute(playlist.get(playlistPosition).getAlbumId());
        }
    }

    public void setAudioRepo(AudioRepo aRepo) {
        this.aRepo = aRepo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_player,
                container, false);
        // Order matters: initControls and setupInfo use the view fields without null checks, so
        // initViews must fill them first.
        initViews();
        initControls();
        setupInfo();
        // Reapplies the preview state that hidePreview/showPreview stored before the view existed
        // or was recreated.
        if (!previewShown)
            hidePreview();
        else
            showPreview();
        return rootView;
    }

    /**
     * Syncs a freshly created view with the service when one is set, then reads repeat and shuffle
     * from aRepo, fetching the singleton if none was injected, since the click handlers call aRepo
     * without checks.
     */
    private void setupInfo() {
        if (musicService != null) {
            setPlaying(musicService.getPlaylist(), musicService.getPlaylistPosition());
            // togglePlaying also starts or stops seek bar polling, so if the service is playing
            // while `playing` is false, the flag becomes true and polling begins.
            if (musicService.isPng() != playing)
                togglePlaying();
            playlist = musicService.getPlaylist();
            if (playlist != null && playlist.size() > musicService.getPlaylistPosition()) {
                Song s = playlist.get(musicService.getPlaylistPosition());

                if (s != null)
                    new LoadAlbumCoverTask().execute(s.getAlbumId());
            }
            // Not null-checked; relies on initViews having found the seek bar.
            seekbar_songtime.setProgress(musicService.getPosn());
        }

        if (aRepo == null) {
            aRepo = AudioRepo.getInstance(getContext());
        }

        setRepeatViews(aRepo.getRepeatmode());
        setShuffleViews(aRepo.isShuffle());

    }

    /**
     * Wires every control to its handler; assumes initViews found each view, as none is
     * null-checked here.
     */
    public void initControls() {
        btShowPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayQueue();
            }
        });
        btShowTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimer();
            }
        });
        // The local buttons and polling are flipped first, then the repo is told to start; pause
        // below does the same in reverse.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying();
                aRepo.start();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying();
                aRepo.pause();
            }
        });
        rootView.findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        rootView.findViewById(R.id.btPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });

        // Seek bar values are milliseconds, since setPlaying(Song) sets the maximum to the song
        // duration.
        seekbar_songtime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for user drags and for the polling's setProgress calls alike, so the
                // position label always follows the bar.
                tvSongPosition.setText(MusicInfo.showTimeFromMillis(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during a drag so the one-second update does not pull the thumb
                // away from the finger.
                stopSeekbarSync();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the released position is sent to the repo, not each intermediate drag
                // value; polling then resumes.
                aRepo.seekTo(GlobalFunctions.safeLongToInt(seekBar.getProgress()));
                tvSongPosition.setText(MusicInfo.showTimeFromMillis(seekBar.getProgress()));

                startSeekbarSync();
            }
        });

        btRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the mode after the one currently shown: List to Track, Track to None,
                // anything else to List.
                if (repeat == RepeatMode.List) {
                    aRepo.setRepeatmode(RepeatMode.Track);
                } else if (repeat == RepeatMode.Track) {
                    aRepo.setRepeatmode(RepeatMode.None);
                } else {
                    aRepo.setRepeatmode(RepeatMode.List);
                }

                aRepo.setRepeatmode(repeat);
            }
        });

        btShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the state is sent to the repo; the icon tint changes when setShuffleViews
                // is called.
                setShuffle(!shuffle);
            }
        });
    }

    /**
     * Builds a new queue dialog on each call, with a fresh adapter over the local playlist
     * scrolled to the current song; passing this fragment as OnStartDragListener lets drag handles
     * reach mItemtouchHelper through onStartDrag. The adapter is kept so setListViews can update
     * an open queue.
     */
    public void showPlayQueue() {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_options);
            dialog.setCanceledOnTouchOutside(true);

            RecyclerView playlistView = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);

            playlistAdapter = new QueuedPlaylistRecyclerAdapter(playlist, playlistPosition, getActivity(), this);

            ItemTouchHelper.Callback callback =
                    new ItemDragHelperCallback(playlistAdapter);
            mItemtouchHelper = new ItemTouchHelper(callback);

            if (playlistView != null) {
                playlistView.setLayoutManager(new LinearLayoutManager(getActivity()));
                playlistView.setAdapter(playlistAdapter);

                playlistAdapter.notifyDataSetChanged();
                playlistView.scrollToPosition(playlistPosition);

                mItemtouchHelper.attachToRecyclerView(playlistView);
            }

            //Size
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // copyFrom keeps the dialog window's other attributes; only height and width are
            // replaced.
            lp.copyFrom(dialog.getWindow().getAttributes());
            // Dialog height is the activity height divided by 1.2, e.g. 1920 px gives 1600 px.
            lp.height = (int) (GlobalFunctions.getActivityHeight(getActivity()) / 1.2d);
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    }

    /**
     * Sleep-timer dialog; a seek bar progress p stands for p + 1 minutes, so the shortest choice
     * is 1 minute.
     */
    public void showTimer() {
        if (getActivity() != null) {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_sleep_timer);
            dialog.setCanceledOnTouchOutside(true);

            final TextView tvShowSleepTime = (TextView) dialog.findViewById(R.id.tvSleepTime);
            final SeekBar sbSleepTime = (SeekBar) dialog.findViewById(R.id.sbSleepTimer);
            final View stopButton = dialog.findViewById(R.id.btStopSleepTimer);
            final View setButton = dialog.findViewById(R.id.btSetSleepTimer);

            LinearLayout llCurrentTimer = (LinearLayout) dialog.findViewById(R.id.ll_currentTimer);
            TextView tvCurrentTimer = (TextView) dialog.findViewById(R.id.tvCurrentTimerTime);

            //Set current-timer
            if (musicService != null) {
                // A value of 0 is taken to mean no timer is running, so the current-timer row is
                // hidden.
                long time = musicService.getTimerTimeUntilFinished();
                if (time != 0)
                    tvCurrentTimer.setText(MusicInfo.showTimeFromMillis(time));
                else //Hide show timer
                    llCurrentTimer.setVisibility(View.GONE);
            } else //Hide show timer
                llCurrentTimer.setVisibility(View.GONE);


            sbSleepTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    int prog = seekBar.getProgress();

                    // Progress 0 shows the singular "1 Minute"; progress 4 shows "5 Minutes".
                    if (prog == 0) {
                        tvShowSleepTime.setText("1 Minute");
                    } else {
                        tvShowSleepTime.setText((seekBar.getProgress() + 1) + " Minutes");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (musicService != null) {
                        // The same + 1 as the label, so the started timer matches what was shown;
                        // progress 0 starts a 1-minute timer.
                        int sleeptime = sbSleepTime.getProgress() + 1;
                        musicService.startTimer(sleeptime);
                    }
                    dialog.dismiss();
                }
            });

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (musicService != null) {
                        musicService.stopTimer();
                    }
                    dialog.dismiss();
                }
            });

            //Size
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();

            // Without a service, set and stop would do nothing, so the dialog is dismissed right
            // after being shown.
            if (musicService == null)
                dialog.dismiss();
        }
    }

    /**
     * Stores the state and forwards it to the repo; the icon is updated separately through
     * setShuffleViews.
     */
    private void setShuffle(boolean shuff) {
        shuffle = shuff;
        aRepo.shuffle(shuffle);
    }

    /**
     * Stores the state even when no view exists; the icon is tinted with the current cover color
     * when on and cleared when off, but only while attached.
     */
    public void setShuffleViews(boolean shuff) {
        shuffle = shuff;
        if (btShuffle != null && getActivity() != null && isAdded())
            if (shuffle) {
                btShuffle.setColorFilter(currentCoverColor, PorterDuff.Mode.SRC_IN);
            } else
                btShuffle.clearColorFilter();
    }

    /**
     * Caches every view from the inflated layout; does nothing if onCreateView has not inflated
     * rootView yet.
     */
    public void initViews() {
        if (rootView != null) {
            ivCover = (ImageView) rootView.findViewById(R.id.ivCover);

            btShowTimer = rootView.findViewById(R.id.btShowTimer);
            btShowPlaylist = (ImageView) rootView.findViewById(R.id.btShowPlaylist);
            btLike = (ImageView) rootView.findViewById(R.id.btLike);

            playButton = (ImageView) rootView.findViewById(R.id.btPlay);
            pauseButton = (ImageView) rootView.findViewById(R.id.btPause);

            seekbar_songtime = (SeekBar) rootView.findViewById(R.id.seekbar_songtime);
            tvSongDuration = (TextView) rootView.findViewById(R.id.tvSongDuration);
            tvSongPosition = (TextView) rootView.findViewById(R.id.tvSongPosition);

            tvSongname = (TextView) rootView.findViewById(R.id.tvSongnameFull);
            tvArtistname = (TextView) rootView.findViewById(R.id.tvArtistnameFull);

            drawerPreview = (FrameLayout) rootView.findViewById(R.id.frameDrawerPreview);
            tvSongnamePreview = (TextView) rootView.findViewById(R.id.tvSongname);
            previewBackground = rootView.findViewById(R.id.previewBackground);
            previewSymbol = (ImageView) rootView.findViewById(R.id.btPreviewSymbol);

            btShuffle = (ImageView) rootView.findViewById(R.id.btShuffle);
            btRepeat = (ImageView) rootView.findViewById(R.id.btRepeat);

            initializedViews = true;
        }
    }

    /**
     * Advances with wrap-around. With 3 songs, position 2 goes to 0. Before a service has given
     * the playlist it is null, and nothing is played or shown.
     */
    public void playNext() {
        // The bar is reset before switching so it does not briefly show the old position against
        // the new song's length.
        if (seekbar_songtime != null)
            seekbar_songtime.setProgress(0);

        playlistPosition++;
        if (playlist == null || playlistPosition >= playlist.size())
            playlistPosition = 0;

        if (playlist != null && playlist.size() != 0) {
            Song s = playlist.get(playlistPosition);
            setPlaying(s);
            setListViews(playlist, playlistPosition);
            // The local index is advanced independently of the repo's own, so both stay aligned
            // only as long as each move goes through here or through setList.
            aRepo.playNext(false);
            // Updates the navigation drawer's song info to match the new song.
            DrawerInfoRepo.setDrawerInfo(getThisActivity(), s.getAlbumId(), s.getTitle(), s.getArtist(), true);
        }
    }

    /**
     * Wraps backwards: with 3 songs, position 0 goes to 2. With a null or empty playlist only the
     * seek bar is reset.
     */
    public void playPrev() {
        if (seekbar_songtime != null)
            seekbar_songtime.setProgress(0);

        if (playlist != null && playlist.size() != 0) {
            playlistPosition--;
            if (playlistPosition < 0)
                playlistPosition = playlist.size() - 1;

            if (playlist.size() != 0) {
                Song s = playlist.get(playlistPosition);
                setPlaying(s);
                setListViews(playlist, playlistPosition);
                // As in playNext, the repo moves after the local index and views have been
                // updated.
                aRepo.playPrev(false);
                DrawerInfoRepo.setDrawerInfo(getThisActivity(), s.getAlbumId(), s.getTitle(), s.getArtist(), true);
            }
        }
    }

    /**
     * Stores the list and index only; views are refreshed by setListViews.
     */
    public void setList(ArrayList<Song> playlist, int playlistPosition) {
        this.playlist = playlist;
        this.playlistPosition = playlistPosition;
    }

    /**
     * Fills title, artist, duration and like state for one song; does nothing for null or before
     * initViews.
     */
    public void setPlaying(Song currentSong) {
        if (currentSong != null && initializedViews) {
            tvSongnamePreview.setText(currentSong.getTitle());
            tvSongname.setText(currentSong.getTitle());
            tvArtistname.setText(currentSong.getArtist());

            if (seekbar_songtime != null && tvSongDuration != null && tvSongPosition != null) {
                long duration = currentSong.getDuration();
                // Duration is a long in milliseconds and is narrowed with safeLongToInt for the
                // seek bar maximum.
                seekbar_songtime.setMax(GlobalFunctions.safeLongToInt(duration));

                tvSongDuration.setText(MusicInfo.showTimeFromMillis(duration));
            }

            setupLikeButton(btLike, currentSong, getContext());
        }
    }

    /**
     * Pushes the list into the queue adapter when a queue dialog has been opened and rebinds the
     * more-options actions using the stored index.
     */
    public void setListViews(ArrayList<Song> playlist, int position) {
        if (playlist != null && playlist.size() >= 1 && initializedViews) {
            if (playlistAdapter != null) {
                playlistAdapter.setList(playlist, position);
            }

            setupMoreButton(playlist, playlistPosition);
        }
    }

    /**
     * A null list is replaced by the full song list and an index past its end becomes 0, e.g.
     * index 5 on a 3-song list shows song 0; nothing happens while detached or when the list is
     * empty.
     */
    public void setPlaying(ArrayList<Song> playlist, int playlistPosition) {
        if (isAdded()) {
            if (playlist == null)
                playlist = SongUtils.getSongList();

            if (playlistPosition >= playlist.size())
                playlistPosition = 0;

            if (playlist.size() >= 1) {
                Song s = playlist.get(playlistPosition);
                setPlaying(s);

                setList(playlist, playlistPosition);
                setListViews(playlist, playlistPosition);
            }
        }
    }

    /**
     * Uses the thread pool so cover loads are not queued behind other AsyncTasks on the default
     * serial executor.
     */
    public void loadAlbumCover(long albumId) {
        new LoadAlbumCoverTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, albumId);
    }

    /**
     * The bitmap is shown only if present; the color-transitions preference chooses between the
     * animated and the immediate color change.
     */
    public void changeAlbumCover(CoverInfo ci) {
        if (ivCover != null && isAdded()) {
            if (ci.cover != null)
                ivCover.setImageBitmap(ci.cover);
            if (SharedPreferencesHelper.getPref_color_transitions(getContext())) {
                changeUiColor(ci.dominantColor, ci.albumId);
            } else
                changeUiColorFast(ci.dominantColor);
        }
    }

    /**
     * Any color other than 0 or -1 makes the color task skip its own computation, so it only
     * animates to the given color; the previous task is cancelled first.
     */
    public void changeUiColor(int color, Long albumId) {
        BitmapColor bc = new BitmapColor();
        bc.color = color;
        bc.id = albumId;
        if (currentLoadAlbumCoverColor != null)
            currentLoadAlbumCoverColor.cancel(true);

        currentLoadAlbumCoverColor = new LoadAlbumCoverColorTask();
        // executeOnExecutor exists only from Honeycomb on; older systems use the default execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            currentLoadAlbumCoverColor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bc);
        else
            currentLoadAlbumCoverColor.execute(bc);
    }

    /**
     * Sets the preview color at once; a dark color gets white text and a white symbol tint, a
     * light one black text and a transparent tint.
     */
    public void changeUiColorFast(int color) {
        if (previewBackground != null && isAdded()) {
            previewBackground.setBackgroundColor(color);
            if (tvSongnamePreview != null && previewSymbol != null) {
                int foreground = Color.WHITE;
                if (!ColorUtils.isColorDark(color)) {
                    foreground = Color.BLACK;
                    previewSymbol.setColorFilter(Color.TRANSPARENT);
                } else {
                    previewSymbol.setColorFilter(Color.WHITE);
                }

                tvSongnamePreview.setTextColor(foreground);
            }
        }
    }

    /**
     * Reads the current playlist entry, so playlist must be set and playlistPosition in range.
     */
    public void setupLikeButton(Context context) {
        setupLikeButton(playlist.get(playlistPosition), context);
    }

    public void setupLikeButton(Song song, Context context) {
        if (btLike != null) {
            setupLikeButton(btLike, song, context);
        }
    }

    /**
     * The icon reflects DatabaseFunctions.isLiked for the given song, but a click always likes or
     * unlikes the repo's current song; the icon changes only when this method runs again.
     */
    private void setupLikeButton(ImageView likeButton, Song song, final Context context) {
        if (likeButton != null && isAdded()) {
            if (DatabaseFunctions.isLiked(song.getID())) {
                likeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorite_24dp, null));

                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aRepo.likeOrUnlikeCurrentSong(context);
                    }
                });
            } else {
                likeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorite_border_24dp, null));

                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aRepo.likeOrUnlikeCurrentSong(context);
                    }
                });
            }
        }
    }

    /**
     * The more button and taps on title or artist open the queue options with the list and index
     * captured now, so setListViews rebinds them after each change.
     */
    private void setupMoreButton(final ArrayList<Song> playlist, final int playlistPosition) {
        if (rootView != null) {
            View more = rootView.findViewById(R.id.bt_more);
            if (more != null) {
                final View.OnClickListener actionMore = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OptionsHelper.openOptions_Queue_General(playlist, playlistPosition, getActivity(), ivCover);
                    }
                };
                more.setOnClickListener(actionMore);
                if (tvArtistname != null && tvSongname != null) {
                    tvArtistname.setOnClickListener(actionMore);
                    tvSongname.setOnClickListener(actionMore);
                }
            }
        }
    }

    /**
     * Fades only the preview song name, not the whole preview strip.
     */
    public void hidePreviewInfos() {
        if (tvSongnamePreview != null)
            Animator.disappearViewFade(tvSongnamePreview);
    }

    public void showPreviewInfos() {
        if (tvSongnamePreview != null)
            Animator.appearViewFade(tvSongnamePreview);
    }

    /**
     * Only the timer button is affected; the timer needs the service, which setMusicService
     * supplies.
     */
    public void disableControls() {
        if (btShowTimer != null)
            btShowTimer.setEnabled(false);
    }

    public void enableControls() {
        if (btShowTimer != null)
            btShowTimer.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Toggles only on a mismatch, so a repeated state changes nothing; Stopped is handled like
     * Paused.
     */
    public void setPlaybackState(PlaybackState ps) {
        if ((ps == PlaybackState.Playing && !playing) ||
                (ps == PlaybackState.Paused && playing) ||
                (ps == PlaybackState.Stopped && playing)) {

            togglePlaying();
        }
    }

    /**
     * Stores the mode and picks its icon; clearColorFilter comes first so the grey tint used for
     * None does not stay on the List or Track icon.
     */
    public void setRepeatViews(RepeatMode rm) {
        repeat = rm;

        if (btRepeat != null && getActivity() != null) {
            btRepeat.clearColorFilter();
            if (rm == RepeatMode.List)
                btRepeat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_repeat_24dp, null));
            else if (rm == RepeatMode.Track) {
                btRepeat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_repeat_one_24dp, null));
            } else {
                btRepeat.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_repeat_inactive_24dp, null));
                btRepeat.setColorFilter(ContextCompat.getColor(getActivity(), R.color.BlackTextShade3), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public RepeatMode getRepeatmode() {
        return repeat;
    }

    /*
        Seekbar sync
         */
    public void toggleSeekbarSync(boolean start) {
        // Starting requires `playing`; any other case stops polling.
        if (start && playing)
            startSeekbarSync();
        else
            stopSeekbarSync();
    }

    /**
     * When called on the UI thread, runOnUiThread runs the block at once, so the Handler exists
     * before startSeekbarSync checks it; from another thread it may not exist yet at that check.
     */
    public void initSeekbarSync() {
        if (isAdded() && seekbarSyncHandler == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekbarSyncHandler = new Handler();
                }
            });
        }
        // Removes the previous runnable's pending post before it is replaced, so that chain is not
        // left running.
        if (seekbarSync != null && seekbarSyncHandler != null) {
            seekbarSyncHandler.removeCallbacks(seekbarSync);
        }
        seekbarSync = new Runnable() {
            @Override
            public void run() {
                // Each tick re-checks that the fragment is attached, then sets the bar from the
                // repo's current position in milliseconds on the UI thread.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (playing &&
                                    seekbar_songtime != null &&
                                    tvSongPosition != null && aRepo != null) {

                                int pos = aRepo.getCurrentPosition();
                                seekbar_songtime.setProgress(pos);
                            }
                            if (playing && seekbarSyncRun && seekbarSyncHandler != null) {
                                // `this` is the inner runnable, so later ticks repost it directly
                                // rather than seekbarSync; removeCallbacks(seekbarSync) cannot
                                // drop those, which is why seekbarSyncRun must be cleared to end
                                // the chain.
                                seekbarSyncHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Removing before posting keeps a second call from starting a parallel chain of the same
     * runnable.
     */
    public void startSeekbarSync() {
        seekbarSyncRun = true;
        if (seekbarSync == null)
            initSeekbarSync();
        if (seekbarSyncHandler != null) {
            seekbarSyncHandler.removeCallbacks(seekbarSync);
            seekbarSyncHandler.post(seekbarSync);
        }
    }

    public void stopSeekbarSync() {
        seekbarSyncRun = false;
        if (seekbarSyncHandler != null) {
            seekbarSyncHandler.removeCallbacks(seekbarSync);
        }
    }

    /**
     * Sets `playing` and swaps the play and pause buttons; before initViews it leaves the flag
     * unchanged.
     */
    public void togglePlayingView(boolean setPlaying) {
        if (playButton != null) {
            if (setPlaying) {
                this.playing = true;
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.playing = false;
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Changes only local state and polling; callers tell AudioRepo or the service about the change
     * themselves.
     */
    public void togglePlaying() {
        if (playing) {
            this.playing = false;
            togglePlayingView(false);
            stopSeekbarSync();
        } else {
            this.playing = true;
            togglePlayingView(true);
            startSeekbarSync();
        }
    }

    /**
     * The state is stored even without a view so onCreateView can apply it later.
     */
    public void hidePreview() {
        if (drawerPreview != null)
            Animator.hideViewFade(drawerPreview);

        previewShown = false;
    }

    public void showPreview() {
        if (drawerPreview != null)
            Animator.appearViewFade(drawerPreview);

        previewShown = true;
    }

    //LoadAlbumCover
    public class LoadAlbumCoverTask extends AsyncTask<Long, Void, BitmapColor> {
        /**
         * Resolves only the artwork URI off the main thread and returns a BitmapColor without a
         * picture, so the color task will decode the URI itself.
         */
        @Override
        protected BitmapColor doInBackground(Long... albumId) {
            BitmapColor bc = new BitmapColor();
            bc.id = albumId[0];
            bc.pictureUri = ImageUtil.getAlbumArtworkUri(bc.id);
            return bc;
        }

        @Override
        protected void onPostExecute(BitmapColor cover) {
            // The image is loaded only if the album still matches the current song, so a slow task
            // cannot show an older song's cover; cancelRequest drops any pending Picasso load into
            // the same view. The color task starts whether or not the album matched.
            if (isAdded()) {
                if (cover.pictureUri != null) {
                    if (playlist != null && playlist.size() > playlistPosition && cover.id == playlist.get(playlistPosition).getAlbumId()) {
                        Activity activity = getThisActivity();
                        if (activity != null) {
                            Picasso.with(activity).cancelRequest(ivCover);
                            Picasso.with(activity)
                                    .load(cover.pictureUri)
                                    .placeholder(R.drawable.empty_album)
                                    .into(ivCover);
                        }
                    }
                }

                if (currentLoadAlbumCoverColor != null)
                    currentLoadAlbumCoverColor.cancel(true);

                currentLoadAlbumCoverColor = new LoadAlbumCoverColorTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    currentLoadAlbumCoverColor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cover);
                else
                    currentLoadAlbumCoverColor.execute(cover);
            }
        }
    }

    /**
     * Works out a cover color off the main thread through BitmapColor.loadVibrantColorFromPicture,
     * then animates the preview background and text to it over 600 ms and retints the shuffle
     * icon.
     */
    public class LoadAlbumCoverColorTask extends AsyncTask<BitmapColor, Integer, BitmapColor> {
        @Override
        protected BitmapColor doInBackground(BitmapColor... params) {
            BitmapColor bc = params[0];

            // Only compute a color when none is set yet
            if (bc != null && (bc.color == -1 || bc.color == 0)) {
                // An existing bitmap is used directly; otherwise the URI is decoded unless the
                // task was cancelled, and black results become white. With neither picture nor URI
                // the color is white.
                if (bc.picture != null) {
                    bc.loadVibrantColorFromPicture();
                } else if (bc.pictureUri != null && getThisActivity() != null && !isCancelled()) {
                    bc.picture = ImageUtil.getBitmapFromUri(getThisActivity(), bc.pictureUri);
                    bc.loadVibrantColorFromPicture();
                    if (bc.color == Color.BLACK)
                        bc.color = Color.WHITE;
                } else
                    bc.color = Color.WHITE;
            }

            return bc;
        }

        /**
         * Called on each animation frame; has no null checks, so the preview views must exist.
         */
        protected void setBackgroundColor(Integer color) {
            previewBackground.setBackgroundColor(color);
        }

        protected void setForegroundColor(Integer color) {
            tvSongnamePreview.setTextColor(color);
        }

        @Override
        protected void onPostExecute(BitmapColor cover) {
            if (isAdded() && !isCancelled()) {
                // 0 or -1 falls back to the BlackTextShade4 resource color.
                if (cover.color == 0 || cover.color == -1)
                    cover.color = ContextCompat.getColor(getThisActivity(), R.color.BlackTextShade4);

                // The preview background must currently be a plain color drawable, otherwise this
                // cast fails.
                int currColor = ((ColorDrawable) previewBackground.getBackground()).getColor();
                // Stored before setShuffleViews so an active shuffle icon takes the new color.
                currentCoverColor = cover.color;
                setShuffleViews(shuffle);

                // ArgbEvaluator interpolates each color channel separately between the old and the
                // new background.
                final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currColor, cover.color);

                final int transitionTime = 600;
                colorAnimation.setDuration(transitionTime);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });

                // The preview name's current color is the start value for its animation.
                int currentTextColor = tvSongnamePreview.getCurrentTextColor();
                // Text becomes white on dark colors and black otherwise; the symbol tint is set at
                // once, not animated.
                int transformTextColor = Color.BLACK;
                if (ColorUtils.isColorDark(cover.color)) {
                    transformTextColor = Color.WHITE;
                    previewSymbol.setColorFilter(Color.WHITE);
                } else {
                    previewSymbol.setColorFilter(Color.TRANSPARENT);
                }
                colorAnimation.start();
                // The text animation runs only when its target differs from the current text
                // color.
                if (currentTextColor != transformTextColor) {
                    final ValueAnimator textAnimation;
                    textAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), currentTextColor, transformTextColor);
                    textAnimation.setDuration(transitionTime);
                    textAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            setForegroundColor((Integer) textAnimation.getAnimatedValue());
                        }
                    });

                    textAnimation.start();
                }
            }
        }
    }

    /**
     * Called by the queue adapter's drag handles; does nothing if no queue dialog has been opened
     * yet.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemtouchHelper != null)
            mItemtouchHelper.startDrag(viewHolder);
    }

    /**
     * Returns null once detached; the background tasks check for that before using it.
     */
    public Activity getThisActivity() {
        return getActivity();
    }

}
