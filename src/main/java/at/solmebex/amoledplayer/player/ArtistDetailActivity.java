/*
 * Shows one artist's detail screen. It takes an artist key from the intent and looks up the
 * artist. If found, it shows album and track counts, a horizontal row of the artist's albums and a
 * vertical list of their songs. The album row is derived from the songs: each distinct album id
 * among them is looked up once, in the order it is first seen. A missing key or an unknown artist
 * backs out of the screen, and selecting songs brings up a count snackbar through the shared
 * SongSelectRepo.
 */
package at.solmebex.amoledplayer.player;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.album.AlbumHomeRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.song.SongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Artist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.Audio.ArtistUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.view.CustomSnackback;

import java.util.ArrayList;

public class ArtistDetailActivity extends AppCompatActivity {
    /********************************************************************************************
     * CONSTANTS
     ********************************************************************************************/

    public static String EXTRA_ARTIST = "SELECTED_ARTIST";

    /********************************************************************************************
     * VARIABLE
     ********************************************************************************************/

    private Artist artist;
    /**
     * Raw key from the intent, resolved to an Artist in fillViews.
     */
    private String artistKey = "";

    /**
     * Song and album adapters built together in loadAdapters, after artist is set.
     */
    SongRecyclerAdapter sra;
    AlbumHomeRecyclerAdapter ara;

    /********************************************************************************************
     * INITIALIZE
     ********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);

        artistKey = getIntent().getStringExtra(EXTRA_ARTIST);

        // An absent or empty key closes the screen before any view is filled.
        if (artistKey == null || artistKey.equalsIgnoreCase(""))
            onBackPressed();
        else if (fillViews()){

            // The selection snackbar is wired only when fillViews found the artist.
            initSnackbar();
        }
    }

    /**
     * Must run after fillViews has set artist; it builds both adapters synchronously on the UI
     * thread.
     */
    private void loadAdapters() {
        ArrayList<Album> albumList = new ArrayList<>();
        ArrayList<Long> albumIdList = new ArrayList<>();
        ArrayList<Song> songList = new ArrayList<>();

        songList.addAll(SongUtils.getSongsByArtistId(artist.getArtistId()));

        for (Song s : songList) {
            // Keeps first-seen order without duplicates. For example, songs with album ids 7, 7,
            // 3, 7 give the list [7, 3].
            if (!albumIdList.contains(s.getAlbumId())) {
                albumIdList.add(s.getAlbumId());
            }
        }

        for (long id : albumIdList) {
            // One album lookup per distinct id, so the album row follows the order of the artist's
            // songs.
            albumList.add(AlbumUtils.getAlbumByAlbumId(id));
        }

        ara = new AlbumHomeRecyclerAdapter(albumList, this);
        sra = new SongRecyclerAdapter(songList, this);
    }

    private boolean fillViews() {
        artist = ArtistUtils.getArtistByArtistKey(artistKey);

        // An unknown key backs out and returns false, which keeps onCreate from wiring the
        // snackbar.
        if (artist == null){
            onBackPressed();
            return false;
        } else {
            initToolbar();
            // Uses the singular label for exactly one; zero and larger counts get the plural, e.g.
            // "0 Albums".
            if (artist.getAlbumCount() == 1){
                ((TextView)findViewById(R.id.tv_albumCount)).setText("1 Album");
            } else {
                ((TextView)findViewById(R.id.tv_albumCount)).setText(artist.getAlbumCount() + " Albums");
            }

            if (artist.getTrackCount() == 1){
                ((TextView)findViewById(R.id.tv_trackCount)).setText("1 Song");
            } else {
                ((TextView)findViewById(R.id.tv_trackCount)).setText(artist.getTrackCount() + " Songs");
            }

            ((TextView)findViewById(R.id.tv_featurepartCount)).setText("0 Featureparts");

            RecyclerView rvAlbumList = findViewById(R.id.rvAllAlbum);
            RecyclerView rvSongList = findViewById(R.id.rvAllSongs);

            // One span with horizontal orientation lays the albums out in a single scrolling row.
            GridLayoutManager gridLayout = new GridLayoutManager(this, 1);
            gridLayout.setOrientation(LinearLayoutManager.HORIZONTAL);

            rvAlbumList.setLayoutManager(gridLayout);
            rvAlbumList.setHasFixedSize(true);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            rvSongList.setLayoutManager(mLayoutManager);
            rvSongList.setHasFixedSize(true);

            // Adapters are attached only after both layout managers are set.
            loadAdapters();

            rvAlbumList.setAdapter(ara);
            rvSongList.setAdapter(sra);
            return true;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView)findViewById(R.id.toolbar_artist_name)).setText(artist.getArtistName());
        setSupportActionBar(toolbar);
    }

    private void initSnackbar() {
        final CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);
        final SongSelectRepo ssr = SongSelectRepo.getInstance();

        // A new snackbar per change keeps the count current, and the field holds the latest one so
        // an empty selection dismisses it.
        ssr.setSongSelectionChangedListener(new SongSelectRepo.SongSelectionChangedListener() {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, " ", Snackbar.LENGTH_INDEFINITE);

            @Override
            public void onSelectedSongsChanged(ArrayList<Song> selected) {
                if (selected.isEmpty()) {
                    snackbar.dismiss();
                } else {
                    snackbar = Snackbar.make(coordinatorLayout, selected.size() + " songs selected", Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPTIONS", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reads the repo's selection at click time rather than the
                                    // list captured when the snackbar was built.
                                    OptionsHelper.openOptions_Selected_SongList_General(ssr.getSelected(), getThisActivity());
                                }
                            });
                    CustomSnackback.standard(snackbar).show();
                }
            }
        });
        // Triggers a selection event right after registering, so an existing selection can show at
        // once.
        ssr.triggerSelectEvent();
    }

    public Activity getThisActivity(){
        return this;
    }
}
