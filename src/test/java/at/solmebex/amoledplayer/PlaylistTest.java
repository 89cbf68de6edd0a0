/*
 * Creates playlists through the UI and through PlaylistUtils and checks what the playlist screens
 * show. It covers creating from a song's options, the song count, opening and playing, drag order
 * and swipe removal that last after reopening, deleting from the options menu, numbered names, and
 * creating without read permission. order reads song titles off the playlist screen's RecyclerView
 * and is also used by LikedSongsTest. openMix builds and opens the three-song playlist two tests
 * start from.
 */
package at.solmebex.amoledplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.MainActivity;
import at.solmebex.amoledplayer.player.PlaylistDetailActivity;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists: create from a song's options, add songs, open, reorder, remove, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistTest {

    private static final List<String> SONGS = Arrays.asList("Night Drive", "Afterglow", "Paper Planes");

    /** The titles the playlist screen's song list shows, top first. */
    static List<String> order(Device d) {
        // Only rows attached to the RecyclerView are counted, so the result lists what is laid
        // out, top first.
        RecyclerView list = (RecyclerView) d.find("@song_list");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** Starts the app with a playlist "Mix" of Night Drive, Afterglow, Paper Planes and opens it. */
    private static Device openMix() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        long id = PlaylistUtils.createPlaylist(d.activity(), "Mix");
        // Ids 1, 6 and 4 are Night Drive, Afterglow and Paper Planes, in the order of SONGS.
        for (long song : new long[]{1, 6, 4}) {
            PlaylistUtils.addToPlaylist(d.activity(), id, song);
        }
        // Lets the main screen update before Playlists is tapped, so the new playlist row is
        // there.
        d.settle();
        d.tap("Playlists");
        d.tap("Mix");
        assertTrue(d.activity() instanceof PlaylistDetailActivity);
        return d;
    }

    @Test
    public void createFromSongOptionsAddSongsOpenAndPlay() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Songs");
        d.tap("@btOptions Night Drive");
        d.tap("Add to new Playlist");
        // Create with the name field still empty must leave the dialog open and add no playlist.
        d.tap("@create_button");
        assertTrue("an empty name leaves the dialog open", d.screen().contains("Create"));
        assertTrue(PlaylistUtils.getPlaylistList().isEmpty());
        d.type("@etPlaylistname", "Mix");
        d.tap("@create_button");
        assertFalse(d.screen().contains("Create"));
        for (String song : new String[]{"Afterglow", "Paper Planes"}) {
            // Each tap finds the options button on that title's row, and the chosen song is added
            // to Mix.
            d.tap("@btOptions " + song);
            d.tap("Add Song to Playlist");
            d.tap("Mix");
        }
        d.tap("Playlists");
        assertTrue(d.screen().toString(), d.screen().containsAll(Arrays.asList("Mix", "3 Songs")));
        d.hold("Mix"); // its options, and no playlist screen on the lift
        assertTrue(d.activity() instanceof MainActivity);
        assertEquals(Arrays.asList("Delete", "Add to Playlist", "Select all"), d.screen().subList(0, 3));
        d.back();

        d.tap("Mix");
        assertTrue(d.activity() instanceof PlaylistDetailActivity);
        assertEquals(SONGS, order(d));
        // Tapping a playlist row plays the playlist as the queue, three songs, starting at that
        // song.
        d.tap("Afterglow");
        MusicService s = d.service();
        assertTrue(s.isPng());
        assertEquals(3, s.getPlaylist().size());
        assertEquals("Afterglow", s.getPlaylist().get(s.getPlaylistPosition()).getTitle());
        PlayerControlsTest.rotate(d); // the player panel still follows the song
        d.tap("@tvSongname");
        d.tap("@btNext");
        assertEquals("Paper Planes", PlayerControlsTest.shown(d, "@tvSongnameFull"));
    }

    @Test
    public void dragReordersAndSwipeRemovesForGood() throws Exception {
        Device d = openMix();
        // Paper Planes moves up two places to the top; going back and reopening reads the order
        // from storage again.
        d.drag("Paper Planes", -1, 2);
        List<String> moved = Arrays.asList("Paper Planes", "Night Drive", "Afterglow");
        assertEquals(moved, order(d));
        d.back();
        d.tap("Mix");
        assertEquals("the order holds after leaving and reopening", moved, order(d));

        // Swiping a row removes that song from the playlist, and the count on the main list drops
        // to 2 Songs.
        d.swipe("Night Drive");
        assertEquals(Arrays.asList("Paper Planes", "Afterglow"), order(d));
        d.back();
        assertTrue(d.screen().contains("2 Songs"));
        d.tap("Mix");
        assertEquals(Arrays.asList("Paper Planes", "Afterglow"), order(d));
    }

    @Test
    public void deleteFromItsOptionsRemovesItAndReturns() throws Exception {
        Device d = openMix();
        d.tap("More");
        d.hold("Delete"); // shows what it does, without doing it
        assertEquals(Arrays.asList("Delete", "Delete Mix"), d.screen().subList(0, 2));
        assertEquals(1, PlaylistUtils.getPlaylistList().size());
        // A plain tap deletes the playlist and returns to the main screen without its row.
        d.tap("Delete");
        assertTrue(d.activity() instanceof MainActivity);
        assertFalse(d.screen().contains("Mix"));
        assertTrue(PlaylistUtils.getPlaylistList().isEmpty());
    }

    /** A taken name gets a number: "Mix", "Mix 2", "Mix 3"; a quote in the name is no SQL fault. */
    @Test
    public void createPlaylistNumbersTakenNames() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        // Each repeat of a name gets the next free number, Mix, Mix 2, Mix 3, and the quoted name
        // gives Rock'n and Rock'n 2.
        for (String name : new String[]{"Mix", "Mix", "Mix", "Rock'n", "Rock'n"}) {
            PlaylistUtils.createPlaylist(d.activity(), name);
        }
        StringBuilder names = new StringBuilder();
        for (Playlist p : PlaylistUtils.getPlaylistList()) {
            names.append(p.getName()).append('|');
        }
        assertEquals("Mix|Mix 2|Mix 3|Rock'n|Rock'n 2|", names.toString());
    }

    /** With write but no read permission the name cannot be looked up: it is used as given, and creating ends. */
    @Test
    public void createPlaylistWithoutReadPermission() throws Exception {
        final Device d = new Device().start(new File("stubs/library.tsv"));
        // Denies only the read permission on the application, leaving write in place.
        shadowOf(d.activity().getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final long[] id = {0};
        // createPlaylist runs on its own thread with a Looper prepared, and the one-slot array
        // carries the id out of the lambda.
        Thread t = new Thread(() -> {
            Looper.prepare();
            id[0] = PlaylistUtils.createPlaylist(d.activity(), "Mix");
        });
        // A daemon thread and a 30 s join bound the wait: if createPlaylist never ends, id stays 0
        // and the assertion fails instead of the run hanging.
        t.setDaemon(true);
        t.start();
        t.join(30000);
        assertTrue("createPlaylist ends with the new id", id[0] > 0);
    }
}
