/*
 * Runs a first start of the whole app on a Device started from a library file, then reads the
 * visible texts with screen() and moves between tabs with tap(). One test uses a library with
 * songs and checks the permission request, the home row and each tab's lists; the other uses a
 * file with no songs and checks that the tabs and the player panel still show.
 */
package at.solmebex.amoledplayer;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartTest {

    /** First start: the storage permission is asked, then each tab lists the library. */
    @Test
    public void firstStartAsksPermissionThenShowsLibraryTabs() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        // The activity's shadow records the last permission request; its list must include
        // READ_EXTERNAL_STORAGE.
        assertTrue(Arrays.asList(shadowOf(d.activity()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        List<String> s = d.screen();
        // The home tab shows the tab names and the "Latest albums" row, which includes Neon Coast.
        assertTrue(s.toString(), s.containsAll(Arrays.asList("Home", "Songs", "Albums", "Artists", "Playlists",
                "Latest albums", "Neon Coast")));
        d.tap("Songs");
        s = d.screen();
        assertTrue(s.toString(), s.containsAll(Arrays.asList("Afterglow", "Night Drive", "Echo Valley")));
        // Songs are listed by title: Afterglow, then Echo Valley, then Night Drive.
        assertTrue(s.toString(), s.indexOf("Afterglow") < s.indexOf("Echo Valley") && s.indexOf("Echo Valley") < s.indexOf("Night Drive"));
        d.tap("Albums");
        assertTrue(d.screen().containsAll(Arrays.asList("Golden Static", "Neon Coast", "Small Rooms")));
        d.tap("Artists");
        s = d.screen();
        // The two texts right after "Nova Lane" are its counts, in the form "1 albums" and "3
        // tracks".
        assertTrue(s.toString(), s.subList(s.indexOf("Nova Lane"), s.size()).subList(0, 3)
                .equals(Arrays.asList("Nova Lane", "1 albums", "3 tracks")));
    }

    /** First start on a library with no songs: no crash, the tabs and the player panel show. */
    @Test
    public void firstStartOnEmptyLibraryShowsTabsAndPanel() throws Exception {
        // Holds only a comment line, so the library has zero songs; deleteOnExit removes the file
        // when the JVM ends.
        File empty = File.createTempFile("empty", ".tsv");
        empty.deleteOnExit();
        Files.write(empty.toPath(), "# no songs\n".getBytes());
        Device d = new Device().start(empty);
        assertTrue(d.screen().containsAll(Arrays.asList("Home", "Songs", "Albums", "Artists", "Playlists")));
        // Tapping the song name opens the player panel; with no song, its only texts are two
        // "0:00" time labels.
        d.tap("@tvSongname");
        assertEquals(Arrays.asList("0:00", "0:00"), d.screen());
    }
}
