/*
 * Checks the home screen's rows before and after use: at first the latest albums appear newest
 * first under their header and no played song shows. After a song is played from the Songs tab and
 * a playlist is created from another song's options, the home screen shows the song under
 * "Recently played" and the playlist under "Latest playlist".
 */
package at.solmebex.amoledplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryHomeTest {

    /** Home: latest added albums newest first; a played song in Recently played; a new playlist as latest playlist. */
    @Test
    public void homeRowsShowLatestAlbumsPlayedSongAndPlaylist() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        List<String> s = d.screen();
        // Latest albums appear below their header in the order Golden Static, Small Rooms, Neon
        // Coast.
        assertTrue(s.toString(), s.indexOf("Golden Static") < s.indexOf("Small Rooms")
                && s.indexOf("Small Rooms") < s.indexOf("Neon Coast") && s.indexOf("Golden Static") > s.indexOf("Latest albums"));
        // Nothing has been played yet, so Paper Planes is not on the home screen.
        assertFalse(s.contains("Paper Planes"));

        d.tap("Songs");
        d.tap("Paper Planes");
        // Lets time pass after the tap, before the next step.
        d.waitFor(155);
        // Opens the options of Night Drive's row and creates a playlist named "Road Mix" from it.
        d.tap("@btOptions Night Drive");
        d.tap("Add to new Playlist");
        d.type("@etPlaylistname", "Road Mix");
        d.tap("@create_button");
        d.tap("Home");
        s = d.screen();
        // The two headers split the screen: texts between them belong to Recently played, texts
        // after "Latest playlist" belong to that row.
        int played = s.indexOf("Recently played"), latest = s.indexOf("Latest playlist");
        assertTrue(s.toString(), s.subList(played, latest).contains("Paper Planes"));
        assertTrue(s.toString(), s.subList(latest, s.size()).contains("Road Mix"));
    }
}
