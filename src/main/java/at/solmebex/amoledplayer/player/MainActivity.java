/*
 * Builds the main library screen once storage read permission is held. A background reload fills
 * the shared song, album, artist and playlist lists, then the fragments and the five tabs are
 * created and the saved starting tab is selected. Typing in the search field and switching tabs
 * both lead to filterTab. The player fragment is built on an AsyncTask and added to the sliding
 * panel, and playerOpened keeps its preview in step with the panel. As a MusicPlayListener the
 * activity passes playback events on to the player fragment, checking it for null first, because
 * events can arrive before RenderPlayerTask has finished.
 */
package at.solmebex.amoledplayer.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.artist.ArtistRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.pager.CustomTabPagerAdapter;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.enums.SongFilter;
import at.solmebex.amoledplayer.player.fragment.ArtistListFragment;
import at.solmebex.amoledplayer.player.fragment.PlayerFragment;
import at.solmebex.amoledplayer.player.helper.Audio.ArtistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.helper.PermissionHelper;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.helper.StartupSetup;
import at.solmebex.amoledplayer.player.interfaces.MusicPlayListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.DrawerInfoRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;
import at.solmebex.amoledplayer.player.tasks.ReloadTasks;
import at.solmebex.amoledplayer.player.view.CustomSnackback;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

/**
 * Start screen: loads the library, shows it in five tabs (Home, Songs, Albums, Artists,
 * Playlists) with a search field and a sort menu, and hosts the sliding player panel.
 */
public class MainActivity extends AppCompatActivity implements MusicPlayListener {

    /**
     * How many MainActivity instances exist; DatabaseFunctions reloads Home only while > 0.
     */
    public static int runningCount = 0;

    /**
     * Fetched again in onResume before binding; onPause unbinds through this same reference.
     */
    private AudioRepo aRepo;
    /**
     * Null on a fresh start until RenderPlayerTask finishes, or restored from the fragment manager
     * after recreation, so every listener callback checks it.
     */
    private PlayerFragment playerFragment;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Null until initTabs runs after the library reload; coverChanged checks it before tinting.
     */
    private CustomTabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private EditText etSearch;

    /**
     * True from onResume until onStop; onErrorPlaying shows its toast only while this is set.
     */
    public boolean running = false;
    /**
     * Mirrors whether the panel was last expanded. It is read when the player fragment is added or
     * the screen resumes, so the small preview stays hidden while the full player shows.
     */
    private boolean playerOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decremented in onDestroy, so the count covers instances created and not yet destroyed.
        runningCount++;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Taken before anything else runs, because the reload listener and RenderPlayerTask both
        // read aRepo.
        aRepo = AudioRepo.getInstance(this);

        viewPager = findViewById(R.id.viewpager);
        etSearch = findViewById(R.id.etSearch);
        // Each edit refilters whichever page is showing; before the tabs exist the fragments may
        // be missing, and filterTab checks each one for null.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterTab(viewPager.getCurrentItem());
            }
        });

        slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only COLLAPSED and EXPANDED change the flag; intermediate states such as
                // DRAGGING leave it as it was.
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
        // The notification opens this screen with the extra "true" = "OPEN_PLAYER".
        if ("OPEN_PLAYER".equals(getIntent().getStringExtra("true"))) {
            // Set before the player fragment exists, so RenderPlayerTask hides the preview when it
            // adds the fragment.
            playerOpened = true;
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }

        // After recreation the fragment manager has already restored the fragment added earlier,
        // so it is looked up by its container instead of being built and added a second time.
        if (savedInstanceState == null)
            new RenderPlayerTask().execute();
        else
            playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.slider_container);

        // The library is read from external storage, so it loads here only with the permission
        // granted; otherwise loading waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            loadLibrary();
        else
            PermissionHelper.requestPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request with its first result granted loads the library; a denial or an
        // empty grantResults (a cancelled request) leaves the tabs unbuilt.
        if (requestCode == PermissionHelper.PERMISSION_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadLibrary();
    }

    /**
     * Loads songs, albums, artists, playlists, history and likes, then builds the fragments and
     * the tabs.
     */
    private void loadLibrary() {
        // The order inside onReloadFinished matters: StartupSetup.loadFragments, then the artist
        // fragment over the freshly loaded artist list, and only then initTabs, which reads all
        // five fragments from ViewInfoRepo.
        new ReloadTasks(new ReloadTasks.ReloadFinishedListener() {
            @Override
            public void onReloadFinished() {
                // With no saved queue the service started on the song list before it was loaded:
                // it now gets the loaded list from its first song, when the library holds songs.
                if (aRepo.getMusicSrv() != null && aRepo.getMusicSrv().getPlaylist().isEmpty()
                        && !SongUtils.getSongList().isEmpty())
                    aRepo.setListService(new ArrayList<>(SongUtils.getSongList()), 0, false, true);
                StartupSetup.loadFragments(MainActivity.this);
                ViewInfoRepo.getInstance().setArtistListFragment(ArtistListFragment.newInstance(
                        new ArtistRecyclerAdapter(ArtistUtils.getArtistList(), MainActivity.this)));
                initTabs();
            }
        }).reloadAll(this);
    }

    /**
     * Adds the fragments in a fixed order, Home 0, Songs 1, Albums 2, Artists 3, Playlists 4.
     * filterTab's positions and the names array below depend on this order; position 3, for
     * example, is both the Artists fragment and the name "Artists".
     */
    private void initTabs() {
        ViewInfoRepo vi = ViewInfoRepo.getInstance();
        TabLayout tabLayout = findViewById(R.id.tabs);
        pagerAdapter = new CustomTabPagerAdapter(this, getSupportFragmentManager(), tabLayout);
        pagerAdapter.addFragment(vi.getHomeFragment(), ContextCompat.getDrawable(this, R.drawable.ic_tab_home));
        pagerAdapter.addFragment(vi.getSongListFragment(), ContextCompat.getDrawable(this, R.drawable.ic_tab_songs));
        pagerAdapter.addFragment(vi.getAlbumListFragment(), ContextCompat.getDrawable(this, R.drawable.ic_tab_albums));
        pagerAdapter.addFragment(vi.getArtistListFragment(), ContextCompat.getDrawable(this, R.drawable.ic_tab_artists));
        pagerAdapter.addFragment(vi.getPlaylistListFragment(), ContextCompat.getDrawable(this, R.drawable.ic_tab_playlists));
        // All five fragments stay attached: their reloads build adapters with getActivity().
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Must run before the loop below, which reads each tab's custom view.
        pagerAdapter.setTabTitlesToIcons();
        // The tabs show only icons; each gets its name as content description.
        String[] names = {"Home", "Songs", "Albums", "Artists", "Playlists"};
        for (int i = 0; i < names.length; i++)
            tabLayout.getTabAt(i).getCustomView().setContentDescription(names[i]);
        // Switching tabs reapplies the current search text to the newly selected page. A query
        // typed on Songs therefore also filters Albums after switching.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pagerAdapter.setTabColorAccent(tab);
                filterTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.setTabColorStandard(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Runs after the listener is added, so a page change made here reaches it.
        viewPager.setCurrentItem(SharedPreferencesHelper.get_startingTab(this));
    }

    /**
     * Filters the list of the given tab by the search text; an empty text shows all again.
     */
    private void filterTab(int tab) {
        // Only positions 1 to 3 are filtered. On Home (0) or Playlists (4), typing changes nothing
        // until the user switches to a filtered tab.
        String filter = etSearch.getText().toString();
        ViewInfoRepo vi = ViewInfoRepo.getInstance();
        if (tab == 1 && vi.getSongListFragment() != null)
            vi.getSongListFragment().filterListByTrackname(filter);
        else if (tab == 2 && vi.getAlbumListFragment() != null)
            vi.getAlbumListFragment().filterListByAlbumname(filter);
        else if (tab == 3 && vi.getArtistListFragment() != null)
            vi.getArtistListFragment().filterListByArtistname(filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The four sort items reorder the song list through ViewInfoRepo, and liked_songs opens
        // the liked list. Each handled item returns true; unknown ids go to the superclass.
        int id = item.getItemId();
        if (id == R.id.sort_name)
            ViewInfoRepo.getInstance().reorderSonglist(this, SongFilter.NAME);
        else if (id == R.id.sort_date_added)
            ViewInfoRepo.getInstance().reorderSonglist(this, SongFilter.DATE_ADDED);
        else if (id == R.id.sort_album)
            ViewInfoRepo.getInstance().reorderSonglist(this, SongFilter.ALBUM);
        else if (id == R.id.sort_artist)
            ViewInfoRepo.getInstance().reorderSonglist(this, SongFilter.ARTIST);
        else if (id == R.id.liked_songs) {
            Intent intent = new Intent(this, PlaylistDetailActivity.class);
            // LIKED_SONGS in EXTRA_PLAYLIST makes the detail screen show the liked songs instead
            // of parsing a playlist id.
            intent.putExtra(PlaylistDetailActivity.EXTRA_PLAYLIST, PlaylistDetailActivity.LIKED_SONGS);
            startActivity(intent);
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Installs this screen's listener on the shared SongSelectRepo. It is called on every resume,
     * so the screen in front is the one that set its listener last.
     */
    private void initSnackbar() {
        final CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        final SongSelectRepo ssr = SongSelectRepo.getInstance();

        ssr.setSongSelectionChangedListener(new SongSelectRepo.SongSelectionChangedListener() {
            // Placeholder, so dismiss() on an empty selection has a snackbar to act on even before
            // one was shown.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, " ", Snackbar.LENGTH_INDEFINITE);

            @Override
            public void onSelectedSongsChanged(ArrayList<Song> selected) {
                if (selected.isEmpty()) {
                    snackbar.dismiss();
                } else {
                    // Each change builds a new snackbar with the count; three selected songs give
                    // "3 songs selected". The action reads ssr.getSelected() at click time, not
                    // the list passed in here.
                    snackbar = Snackbar.make(coordinatorLayout, selected.size() + " songs selected", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPTIONS", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    OptionsHelper.openOptions_Selected_SongList_General(ssr.getSelected(), MainActivity.this);
                                }
                            });
                    CustomSnackback.standard(snackbar).show();
                }
            }
        });
        // Fires once with the current selection, so the snackbar matches a selection made on
        // another screen.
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
        // The tabs exist only after initTabs; the cover's dominant colour then tints the tab UI.
        if (pagerAdapter != null)
            pagerAdapter.changeUiColor(nc.dominantColor);
    }

    @Override
    public void onServiceNotStarted() {
        if (playerFragment != null)
            playerFragment.disableControls();
    }

    @Override
    public void onServiceConnected() {
        if (playerFragment != null) {
            // The service is read from the repo at connect time, since the fragment may have been
            // created before it was bound.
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
        // The toast appears only while the screen is visible. A null song gets no artwork, while a
        // known song shows its album art.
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
    public void onDestroy() {
        super.onDestroy();
        // Balances the increment in onCreate.
        runningCount--;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop rather than on pause, so error toasts still show while the screen is
        // partly covered.
        running = false;
    }

    @Override
    protected void onResume() {
        // Set before binding, since binding may deliver callbacks such as onErrorPlaying straight
        // away.
        running = true;
        aRepo = AudioRepo.getInstance(this);
        aRepo.bindService(this);
        if (playerFragment != null) {
            // Restores the hidden preview when the panel was open before the screen went away.
            if (playerOpened)
                playerFragment.hidePreview();
            playerFragment.showPreviewInfos();
            playerFragment.toggleSeekbarSync(true);
        }
        ViewInfoRepo.getInstance().updateMainActivity(this);
        DrawerInfoRepo.reloadDrawerInfo(this);
        // Retakes the shared selection listener from any screen that set it while this one was in
        // the background.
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
        // Pairs with bindService in onResume, so the binding lasts only while the screen is in the
        // foreground.
        aRepo.unbindService(this);
    }

    @Override
    public void onBackPressed() {
        // Back collapses the panel first; only a collapsed panel lets the activity finish.
        SlidingUpPanelLayout.PanelState ps = slidingUpPanelLayout.getPanelState();
        // An open or moving player panel is collapsed first.
        if (ps == SlidingUpPanelLayout.PanelState.EXPANDED || ps == SlidingUpPanelLayout.PanelState.DRAGGING) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the player fragment and puts it into the panel, as in AlbumDetailActivity.
     */
    public class RenderPlayerTask extends AsyncTask<Void, Integer, PlayerFragment> {

        @Override
        protected PlayerFragment doInBackground(Void... params) {
            // Creating the fragment runs off the main thread; adding it waits for onPostExecute.
            return PlayerFragment.createInstance(AudioRepo.getInstance(MainActivity.this));
        }

        @Override
        protected void onPostExecute(PlayerFragment pf) {
            // Removes a fragment left from an earlier run, so the container never holds two
            // players; no transactions are made once the activity is finishing.
            if (playerFragment != null && !isFinishing())
                getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
            // If the service is already connected it is handed over now; otherwise
            // onServiceConnected does it later.
            if (aRepo.getMusicSrv() != null)
                pf.setMusicService(aRepo.getMusicSrv());
            // The task may finish after the state was saved; commitAllowingStateLoss avoids the
            // exception a plain commit would throw then.
            if (!isFinishing())
                getSupportFragmentManager().beginTransaction().add(R.id.slider_container, pf).commitAllowingStateLoss();
            // Assigned even when finishing, so later callbacks reach this instance.
            playerFragment = pf;
            // Applies a panel that was opened, by the user or by the notification extra, before
            // the fragment existed.
            if (playerOpened)
                pf.hidePreview();
        }
    }
}
