/*
 * Calls MusicService and helper classes directly, after a Device start on the stub library, to pin
 * the rules the UI tests lean on. Shuffle must keep the current song at its index, and unshuffle
 * must restore the list the shuffle began from. Queue edits must keep the playing index on the
 * same song, and a start state may arrive before the service is created or point past its queue.
 * SharedPreferencesHelper must round-trip the player state, and MusicInfo must format durations.
 * Most service calls are followed by d.settle() before the assertions read state.
 */
package at.solmebex.amoledplayer;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaPlayer;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.adapter.playlist.QueuedPlaylistRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.MusicInfo;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the player jobs rest on: shuffle, queue edits, the saved player state, time formats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackRulesTest {

    /**
     * Playing from index 3, each round shuffles and checks that the song at 3 is the same object
     * and that the list holds the same songs. It then moves to index 5, unshuffles, and checks
     * that the original order returns with the position on the song that was at 5. The loop runs
     * until one shuffle changes the order, at most 20 rounds, so a chance identity shuffle does
     * not fail the test while a shuffle that never reorders does.
     */
    @Test
    public void shuffleKeepsCurrentSongInPlaceAndUnshuffleMapsBack() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        MusicService s = d.service();
        ArrayList<Song> songs = new ArrayList<>(SongUtils.getSongList());
        s.playList(new ArrayList<>(songs), 3, false);
        d.settle();
        boolean reordered = false;
        for (int i = 0; i < 20 && !reordered; i++) { // one shuffle in 720 keeps the order
            s.shuffle(true);
            assertSame(songs.get(3), s.getPlaylist().get(3));
            assertTrue(s.getPlaylist().containsAll(songs) && s.getPlaylist().size() == songs.size());
            reordered = !s.getPlaylist().equals(songs);
            s.setSong(5); // move on in the shuffled list
            Song now = s.getPlaylist().get(5);
            s.shuffle(false);
            assertEquals(songs, s.getPlaylist());
            assertSame(now, s.getPlaylist().get(s.getPlaylistPosition()));
            // Back to index 3 so the next round's shuffle again pins the song the first assertion
            // expects.
            s.setSong(3);
        }
        assertTrue(reordered);
    }

    /** In shuffle mode: shuffle asked for with a start state, a list played in its order, a song queued after a reorder. */
    @Test
    public void shuffleModeListEdits() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        MusicService s = d.service();
        ArrayList<Song> songs = new ArrayList<>(SongUtils.getSongList());
        // Removing index 6 holds one song back for queueing later and leaves six, matching the
        // size asserted after the shuffle.
        Song extra = songs.remove(6);
        s.playList(new ArrayList<>(songs), 0, false);
        d.settle();
        s.setInformationOnStart(null, 2, null, 0, true, false); // shuffle on
        d.settle();
        assertTrue(s.isShuffled());
        assertEquals(6, s.getPlaylist().size());
        // The song at start position 2 must still be at index 2 after the shuffle.
        assertSame(songs.get(2), s.getPlaylist().get(2));

        ArrayList<Song> other = new ArrayList<>(songs.subList(2, 5));
        // The four-argument playList call must play other in its given order even though shuffle
        // mode is on.
        s.playList(other, 1, false, false);
        d.settle();
        assertEquals(other, s.getPlaylist());
        s.setListWithoutSettingDatasource(new ArrayList<>(s.getPlaylist()), 1); // a queue reorder
        // A song queued after the reorder must join the three-song list, giving four.
        s.addToQueue(extra);
        assertEquals(4, s.getPlaylist().size());
    }

    /** A start state handed to a service not created yet; a saved position past the saved queue's end. */
    @Test
    public void startStatesBeforeCreateAndPastTheEnd() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ArrayList<Song> saved = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Song song = new Song();
            song.setId(i);
            song.setTitle("T" + i);
            saved.add(song);
        }
        // Saves a two-song queue with position 5, past its end; the Device start below must fall
        // back to index 0 and the first saved song.
        SharedPreferencesHelper.saveCurrentPlayerState(c, saved, 5, 0, RepeatMode.List);
        Device d = new Device().start(new File("stubs/library.tsv"));
        assertEquals(0, d.service().getPlaylistPosition());
        assertEquals("T1", d.service().getPlaylist().get(0).getTitle());

        ArrayList<Song> songs = new ArrayList<>(SongUtils.getSongList());
        // buildService(...).get() gives an instance whose onCreate has not run, so
        // setInformationOnStart reaches a service that is not created yet.
        MusicService fresh = Robolectric.buildService(MusicService.class).get();
        // Three songs with position 2: after settling, the service must have kept the list, be on
        // songs.get(2) and have its player initialized.
        fresh.setInformationOnStart(new ArrayList<>(songs.subList(0, 3)), 2, null, 0, false, false);
        d.settle();
        assertEquals(3, fresh.getPlaylist().size());
        assertSame(songs.get(2), fresh.getPlaylist().get(fresh.getPlaylistPosition()));
        assertTrue(fresh.player_initialized);
    }

    /** The duration asked for and play tapped while a song takes 3 s to prepare: the player, strict as a phone's, prepares once. */
    @Test
    public void durationAndPlayWhilePreparing() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        MusicService s = d.service();
        ArrayList<Song> songs = new ArrayList<>(SongUtils.getSongList());
        Song slow = songs.get(0);
        // Registers the first song's content URI with its duration and a 3000 ms preparation
        // delay, so prepare finishes only after three seconds of fake time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, slow.getID())),
                new ShadowMediaPlayer.MediaInfo((int) slow.getDuration(), 3000));
        // The service's MediaPlayer is private, so reflection reaches it; EMULATE makes the shadow
        // react to calls in the wrong state as a device player would.
        Field f = MusicService.class.getDeclaredField("player");
        f.setAccessible(true);
        shadowOf((MediaPlayer) f.get(s)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        s.playList(songs, 0, true);
        d.settle(); // still preparing
        assertFalse(s.isPng());
        // While still preparing, getDur must already give the song's stored duration.
        assertEquals(slow.getDuration(), s.getDur());
        // Pause and then go, both while preparing; once the 3 s delay has passed, the song must be
        // playing with the same duration.
        s.pausePlayer();
        s.go(); // play tapped
        d.waitFor(3);
        assertTrue(s.isPng());
        assertEquals(slow.getDuration(), s.getDur());
    }

    /** Each queue edit keeps the playing index on the same song, in the adapter's list and in the service. */
    @Test
    public void queueMoveAndDismissKeepPlayingIndex() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        MusicService s = d.service();
        ArrayList<Song> queue = new ArrayList<>(SongUtils.getSongList());
        s.playList(queue, 3, false);
        d.settle();
        // The adapter starts with the same queue and playing index 3, as the queue dialog would.
        QueuedPlaylistRecyclerAdapter a = new QueuedPlaylistRecyclerAdapter(queue, 3, d.activity(), null);
        Song playing = queue.get(3);
        int[][] moves = {{5, 1}, {0, 6}, {2, 4}, {5, 6}, {2, 1}, {6, 2}}; // the fifth moves the playing song
        // Traced from 3, the playing index goes 4, 3, 2, 2, 1, 1 over the six moves, which the
        // get(1) check after the first dismissal confirms.
        for (int[] m : moves) {
            a.onItemMove(m[0], m[1]);
            assertSame(playing, s.getPlaylist().get(s.getPlaylistPosition()));
        }
        a.onItemDismiss(3); // after it
        assertSame(playing, s.getPlaylist().get(1));
        a.onItemDismiss(0); // before it
        assertSame(playing, s.getPlaylist().get(0));
        assertEquals(0, s.getPlaylistPosition());
        Song following = s.getPlaylist().get(1);
        a.onItemDismiss(0); // the playing song: the next one plays
        d.settle();
        assertSame(following, s.getPlaylist().get(s.getPlaylistPosition()));
        assertTrue(s.isPng());
        // Points the adapter at the service's current four-song list with the last index playing,
        // and moves the service there too, so the next dismissal removes the playing song at the
        // end.
        a.setList(s.getPlaylist(), s.getPlaylist().size() - 1);
        s.setSong(s.getPlaylist().size() - 1);
        d.settle();
        a.onItemDismiss(s.getPlaylist().size() - 1); // the playing song, last in the queue
        d.settle();
        // Four songs less the dismissed one leave three, and the position must fall inside them.
        assertEquals(3, s.getPlaylist().size());
        assertTrue(s.getPlaylistPosition() < 3);
    }

    @Test
    public void playerStateIsSavedAndRestored() {
        Context c = RuntimeEnvironment.getApplication();
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            Song song = new Song();
            song.setId(i);
            song.setTitle("T" + i);
            song.setAlbumId(10 + i);
            song.setDuration(1000 * i);
            list.add(song);
        }
        // Saves three songs with position 2, song position 4321 and Track repeat, then reads each
        // field back, including the third song's album id 13 and duration 3000.
        SharedPreferencesHelper.saveCurrentPlayerState(c, list, 2, 4321, RepeatMode.Track);
        ArrayList<Song> back = SharedPreferencesHelper.getPlaylist(c);
        assertEquals(3, back.size());
        assertEquals("T3", back.get(2).getTitle());
        assertEquals(13, back.get(2).getAlbumId());
        assertEquals(3000, back.get(2).getDuration());
        assertEquals(2, SharedPreferencesHelper.getPlaylistPosition(c));
        assertEquals(4321, SharedPreferencesHelper.getSongPosition(c));
        assertEquals(RepeatMode.Track, SharedPreferencesHelper.getRepeatmode(c));

        list.remove(2); // a shorter queue leaves nothing of the longer one
        SharedPreferencesHelper.saveCurrentPlayerState(c, list, 0, 0, RepeatMode.None);
        assertEquals(2, SharedPreferencesHelper.getPlaylist(c).size());
        // Reads the raw preference for index 2: with two songs saved, the key for a third song
        // must give back the default, not the value left from the three-song save.
        assertEquals("", c.getSharedPreferences(SharedPreferencesHelper.MEDIAPLAYER_LAST_STATE, Context.MODE_PRIVATE)
                .getString(SharedPreferencesHelper.SP_FIELD_PLAYLISTSONG + 2, ""));
        assertEquals(RepeatMode.None, SharedPreferencesHelper.getRepeatmode(c));
    }

    @Test
    public void timeFormats() {
        // 125999 ms is 125.999 s; the fraction is dropped, giving 2 min 5 s, or 02:05. 3725000 ms
        // is 1 h 2 min 5 s: the long overload writes the hour unpadded, the int overload pads it,
        // and the last assertion pins that the two differ.
        assertEquals("00:00", MusicInfo.showTimeFromMillis(0L));
        assertEquals("02:05", MusicInfo.showTimeFromMillis(125999L));
        assertEquals("59:59", MusicInfo.showTimeFromMillis(3599000L));
        assertEquals("1:02:05", MusicInfo.showTimeFromMillis(3725000L));
        assertEquals("1:00:00", MusicInfo.showTimeFromMillis(25 * 3600000L));
        assertEquals("03:05", MusicInfo.showTimeFromMillis(185000));
        assertEquals("01:02:05", MusicInfo.showTimeFromMillis(3725000));
        assertNotEquals(MusicInfo.showTimeFromMillis(3725000), MusicInfo.showTimeFromMillis(3725000L));
    }
}
