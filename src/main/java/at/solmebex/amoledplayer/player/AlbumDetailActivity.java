/*
 * Shows one album's detail screen. It parses the album id from the launching intent, looks the
 * album up, fills the header text and cover, and hosts a player fragment inside a sliding-up
 * panel. Three AsyncTasks do the slow work: building the player fragment, decoding the cover with
 * its vibrant colour, and building the song adapter. Each hands its result back to fields on the
 * UI thread. As a MusicPlayListener it forwards playback, repeat, shuffle, cover and queue events
 * to the player fragment whenever one exists. The audio service is bound in onResume and unbound
 * in onPause.
 */
package at.solmebex.amoledplayer.player;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.album.AlbumSongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.BitmapColor;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.fragment.PlayerFragment;
import at.solmebex.amoledplayer.player.helper.Animator;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.interfaces.MusicPlayListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.DrawerInfoRepo;
import at.solmebex.amoledplayer.player.repository.PreloadRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;
import at.solmebex.amoledplayer.player.view.CustomSnackback;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class AlbumDetailActivity extends AppCompatActivity implements MusicPlayListener {
    /********************************************************************************************
     * CONSTANTS
     ********************************************************************************************/

    public static String EXTRA_ALBUM = "SELECTED_ALBUM";

    /********************************************************************************************
     * VARIABLE
     ********************************************************************************************/

    private Album album;

    /**
     * Audio repository used to bind and unbind the music service. It is fetched again in onResume,
     * and fetched lazily in onPause and RenderPlayerTask when still null.
     */
    private AudioRepo aRepo;
    /**
     * Supplies a bitmap handed over by the previous screen, so the cover can appear at once
     * instead of waiting for LoadAlbumCoverTask.
     */
    private PreloadRepo pRepo;

    /**
     * Null until RenderPlayerTask attaches a fragment or, after recreation, until onCreate finds
     * the restored one. Every listener callback checks it for null, so events that arrive earlier
     * are dropped.
     */
    private PlayerFragment playerFragment;

    /**
     * Overlay with the album and artist names over the cover. It is hidden or faded depending on
     * showAlbumInfo and the preload's extra info.
     */
    private View albumCoverInfo;
    private TextView artistName, albumName;
    private ImageView ivCover;

    private TextView tvDetailAlbumName;
    private TextView tvDetailArtistName;
    private LinearLayout coloredSeperator;

    private SlidingUpPanelLayout slidingUpPanelLayout;

    /**
     * True from onResume until onStop; error toasts are shown only while it is set.
     */
    public boolean running = false;

    /**
     * Stays -1 when parsing fails, and every cover-loading path is skipped in that case.
     */
    private int albumId = -1;
    private boolean showAlbumInfo = true;

    private RecyclerView songList;
    private AlbumSongRecyclerAdapter albumSongRecycleAdapter;

    /**
     * Mirrors whether the sliding panel last settled expanded, so a fragment attached or resumed
     * later can hide its preview bar to match.
     */
    private boolean playerOpened = false;

    /********************************************************************************************
     * INITIALIZE
     ********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);

        // A missing or non-numeric extra makes parseInt throw, and any exception from the lookup
        // also ends with album left null.
        String albumIdString = getIntent().getStringExtra(EXTRA_ALBUM);
        try {
            albumId = Integer.parseInt(albumIdString);
            album = AlbumUtils.getAlbumByAlbumId(albumId);
        } catch (Exception e) {
            album = null;
        }

        // Without an album the activity backs out at once and skips all view setup, so the view
        // fields stay null.
        if (album == null)
            onBackPressed();
        else {
            showAlbumInfo = SharedPreferencesHelper.getPref_show_album_info(this);

            GlobalFunctions.makeStatusbarTransparent(this);
            // Repos must exist before fillViews, which reads the preloaded bitmap from pRepo, and
            // views must be found before they are filled.
            getRepoInstances();

            initViews();
            fillViews();
            initSnackbar();
            initToolbar();

            // Only on a fresh start; after recreation the fragment manager restores the earlier
            // player fragment itself, and it is looked up here.
            if (savedInstanceState == null) {
                drawPlayer();
            } else {
                playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.slider_container);
            }


            // Shared-element window transitions exist only from Lollipop on; older devices skip
            // the overlay animation and the cover reload it triggers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getSharedElementEnterTransition()
                        .addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(Transition transition) {
                                // When the info overlay is turned off, it is hidden as soon as the
                                // shared element starts moving.
                                if (albumCoverInfo != null && !showAlbumInfo) {
                                    albumCoverInfo.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onTransitionEnd(Transition transition) {
                                // When turned on, the overlay fades out once the transition lands.
                                // The cover is then loaded again over the bitmap carried by the
                                // transition.
                                if (albumCoverInfo != null && showAlbumInfo) {
                                    Animator.disappearViewFade(albumCoverInfo);
                                }

                                if (albumId != -1)
                                    new LoadAlbumCoverTask().execute(albumId);
                            }

                            @Override
                            public void onTransitionCancel(Transition transition) {
                            }

                            @Override
                            public void onTransitionPause(Transition transition) {
                            }

                            @Override
                            public void onTransitionResume(Transition transition) {
                            }
                        });
            }
        }
    }

    private void initToolbar() {
        // Sizes the placeholder to the status bar height, so content starts below the transparent
        // status bar set in onCreate.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getStatusBarHeight(this));
        findViewById(R.id.statusBarPlaceHolder).setLayoutParams(parms);

        //findviewbyid parentlayout and set bottom padding to softbuttonheight
        findViewById(R.id.parentLayout).setPadding(0, 0, 0, GlobalFunctions.getSoftButtonsBarHeight(this));
    }

    /**
     * Chooses between two cover paths. A preloaded bitmap is shown immediately; otherwise the
     * cover loads in the background with the overlay hidden. Songs always load asynchronously.
     */
    private void fillViews() {
        Bitmap fromTransition = pRepo.getPreloadedSingleBitmap();
        if (fromTransition != null && albumCoverInfo != null) {
            // The overlay stays visible only when the preload asks for all details to be shown.
            if (!pRepo.getExtraInfo_showAllDetails()) {
                albumCoverInfo.setVisibility(View.GONE);
            }
            ivCover.setImageBitmap(fromTransition);
        } else if (albumId != -1 && albumCoverInfo != null) {
            new LoadAlbumCoverTask().execute(albumId);
            albumCoverInfo.setVisibility(View.GONE);
        }

        // album is non-null here because onCreate calls this only after its null check; the task
        // reads it off the UI thread.
        new LoadSongsTask().execute();

        artistName.setText(album.getArtistName());
        albumName.setText(album.getAlbumName());

        tvDetailArtistName.setText(album.getArtistName());
        tvDetailAlbumName.setText(album.getAlbumName());
    }

    private void initViews() {
        albumCoverInfo = findViewById(R.id.albumCoverInfoHolder);
        artistName = findViewById(R.id.tv_artistname);
        albumName = findViewById(R.id.tv_albumname);
        ivCover = findViewById(R.id.ivCover);

        tvDetailAlbumName = findViewById(R.id.tv_detailAlbumname);
        tvDetailArtistName = findViewById(R.id.tv_detailArtistname);
        coloredSeperator = findViewById(R.id.ll_coloredSeperator);

        // Returning true consumes every touch before the toolbar's own touch handling runs, so the
        // header does not react to touches.
        findViewById(R.id.collapsing_toolbar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        songList = findViewById(R.id.song_list);
        slidingUpPanelLayout = findViewById(R.id.sliding_layout);

        SlidingUpPanelLayout.PanelSlideListener slideListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only the settled COLLAPSED and EXPANDED states update playerOpened; intermediate
                // states such as DRAGGING leave it unchanged.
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
        };

        slidingUpPanelLayout.addPanelSlideListener(slideListener);
    }

    private void getRepoInstances() {
        // Loads the repo instances
        pRepo = PreloadRepo.getInstance();
        aRepo = AudioRepo.getInstance(this);
    }

    /**
     * The new fragment is built on a background task and only attached in
     * RenderPlayerTask.onPostExecute, so playerFragment stays null in between.
     */
    private void drawPlayer() {
        if (playerFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
            playerFragment = null;
        }
        new RenderPlayerTask().execute();
    }

    /**
     * Called from onCreate and again from onResume, so this screen's listener is installed on the
     * shared selection repo each time the screen returns to the foreground.
     */
    private void initSnackbar() {
        final CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        findViewById(R.id.song_list);
        final SongSelectRepo ssr = SongSelectRepo.getInstance();

        ssr.setSongSelectionChangedListener(new SongSelectRepo.SongSelectionChangedListener() {
            // Initial snackbar that gives dismiss() a target before the first non-empty selection.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, " ", Snackbar.LENGTH_INDEFINITE);

            @Override
            public void onSelectedSongsChanged(ArrayList<Song> selected) {
                if (selected.isEmpty()) {
                    snackbar.dismiss();
                } else {
                    // A new snackbar is built on each change so the count text stays current, for
                    // example "3 songs selected". The field keeps the latest one so that an empty
                    // selection can dismiss it.
                    snackbar = Snackbar.make(coordinatorLayout, selected.size() + " songs selected", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPTIONS", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The click reads the repo's selection at click time, not the
                                    // list passed when the snackbar was built.
                                    OptionsHelper.openOptions_Selected_SongList_General(ssr.getSelected(), getThisActivity());
                                }
                            });
                    CustomSnackback.standard(snackbar).show();
                }
            }
        });
        // Triggers a selection event right after registering, so the snackbar can reflect a
        // selection that already exists.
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
        if (playerFragment != null)
            playerFragment.changeAlbumCover(nc);
    }

    /**
     * Reattaching the adapter and notifying it makes every visible row rebind. Nothing happens
     * until LoadSongsTask has stored an adapter.
     */
    public void rerenderSongAdapter() {
        if (albumSongRecycleAdapter != null) {
            if (songList != null) {
                songList.setAdapter(albumSongRecycleAdapter);
            }
            albumSongRecycleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceNotStarted() {
        if (playerFragment != null)
            playerFragment.disableControls();
    }

    @Override
    public void onServiceConnected() {
        if (playerFragment != null) {
            // The service reference is taken from the repo at connection time; controls are
            // enabled only after the fragment holds it.
            playerFragment.setMusicService(AudioRepo.getInstance(this).getMusicSrv());
            playerFragment.enableControls();
        }
    }

    @Override
    public void onNewSongInteraction(ArrayList<Song> songs, int position) {
        if (playerFragment != null)
            playerFragment.setPlaying(songs, position);
        Song song = songs.get(position);
    }

    @Override
    public void onErrorPlaying(Song s) {
        // A null song still gets the toast, just without artwork.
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    @Override
    protected void onResume() {
        running = true;
        // Binding on each resume pairs with the unbind in onPause.
        aRepo = AudioRepo.getInstance(this);
        aRepo.bindService(this);
        if (playerFragment != null) {
            // An expanded panel keeps the preview bar hidden after returning to the screen.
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
        // Falls back to fetching the repo so the unbind call has an instance to work on.
        if (aRepo == null) {
            aRepo = AudioRepo.getInstance(this);
        }
        aRepo.unbindService(this);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or dragging player panel and consumes the press. Only a
        // collapsed panel lets the activity close. The null check covers the call from onCreate
        // before the views are found.
        if (slidingUpPanelLayout != null) {
            SlidingUpPanelLayout.PanelState ps = slidingUpPanelLayout.getPanelState();
            if (ps == SlidingUpPanelLayout.PanelState.EXPANDED || ps == SlidingUpPanelLayout.PanelState.DRAGGING) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return;
            }
        }

        // The name overlay fades back in as the activity closes.
        if (albumCoverInfo != null)
            Animator.appearViewFade(albumCoverInfo);

        super.onBackPressed();
    }

    public AlbumDetailActivity getThisActivity() {
        return this;
    }

    /********************************************************************************************
     * CUSTOM CLASSES
     ********************************************************************************************/

    public class RenderPlayerTask extends AsyncTask<Void, Integer, PlayerFragment> {

        /**
         * Creates the fragment off the UI thread; nothing touches the fragment manager here.
         */
        @Override
        protected PlayerFragment doInBackground(Void... params) {
            AlbumDetailActivity act = getThisActivity();
            AudioRepo aRepo = AudioRepo.getInstance(act);
            return PlayerFragment.createInstance(aRepo);
        }

        @Override
        protected void onPostExecute(PlayerFragment pf) {
            // Removes any fragment already held, so the container ends up with one player.
            if (playerFragment != null && !isFinishing())
                getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
            if (aRepo == null)
                aRepo = AudioRepo.getInstance(getThisActivity());
            // If the service is already connected, the fragment receives it now; otherwise
            // onServiceConnected supplies it later.
            if (aRepo.getMusicSrv() != null)
                pf.setMusicService(aRepo.getMusicSrv());
            // commitAllowingStateLoss lets the add proceed even after state was saved. A finishing
            // activity gets no add, though playerFragment is still set below.
            if (!isFinishing())
                getSupportFragmentManager().beginTransaction().add(R.id.slider_container, pf).commitAllowingStateLoss();
            playerFragment = pf;
            // Applies the panel state recorded before the fragment existed.
            if (playerOpened)
                pf.hidePreview();
        }
    }

    public class LoadAlbumCoverTask extends AsyncTask<Integer, Integer, BitmapColor> {

        @Override
        protected BitmapColor doInBackground(Integer... albumId) {
            BitmapColor bc = new BitmapColor();

            // Only the first id passed to execute is used.
            bc.id = albumId[0];
            bc.pictureUri = ImageUtil.getAlbumArtworkUri(bc.id);
            bc.picture = ImageUtil.getBitmapFromUri(getThisActivity(), bc.pictureUri);

            // Derives the colour that onPostExecute applies to the separator line.
            bc.loadVibrantColorFromPicture();

            return bc;
        }

        @Override
        protected void onPostExecute(BitmapColor cover) {
            // A null picture keeps the current cover, such as the transition bitmap, but the
            // separator colour is still applied.
            if (cover != null && ivCover != null) {
                if (cover.picture != null)
                    ivCover.setImageBitmap(cover.picture);
                if (coloredSeperator != null)
                    coloredSeperator.setBackgroundColor(cover.color);
            }
        }
    }

    public class LoadSongsTask extends AsyncTask<Void, Integer, AlbumSongRecyclerAdapter> {

        @Override
        protected AlbumSongRecyclerAdapter doInBackground(Void... params) {
            // Both the song query and the adapter construction run off the UI thread.
            return new AlbumSongRecyclerAdapter(album.loadAlbumSongs(), getThisActivity());
        }

        @Override
        protected void onPostExecute(AlbumSongRecyclerAdapter adapter) {
            // Stored before the songList check, so rerenderSongAdapter and the more button can
            // reach it.
            albumSongRecycleAdapter = adapter;
            if (songList != null) {
                songList.setAdapter(adapter);

                songList.setHasFixedSize(true);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getThisActivity());
                songList.setLayoutManager(mLayoutManager);

                View more = findViewById(R.id.btMore);
                if (more != null)
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens album-wide options for all loaded songs, starting at index 0.
                            OptionsHelper.openOptions_Album_General(albumSongRecycleAdapter.getSongs(), 0, getThisActivity());
                        }
                    });
            }
        }
    }
}
