/*
 * Looks up a song by the long id in EXTRA_SONG and fills seven labels: title, artist, album,
 * track, formatted duration, date added and path. An id with no matching song closes the screen.
 */
package at.solmebex.amoledplayer.player;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.MusicInfo;

import java.text.DateFormat;

/**
 * Shows the details of the song whose id (a long) comes in EXTRA_SONG.
 */
public class SongDetailActivity extends AppCompatActivity {

    /**
     * Callers must put a long under this key; getLongExtra returns the default -1 for a missing or
     * non-long value.
     */
    public static String EXTRA_SONG = "SELECTED_SONG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_detail);

        // A missing extra arrives as -1 and goes to the lookup like any other id.
        Song song = SongUtils.getSongById(getIntent().getLongExtra(EXTRA_SONG, -1));
        // An unknown id closes the screen.
        if (song == null) {
            // Returns right away, so no label is filled from a null song.
            onBackPressed();
            return;
        }
        ((TextView) findViewById(R.id.tvDetailTitle)).setText(song.getTitle());
        ((TextView) findViewById(R.id.tvDetailArtist)).setText("Artist: " + song.getArtist());
        ((TextView) findViewById(R.id.tvDetailAlbum)).setText("Album: " + song.getAlbum());
        ((TextView) findViewById(R.id.tvDetailTrack)).setText("Track: " + song.getTrackNumDisplay());
        ((TextView) findViewById(R.id.tvDetailDuration)).setText("Duration: " + MusicInfo.showTimeFromMillis(song.getDuration()));
        ((TextView) findViewById(R.id.tvDetailDateAdded)).setText("Added: " + DateFormat.getDateTimeInstance().format(song.getDateAdded()));
        ((TextView) findViewById(R.id.tvDetailPath)).setText("Path: " + song.getPath());
    }
}
