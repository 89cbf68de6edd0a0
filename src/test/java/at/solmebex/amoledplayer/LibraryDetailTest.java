/*
 * Opens album and artist screens from the library tabs and checks what they list, where their
 * menus lead, and that an album screen's player keeps playing after the screen is rotated. Track
 * order, artist rows and counts are read from screen(), and the current screen from the class of
 * d.activity().
 */
package at.solmebex.amoledplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.AlbumDetailActivity;
import at.solmebex.amoledplayer.player.ArtistDetailActivity;
import at.solmebex.amoledplayer.player.MainActivity;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The album and artist screens, opened from the lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryDetailTest {

    @Test
    public void albumScreenListsItsTracksInOrderWithMoreOptions() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Albums");
        ViewInfoRepo.getInstance().getAlbumListFragment().setAdapterActivity(null); // none to start from: a tap does nothing
        d.tap("Neon Coast");
        // With no activity set on the album list's adapter, the tap leaves the main screen in
        // front.
        assertTrue(d.activity() instanceof MainActivity);
        // With the activity restored, the same tap opens the album screen.
        ViewInfoRepo.getInstance().getAlbumListFragment().setAdapterActivity(d.activity());
        d.tap("Neon Coast");
        assertTrue(d.activity() instanceof AlbumDetailActivity);
        List<String> s = d.screen();
        // The first "1" is the first track number; each track then shows number, title and artist,
        // so eight texts cover tracks 1 and 2 and the title of track 3.
        int first = s.indexOf("1");
        assertEquals(s.toString(), Arrays.asList("1", "Night Drive", "Nova Lane", "2", "Harbour Lights", "Nova Lane",
                "3", "Last Ferry (feat. Mira Sol & Theo Gray)"), s.subList(first, first + 8));
        // Echo Valley belongs to another album and must not appear here.
        assertFalse(s.contains("Echo Valley"));
        d.tap("@btMore");
        // Only the first four entries of the more-options menu are compared; "Jump to Artist" then
        // opens the artist screen.
        assertEquals(Arrays.asList("Add Song to Playlist", "New Playlist from Queue", "Add to Playlist", "Jump to Artist"),
                d.screen().subList(0, 4));
        d.tap("Jump to Artist");
        assertTrue(d.activity() instanceof ArtistDetailActivity);
    }

    @Test
    public void rotatedAlbumScreenKeepsItsPlayer() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Albums");
        d.tap("Neon Coast");
        d.tap("Harbour Lights");
        // The rotation happens while Harbour Lights plays, so the full player opened afterwards
        // must still show that song.
        PlayerControlsTest.rotate(d);
        d.tap("@tvSongname");
        assertEquals("Harbour Lights", PlayerControlsTest.shown(d, "@tvSongnameFull"));
        d.tap("@btRepeat");
        // One tap on repeat sets the service's repeat field to Track.
        assertEquals(RepeatMode.Track, d.service().repeat);
        d.tap("@btNext");
        // Even with repeat set to Track, next moves to the album's following track, from Harbour
        // Lights (track 2) to Last Ferry (track 3).
        assertEquals("Last Ferry (feat. Mira Sol & Theo Gray)", PlayerControlsTest.shown(d, "@tvSongnameFull"));
    }

    @Test
    public void artistScreenShowsCountsAlbumsAndSongs() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Artists");
        d.tap("The Quiet Hours");
        assertTrue(d.activity() instanceof ArtistDetailActivity);
        List<String> s = d.screen();
        // The artist screen writes its counts as "1 Album" and "2 Songs", unlike the artist list's
        // "1 albums" form.
        assertTrue(s.toString(), s.containsAll(Arrays.asList("The Quiet Hours", "1 Album", "2 Songs", "Small Rooms",
                "Paper Planes", "Echo Valley")));
        assertTrue(s.toString(), s.indexOf("Paper Planes") < s.indexOf("Echo Valley"));
        // Night Drive belongs to another artist, so only this artist's songs are listed.
        assertFalse(s.contains("Night Drive"));
        d.tap("Small Rooms");
        assertTrue(d.activity() instanceof AlbumDetailActivity);
    }
}
