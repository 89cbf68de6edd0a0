/*
 * Drives the app through a Device started on the stub library to check the liked-songs list. Songs
 * liked in the player panel, or through DatabaseFunctions, must show up in order on the
 * PlaylistDetailActivity reached from the overflow menu. A drag order must survive a second Device
 * start, and a swipe must both drop the row and clear the song's liked flag. Row titles are read
 * with PlaylistTest.order.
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
import at.solmebex.amoledplayer.player.PlaylistDetailActivity;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Liked songs: like in the player, the list from the main screen's menu, reorder kept, swipe unlikes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LikedSongsTest {

    private static final File LIBRARY = new File("stubs/library.tsv");

    /**
     * Expects the main screen to be on top; the assertion fails the test if the menu entry opened
     * some other screen.
     */
    private static void openLiked(Device d) {
        d.tap("More options");
        d.tap("Liked songs");
        assertTrue(d.activity() instanceof PlaylistDetailActivity);
    }

    @Test
    public void likeTwoInPlayerThenBothListed() throws Exception {
        Device d = new Device().start(LIBRARY);
        d.tap("Songs");
        d.tap("Night Drive");
        // Opens the player panel so its like and next buttons are on screen; the second like then
        // lands on the song after Night Drive, Paper Planes.
        d.tap("@frameDrawerPreview");
        d.tap("@btLike");
        d.tap("@btNext");
        d.tap("@btLike");
        d.back();
        openLiked(d);
        assertEquals(Arrays.asList("Night Drive", "Paper Planes"), PlaylistTest.order(d));
    }

    @Test
    public void dragOrderKeptAfterRestartAndSwipeUnlikes() throws Exception {
        Device d = new Device().start(LIBRARY);
        // Ids 1, 6 and 4 are Night Drive, Afterglow and Paper Planes, liked in that order, which
        // is the order the list shows before any drag.
        for (long id : new long[]{1, 6, 4}) {
            DatabaseFunctions.likeSong(SongUtils.getSongById(id), d.activity());
        }
        openLiked(d);
        assertEquals(Arrays.asList("Night Drive", "Afterglow", "Paper Planes"), PlaylistTest.order(d));
        // Moves Paper Planes up two places, from third to first.
        d.drag("Paper Planes", -1, 2);
        List<String> moved = Arrays.asList("Paper Planes", "Night Drive", "Afterglow");
        assertEquals(moved, PlaylistTest.order(d));

        // A second Device start stands for a restart, so the liked order must come from storage,
        // not from the first screen.
        d = new Device().start(LIBRARY);
        openLiked(d);
        assertEquals("the order is kept after a restart", moved, PlaylistTest.order(d));
        d.swipe("Night Drive");
        assertEquals(Arrays.asList("Paper Planes", "Afterglow"), PlaylistTest.order(d));
        // Id 1 is Night Drive, so the swipe unliked it in the database, and reopening the list
        // below shows it stays gone.
        assertFalse(DatabaseFunctions.isLiked(1L));
        d.back();
        openLiked(d);
        assertEquals(Arrays.asList("Paper Planes", "Afterglow"), PlaylistTest.order(d));
    }
}
