/*
 * Checks the song and album rules of the player's helpers under Robolectric, with a media store
 * filled from stubs/library.tsv before each test. The setup rebuilds the song and album lists that
 * SongUtils and AlbumUtils keep for the app, so the history and latest-album checks see the
 * library's own songs. The featuring and ordering checks build their songs by hand through song()
 * and read results back with titles(), so their outcomes rest only on the strings and numbers
 * written here.
 */
package at.solmebex.amoledplayer;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import at.solmebex.amoledplayer.device.MediaStoreProvider;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the library lists rest on: feature splitting, song orders, recently played, latest albums. */
@RunWith(RobolectricTestRunner.class)
public class SongRulesTest {

    private Application app;

    @Before
    public void loadLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaStore content URIs use the "media" authority, so queries on those URIs reach
        // MediaStoreProvider, filled from the file.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").load(new File("stubs/library.tsv"));
        // The grant comes before the reloads, so they run with read access to the store already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The helpers are called statically, so their lists are rebuilt before every test and one
        // test's library state does not carry into the next.
        AlbumUtils.reloadAlbumList(app);
        SongUtils.reloadSongList(app);
    }

    private static Song song(long id, String title, String artist, String album, int track, long added) {
        Song s = new Song();
        s.setId(id);
        s.setTitle(title);
        s.setArtist(artist);
        s.setAlbum(album);
        s.setAlbumTrackNumber(track);
        s.setDateAdded(new Date(added));
        return s;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) {
            t.add(s.getTitle());
        }
        return t;
    }

    @Test
    public void featuringMovesNamesFromTitleAndArtistIntoFeatures() {
        // The "&" between guests becomes ", " in the feature string, and the title loses the whole
        // bracketed part.
        Song s = SongUtils.setFeaturing(song(1, "Last Ferry (feat. Mira Sol & Theo Gray)", "Nova Lane", "A", 1, 0));
        assertEquals("Last Ferry", s.getTitle());
        assertEquals("Mira Sol, Theo Gray", s.getFeatureString());
        s = SongUtils.setFeaturing(song(2, "Night Drive", "Nova Lane feat. Theo Gray, Mira Sol", "A", 1, 0));
        assertEquals("Night Drive", s.getTitle());
        // trim() allows for a space left where " feat. ..." was cut off the artist.
        assertEquals("Nova Lane", s.getArtist().trim());
        assertEquals("Theo Gray, Mira Sol", s.getFeatureString());
        s = SongUtils.setFeaturing(song(3, "Afterglow", "Mira Sol", "A", 1, 0));
        assertEquals("Afterglow", s.getTitle());
        // With no featuring mark the feature string stays null, not empty.
        assertNull(s.getFeatureString());
    }

    /** "ft" inside a word ("Afterglow", "Left") is not a featuring mark. */
    @Test
    public void featuringIgnoresFtInsideWords() {
        Song s = SongUtils.setFeaturing(song(1, "Afterglow (feat. Theo Gray)", "Mira Sol", "A", 1, 0));
        assertEquals("Afterglow", s.getTitle());
        assertEquals("Theo Gray", s.getFeatureString());
    }

    /** "featuring" leaves no space behind, and a title's leading word "Ft." is no featuring mark. */
    @Test
    public void featuringWordAndLeadingFt() {
        Song s = SongUtils.setFeaturing(song(1, "Harbour Lights featuring Theo Gray", "Nova Lane featuring Mira Sol", "A", 1, 0));
        assertEquals("Harbour Lights", s.getTitle());
        assertEquals("Nova Lane", s.getArtist());
        // Guests from the title come before guests from the artist: Theo Gray from the title, then
        // Mira Sol from the artist.
        assertEquals("Theo Gray, Mira Sol", s.getFeatureString());
        s = SongUtils.setFeaturing(song(2, "Ft. Worth feat. Theo Gray", "Mira Sol", "A", 1, 0));
        assertEquals("Ft. Worth", s.getTitle());
        assertEquals("Theo Gray", s.getFeatureString());
    }

    @Test
    public void orderingsSortInPlace() {
        // The expected orders show that names compare case-sensitively: artists Bob, Zed, amy give
        // c, b, A, because uppercase letters sort before lowercase, and albums Beta, Gamma, alpha
        // give A, c, b. Dates 3000, 2000, 1000 give A, b, c, newest first.
        ArrayList<Song> l = new ArrayList<>(Arrays.asList(song(1, "b", "Zed", "alpha", 3, 2000),
                song(2, "A", "amy", "Beta", 1, 3000), song(3, "c", "Bob", "Gamma", 2, 1000)));
        // Every call gets the same list l, and no two songs share a key, so each expected order
        // holds whatever order the previous call left behind.
        assertEquals(Arrays.asList("A", "b", "c"), titles(SongUtils.orderSongsBySongname(l)));
        assertEquals(Arrays.asList("A", "b", "c"), titles(SongUtils.orderSongsByDateAdded(l)));
        assertEquals(Arrays.asList("c", "b", "A"), titles(SongUtils.orderSongsByArtistname(l)));
        assertEquals(Arrays.asList("A", "c", "b"), titles(SongUtils.orderSongsByAlbumname(l)));
        // After the title sort, tracks 1, 2 and 3 belong to A, c and b.
        assertEquals(Arrays.asList("A", "c", "b"), titles(SongUtils.orderByTrackNum(SongUtils.orderSongsBySongname(l))));
    }

    @Test
    public void latestPlayedIsNewestFirstSkippingUnknownIds() {
        DatabaseFunctions.loadSongHistory(app);
        // Saved in the order 1, 5, 99, 4. The assertions expect newest first with 99 dropped, so
        // ids 4, 5 and 1 must be the three titles below in stubs/library.tsv.
        for (long id : new long[]{1, 5, 99, 4}) {
            DatabaseFunctions.saveToSongHistory(app, song(id, "x", "x", "x", 0, 0));
        }
        assertEquals(Arrays.asList("Paper Planes", "Echo Valley"), titles(SongUtils.getLatestPlayedSongs(2, app)));
        assertEquals(Arrays.asList("Paper Planes", "Echo Valley", "Night Drive"), titles(SongUtils.getLatestPlayedSongs(10, app)));
    }

    @Test
    public void latestAddedAlbumsAreDistinctNewestFirst() {
        List<String> names = new ArrayList<>();
        for (Album a : AlbumUtils.getLatestAddedAlbums(2)) {
            names.add(a.getAlbumName());
        }
        assertEquals(Arrays.asList("Golden Static", "Small Rooms"), names);
        // Asking for ten gives three, so the result is capped at the albums the library holds
        // rather than padded.
        assertEquals(3, AlbumUtils.getLatestAddedAlbums(10).size());
    }
}
