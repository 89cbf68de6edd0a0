/*
 * Checks DatabaseFunctions' liked-songs table and play history under Robolectric, against a plain
 * Activity whose database backs static caches. Each test builds bare Song objects that carry only
 * an id and reads liked ids back through stored(), so assertions compare table order after a
 * reload, not just what the cache holds after the call. Order matters: setUp reloads both caches
 * before any test touches them.
 */
package at.solmebex.amoledplayer;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.solmebex.amoledplayer.player.MainActivity;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.MoveItem;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The like table (like, unlike, moveItem) and the play history's trim. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).get();
        // runningCount is static, so it keeps its value across tests in one JVM; it is zeroed
        // before each test.
        MainActivity.runningCount = 0;
        // Each test has fresh tables: let the static caches follow them.
        DatabaseFunctions.loadLikedSongs(act);
        DatabaseFunctions.loadSongHistory(act);
    }

    /**
     * Only the id is set; every other field keeps Song's defaults, which is enough for the like
     * and history calls below.
     */
    private static Song song(long id) {
        Song s = new Song();
        s.setId(id);
        return s;
    }

    /**
     * One likeSong call per id, in the given order and with duplicates kept, so a test can like
     * the same id twice.
     */
    private void like(long... ids) {
        for (long id : ids) {
            DatabaseFunctions.likeSong(song(id), act);
        }
    }

    /** The liked ids in stored order, as the next start reads them from the table. */
    private List<Long> stored() {
        DatabaseFunctions.loadLikedSongs(act);
        // Copied into a new list, so a later reload cannot change a list a test already holds.
        return new ArrayList<>(DatabaseFunctions.getLikedSongs(act));
    }

    @Test
    public void likeStoresOnceAndUnlikeRemovesById() {
        // The second 7 must not add a row: likes 7, 300, 7, 5 store three ids in first-liked
        // order, 7, 300, 5.
        like(7, 300, 7, 5);
        assertEquals(Arrays.asList(7L, 300L, 5L), stored());
        DatabaseFunctions.unlikeSong(song(300), act);
        // Checked right after unlikeSong with no reload, so the cache itself has to drop 300.
        assertFalse(DatabaseFunctions.isLiked(300L));
        assertTrue(DatabaseFunctions.isLiked(7L));
        assertEquals(Arrays.asList(7L, 5L), stored());
    }

    @Test
    public void moveItemSwapsWithItsNeighbourAndNotPastTheEnds() {
        like(1, 2, 3);
        // Moving 3 up swaps it with its upper neighbour: 1, 2, 3 becomes 1, 3, 2.
        DatabaseFunctions.moveItem(act, song(3), MoveItem.UP);
        assertEquals(Arrays.asList(1L, 3L, 2L), stored());
        // 1 is first, so UP has no effect; 2 is last, so DOWN has none; 9 was never liked, so it
        // changes nothing either.
        DatabaseFunctions.moveItem(act, song(1), MoveItem.UP);
        DatabaseFunctions.moveItem(act, song(2), MoveItem.DOWN);
        DatabaseFunctions.moveItem(act, song(9), MoveItem.DOWN);
        assertEquals(Arrays.asList(1L, 3L, 2L), stored());
        // Moving 1 down swaps it with 3: 1, 3, 2 becomes 3, 1, 2.
        DatabaseFunctions.moveItem(act, song(1), MoveItem.DOWN);
        assertEquals(Arrays.asList(3L, 1L, 2L), stored());
    }

    /** After a song in the middle is unliked, its neighbours still swap (the liked list's drags rely on it). */
    @Test
    public void moveItemSwapsAcrossAnUnlikedSong() {
        like(1, 2, 3);
        DatabaseFunctions.unlikeSong(song(2), act);
        // With 2 gone the list is 1, 3, so 3's upper neighbour is now 1 and the result is 3, 1.
        DatabaseFunctions.moveItem(act, song(3), MoveItem.UP);
        assertEquals(Arrays.asList(3L, 1L), stored());
    }

    @Test
    public void historyKeepsTheLatestThirtyOdd() {
        List<Long> saved = new ArrayList<>();
        // Ids 1 to 40 are saved in order, and the same ids are recorded in saved for comparison.
        for (long id = 1; id <= 40; id++) {
            DatabaseFunctions.saveToSongHistory(act, song(id));
            saved.add(id);
        }
        List<Long> history = DatabaseFunctions.loadSongHistory(act);
        // Either 30 or 31 entries pass; the history is printed as the failure message.
        assertTrue(history.toString(), history.size() >= 30 && history.size() <= 31);
        // The kept entries must be the newest, oldest first: with 30 kept they are ids 11 to 40.
        assertEquals(saved.subList(saved.size() - history.size(), saved.size()), history);
    }
}
