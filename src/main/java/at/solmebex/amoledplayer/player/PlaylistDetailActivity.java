/*
 * Shows one stored playlist, or the liked songs when the extra holds LIKED_SONGS, as an editable
 * list. The row adapter works on a copy of the members, and ItemTouchHelper passes drags and
 * swipes to it; a drag starts only when an adapter calls onStartDrag. A playlist is found by the
 * id parsed from the extra, and any value that fails to parse or match closes the screen before a
 * view is filled. The sliding player panel, selection snackbar, service binding and playback
 * callbacks follow MainActivity's pattern, with the player built in the background and checked for
 * null in every callback.
 */
package at.solmebex.amoledplayer.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.playlist.LikedPlaylistSongRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistSongRecyclerAdapter;
import at.solmebex.amoledplayer.player.callback.ItemDragHelperCallback;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.fragment.PlayerFragment;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.interfaces.IItemDragHelperAdapter;
import at.solmebex.amoledplayer.player.interfaces.MusicPlayListener;
import at.solmebex.amoledplayer.player.interfaces.OnStartDragListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.DrawerInfoRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;
import at.solmebex.amoledplayer.player.view.CustomSnackback;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Playlist detail screen: the playlist's name, three preview covers and its songs, which can be
 * dragged by their handle and swiped away; hosts the sliding player panel. Opened with
 * EXTRA_PLAYLIST = LIKED_SONGS it shows the liked songs instead (a swipe unlikes).
 */
public class PlaylistDetailActivity extends AppCompatActivity implements MusicPlayListener, OnStartDragListener {

    /**
     * The value is a string: either LIKED_SONGS or a playlist id as decimal text, so "42" is
     * parsed to 42L.
     */
    public static String EXTRA_PLAYLIST = "SELECTED_PLAYLIST";
    /**
     * EXTRA_PLAYLIST value that opens the liked songs.
     */
    public static String LIKED_SONGS = "LIKED_SONGS";

    /**
     * Set in onCreate; past its null check it stays non-null and is used by the options button.
     */
    private Playlist playlist;
    private AudioRepo aRepo;
    private PlayerFragment playerFragment;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Kept so onStartDrag can begin a drag on the row whose handle was touched.
     */
    private ItemTouchHelper itemTouchHelper;

    public boolean running = false;
    /**
     * Mirrors whether the player panel was last expanded, used when the fragment is added or the
     * screen resumes.
     */
    private boolean playerOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        String playlistIdString = getIntent().getStringExtra(EXTRA_PLAYLIST);
        // equals is called on the constant, so a missing extra (null) counts as not liked. It then
        // fails in parseLong and closes the screen.
        boolean liked = LIKED_SONGS.equals(playlistIdString);
        if (liked) {
            // Read again from the like table, so reorders and likes since the start show.
            DatabaseFunctions.loadLikedSongs(this);
            // A Playlist built only to carry a name and members for the shared views; it is not
            // looked up by id.
            playlist = new Playlist();
            playlist.setName("Liked Songs");
            playlist.setMembers(new ArrayList<>(DatabaseFunctions.getLikedSongs(this)));
        } else {
            try {
                // Any failure, such as text that is not a number, is caught and treated like an
                // unknown playlist.
                playlist = PlaylistUtils.getPlaylistByPlaylistId(Long.parseLong(playlistIdString));
            } catch (Exception e) {
                playlist = null;
            }
        }

        // The screen closes here before slidingUpPanelLayout is set, which is why onBackPressed
        // checks it for null.
        if (playlist == null) {
            onBackPressed();
            return;
        }
        aRepo = AudioRepo.getInstance(this);

        ((TextView) findViewById(R.id.tv_playlistname)).setText(playlist.getName());
        playlist.loadPreviewCoverInImageViews(this, (ImageView) findViewById(R.id.ivPlaylistCoverLeft),
                (ImageView) findViewById(R.id.ivPlaylistCoverMid), (ImageView) findViewById(R.id.ivPlaylistCoverRight));

        // The adapter gets a copy, so its drags and swipes don't change the cached playlist.
        ArrayList<Song> songs = new ArrayList<>(playlist.getSongMembers());
        // Both adapters have to implement IItemDragHelperAdapter, as the cast below requires.
        RecyclerView.Adapter adapter = liked
                ? new LikedPlaylistSongRecyclerAdapter(songs, this, this)
                : new PlaylistSongRecyclerAdapter(songs, playlist.getId(), this, this);
        RecyclerView songList = findViewById(R.id.song_list);
        songList.setLayoutManager(new LinearLayoutManager(this));
        songList.setAdapter(adapter);
        // The callback passes row moves and swipe dismissals to the same adapter the list shows.
        itemTouchHelper = new ItemTouchHelper(new ItemDragHelperCallback((IItemDragHelperAdapter) adapter));
        itemTouchHelper.attachToRecyclerView(songList);

        View more = findViewById(R.id.btMore);
        // The liked list has no options button; a stored playlist opens its options with its
        // Playlist object.
        if (liked)
            more.setVisibility(View.GONE);
        else
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OptionsHelper.openOptions_Playlist(playlist, true, PlaylistDetailActivity.this);
                }
            });

        slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    playerOpened = false;
                    if (playerFragment != null)
                        playerFragment.showPreview();
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    playerOpened = true;
                    if (playerFragment != null)
                        playerFragment.hidePreview();
                }
            }
        });

        // Called here and again in onResume, so the snackbar also reflects the selection right
        // after creation.
        initSnackbar();
        // After recreation the restored fragment is reused instead of a second one being added.
        if (savedInstanceState == null)
            new RenderPlayerTask().execute();
        else
            playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.slider_container);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The only way a drag begins, since long-press dragging is off in ItemDragHelperCallback.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Sets this screen's listener on the shared SongSelectRepo. Whichever screen calls this last
     * receives selection changes.
     */
    private void initSnackbar() {
        final CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        final SongSelectRepo ssr = SongSelectRepo.getInstance();

        ssr.setSongSelectionChangedListener(new SongSelectRepo.SongSelectionChangedListener() {
            // Placeholder, so dismiss() works even before any snackbar was shown.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, " ", Snackbar.LENGTH_INDEFINITE);

            @Override
            public void onSelectedSongsChanged(ArrayList<Song> selected) {
                if (selected.isEmpty()) {
                    snackbar.dismiss();
                } else {
                    // A new snackbar per change carries the count, for example "2 songs selected".
                    // Its action reads the selection at click time.
                    snackbar = Snackbar.make(coordinatorLayout, selected.size() + " songs selected", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPTIONS", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    OptionsHelper.openOptions_Selected_SongList_General(ssr.getSelected(), PlaylistDetailActivity.this);
                                }
                            });
                    CustomSnackback.standard(snackbar).show();
                }
            }
        });
        // Sends the current selection once, so a selection made on another screen shows here too.
        ssr.triggerSelectEvent();
    }

    /********************************************************************************************
     * MUSICPLAYLISTENER
     ********************************************************************************************/

    @Override
    public void onRepeatmodeChanged(RepeatMode rm) {
        if (playerFragment != null)
            playerFragment.setRepeatViews(rm);
    }

    @Override
    public void onShufflemodeChanged(boolean shuffle) {
        if (playerFragment != null)
            playerFragment.setShuffleViews(shuffle);
    }

    @Override
    public void coverChanged(CoverInfo nc) {
        // Unlike the main screen, a cover change here updates only the player, as there are no
        // tabs to tint.
        if (playerFragment != null)
            playerFragment.changeAlbumCover(nc);
    }

    @Override
    public void onServiceNotStarted() {
        if (playerFragment != null)
            playerFragment.disableControls();
    }

    @Override
    public void onServiceConnected() {
        if (playerFragment != null) {
            playerFragment.setMusicService(AudioRepo.getInstance(this).getMusicSrv());
            playerFragment.enableControls();
        }
    }

    @Override
    public void onNewSongInteraction(ArrayList<Song> songs, int position) {
        if (playerFragment != null)
            playerFragment.setPlaying(songs, position);
    }

    @Override
    public void onErrorPlaying(Song s) {
        // Toast only while visible between onResume and onStop; a null song shows no artwork.
        if (running) {
            if (s == null)
                GlobalFunctions.showToastWithBitmap(null, "This song could not be played.", this);
            else
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(s.getAlbumId()), "This song could not be played.", this);
        }
    }

    @Override
    public void onPlaybackStateChanges(PlaybackState ps) {
        if (playerFragment != null)
            playerFragment.setPlaybackState(ps);
    }

    @Override
    public void onLikeOnCurrentSongChanged() {
        if (playerFragment != null)
            playerFragment.setupLikeButton(getApplicationContext());
    }

    @Override
    public void onPlaylistQueueUpdated(ArrayList<Song> songs, int position) {
        if (playerFragment != null)
            playerFragment.setList(songs, position);
    }

    /********************************************************************************************
     * LIFECYCLE
     ********************************************************************************************/

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop, not on pause, so error toasts still show while the screen is partly
        // covered.
        running = false;
    }

    @Override
    protected void onResume() {
        running = true;
        aRepo = AudioRepo.getInstance(this);
        // Bound on every resume and unbound in onPause.
        aRepo.bindService(this);
        if (playerFragment != null) {
            if (playerOpened)
                playerFragment.hidePreview();
            playerFragment.showPreviewInfos();
            playerFragment.toggleSeekbarSync(true);
        }
        ViewInfoRepo.getInstance().updateMainActivity(this);
        DrawerInfoRepo.reloadDrawerInfo(this);
        initSnackbar();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerFragment != null) {
            playerFragment.hidePreviewInfos();
            playerFragment.toggleSeekbarSync(false);
        }
        // Unbinds through a freshly fetched repo, pairing with the bind in onResume.
        AudioRepo.getInstance(this).unbindService(this);
    }

    @Override
    public void onBackPressed() {
        // Null when onCreate closed the screen before the panel was looked up.
        if (slidingUpPanelLayout != null) {
            SlidingUpPanelLayout.PanelState ps = slidingUpPanelLayout.getPanelState();
            // An open or moving player panel is collapsed first.
            if (ps == SlidingUpPanelLayout.PanelState.EXPANDED || ps == SlidingUpPanelLayout.PanelState.DRAGGING) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Builds the player fragment and puts it into the panel, as in AlbumDetailActivity.
     */
    public class RenderPlayerTask extends AsyncTask<Void, Integer, PlayerFragment> {

        @Override
        protected PlayerFragment doInBackground(Void... params) {
            // Creating the fragment runs off the main thread; adding it happens in onPostExecute.
            return PlayerFragment.createInstance(AudioRepo.getInstance(PlaylistDetailActivity.this));
        }

        @Override
        protected void onPostExecute(PlayerFragment pf) {
            // Removes an earlier fragment so the container holds only one player; transactions are
            // skipped while finishing.
            if (playerFragment != null && !isFinishing())
                getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
            // Hands over an already connected service; otherwise onServiceConnected does it later.
            if (aRepo.getMusicSrv() != null)
                pf.setMusicService(aRepo.getMusicSrv());
            // commitAllowingStateLoss lets the add go through even if state was saved while the
            // task ran.
            if (!isFinishing())
                getSupportFragmentManager().beginTransaction().add(R.id.slider_container, pf).commitAllowingStateLoss();
            playerFragment = pf;
            // Keeps the full player showing when the panel was already open.
            if (playerOpened)
                pf.hidePreview();
        }
    }
}
