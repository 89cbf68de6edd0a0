package at.solmebex.amoledplayer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the player jobs rest on: shuffle, queue edits, the saved player state, time formats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackRulesTest {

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
            s.setSong(3);
        }
        assertTrue(reordered);
    }

    /** Each queue edit keeps the playing index on the same song, in the adapter's list and in the service. */
    @Test
    public void queueMoveAndDismissKeepPlayingIndex() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        MusicService s = d.service();
        ArrayList<Song> queue = new ArrayList<>(SongUtils.getSongList());
        s.playList(queue, 3, false);
        d.settle();
        QueuedPlaylistRecyclerAdapter a = new QueuedPlaylistRecyclerAdapter(queue, 3, d.activity(), null);
        Song playing = queue.get(3);
        int[][] moves = {{5, 1}, {0, 6}, {2, 4}, {5, 6}, {2, 1}, {6, 2}}; // the fifth moves the playing song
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
        a.setList(s.getPlaylist(), s.getPlaylist().size() - 1);
        s.setSong(s.getPlaylist().size() - 1);
        d.settle();
        a.onItemDismiss(s.getPlaylist().size() - 1); // the playing song, last in the queue
        d.settle();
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
        assertEquals("", c.getSharedPreferences(SharedPreferencesHelper.MEDIAPLAYER_LAST_STATE, Context.MODE_PRIVATE)
                .getString(SharedPreferencesHelper.SP_FIELD_PLAYLISTSONG + 2, ""));
        assertEquals(RepeatMode.None, SharedPreferencesHelper.getRepeatmode(c));
    }

    @Test
    public void timeFormats() {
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
