/*
 * Drives the Songs tab on a fresh start from the library file: sort order and its persistence
 * across a restart, the search field on the Songs, Albums and Artists tabs, selecting songs by
 * long press, and each song's options menu. Queue checks read the service's playlist titles
 * through queue(), and toast checks read Robolectric's latest toast. Each test starts its own
 * Device.
 */
package at.solmebex.amoledplayer;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.SongDetailActivity;
import at.solmebex.amoledplayer.player.adapter.artist.ArtistRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Artist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.ArtistUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Songs tab: sort, search (and the Albums and Artists searches), selection, a song's options and details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibrarySongsTest {

    /**
     * The library all tests here start from.
     */
    private static final File LIBRARY = new File("stubs/library.tsv");

    /**
     * Starts the app and opens the Songs tab, the starting point of every test here.
     */
    private static Device songs() throws Exception {
        Device d = new Device().start(LIBRARY);
        d.tap("Songs");
        return d;
    }

    /**
     * Compares each adjacent pair of texts by position, so the whole chain must appear in the
     * given order.
     */
    private static void assertBefore(List<String> s, String... texts) {
        for (int i = 1; i < texts.length; i++) {
            assertTrue(s.toString(), s.contains(texts[i]) && s.indexOf(texts[i - 1]) < s.indexOf(texts[i]));
        }
    }

    /** The titles of the service's queue. */
    private static List<String> queue(Device d) {
        List<String> titles = new ArrayList<>();
        // Titles come in queue order, so list positions match queue positions.
        for (Song song : d.service().getPlaylist()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void sortByDateAddedReordersSongsAndSurvivesRestart() throws Exception {
        Device d = songs();
        // The default order is by title.
        assertBefore(d.screen(), "Afterglow", "Echo Valley", "Night Drive", "Satellite Heart");
        d.tap("More options");
        d.tap("Sort by date added");
        // After sorting by date added the order becomes Afterglow, Satellite Heart, Echo Valley,
        // Paper Planes, Harbour Lights, Night Drive.
        assertBefore(d.screen(), "Afterglow", "Satellite Heart", "Echo Valley", "Paper Planes", "Harbour Lights", "Night Drive");
        d.back();
        // After leaving with back, a fresh start on the Songs tab must show the date-added order
        // again.
        d = songs();
        assertBefore(d.screen(), "Afterglow", "Satellite Heart", "Echo Valley", "Paper Planes", "Harbour Lights", "Night Drive");
    }

    @Test
    public void searchFiltersSongsAlbumsAndArtists() throws Exception {
        Device d = songs();
        d.type("@etSearch", "night");
        assertTrue(d.screen().contains("Night Drive"));
        assertFalse(d.screen().contains("Echo Valley"));
        d.type("@etSearch", "echo"); // as many matches as before
        assertTrue(d.screen().contains("Echo Valley"));
        assertFalse(d.screen().contains("Night Drive"));
        // Clearing the field brings back every song.
        d.type("@etSearch", "");
        assertTrue(d.screen().containsAll(Arrays.asList("Echo Valley", "Night Drive")));

        d.tap("Albums");
        d.type("@etSearch", "quiet"); // an artist's name finds the album
        assertTrue(d.screen().contains("Small Rooms"));
        assertFalse(d.screen().contains("Neon Coast"));
        d.type("@etSearch", "golden");
        assertTrue(d.screen().contains("Golden Static"));
        assertFalse(d.screen().contains("Small Rooms"));

        d.tap("Artists"); // the text in the field filters the tab now shown
        d.type("@etSearch", "nova");
        assertTrue(d.screen().contains("Nova Lane"));
        assertFalse(d.screen().contains("Mira Sol"));

        ArrayList<Artist> artists = new ArrayList<>(ArtistUtils.getArtistList());
        artists.add(null); // bound as a hidden row
        ArtistRecyclerAdapter adapter = new ArtistRecyclerAdapter(artists, d.activity());
        // The null entry must not break filtering; after filtering and then clearing, the adapter
        // reports every row again, null included.
        adapter.filterArtistsByName("nova");
        adapter.filterArtistsByName("");
        assertEquals(artists.size(), adapter.getItemCount());
    }

    @Test
    public void longPressTwoSongsSelectsThemAndOffersOptions() throws Exception {
        Device d = songs();
        // Holding two songs one after the other selects both.
        d.hold("Night Drive");
        d.hold("Echo Valley");
        assertTrue(d.screen().contains("2 songs selected"));
        d.tap("OPTIONS");
        List<String> dialog = d.screen();
        // Only the first six entries of the selection dialog are compared.
        assertEquals(Arrays.asList("Play", "Set as next Title", "New Playlist from Selection", "Add to Playlist",
                "Add to Queue", "Clear"), dialog.subList(0, 6));
        d.tap("Set as next Title"); // after the first song, in the order selected
        // The queue starts with the library's first song, Afterglow; the two selected songs follow
        // it, and the library's own Echo Valley comes after them, so Echo Valley appears twice.
        assertEquals(Arrays.asList("Afterglow", "Night Drive", "Echo Valley", "Echo Valley"), queue(d).subList(0, 4));
        d.tap("OPTIONS");
        d.tap("Clear");
        assertFalse(d.screen().toString(), d.screen().contains("2 songs selected"));
    }

    @Test
    public void songOptionsActOnThatSongAndOpenItsDetails() throws Exception {
        Device d = songs();
        d.tap("@btOptions Paper Planes"); // a first start: the queue is the library from its first song
        d.tap("Set as next Title");
        // Paper Planes is inserted right after Afterglow while its own place in the title-ordered
        // library stays, giving eight entries from seven songs.
        assertEquals(Arrays.asList("Afterglow", "Paper Planes", "Echo Valley", "Harbour Lights",
                "Last Ferry (feat. Mira Sol & Theo Gray)", "Night Drive", "Paper Planes", "Satellite Heart"), queue(d));
        d.tap("@btOptions Night Drive");
        d.tap("Add to Queue");
        assertEquals("Added Night Drive to the queue", ShadowToast.getTextOfLatestToast());
        // Add to Queue appends: Night Drive lands at index 8, after the eight entries above.
        assertEquals("Night Drive", queue(d).get(8));
        d.tap("@btOptions Harbour Lights");
        d.tap("Play now");
        assertEquals("Playing: Harbour Lights", ShadowToast.getTextOfLatestToast());
        // Play now moves the service's position to Harbour Lights.
        assertEquals("Harbour Lights", d.service().getPlaylist().get(d.service().getPlaylistPosition()).getTitle());

        d.tap("@btOptions Echo Valley");
        d.tap("Details");
        assertTrue(d.activity() instanceof SongDetailActivity);
        // The details screen shows the song's title, artist, album, track number and duration as
        // labelled lines.
        assertTrue(d.screen().toString(), d.screen().containsAll(Arrays.asList("Echo Valley", "Artist: The Quiet Hours",
                "Album: Small Rooms", "Track: 2", "Duration: 04:00")));
    }

    @Test
    public void featureDetectionMovesFeaturedArtistsOutOfTheTitle() throws Exception {
        // The preference is written with commit before the app starts, so the song list is built
        // with feature detection on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_feature_detection", true).commit();
        List<String> s = songs().screen();
        // The featured part leaves the title: the row shows "Last Ferry" and the featured artists
        // joined as "Mira Sol, Theo Gray".
        assertTrue(s.toString(), s.contains("Last Ferry") && s.contains("Mira Sol, Theo Gray"));
        assertFalse(s.contains("Last Ferry (feat. Mira Sol & Theo Gray)"));
    }
}
