/*
 * Plays songs through the UI of a Device started on the stub library and checks both the on-screen
 * panel and MusicService state. It covers play, pause, next and previous with wrap-around, seeking
 * by touch, repeat and shuffle, liking, rotation, the sleep timer and the queue dialog. The static
 * helpers playing, shown and current are shared with PlayerPlaybackTest, and rotate with
 * PlaylistTest. playing opens the panel on a chosen song; the tests then read views by id through
 * d.find and read the service's playlist at its position.
 */
package at.solmebex.amoledplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.fragment.PlayerFragment;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.service.MusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player panel's controls, used as a user does: a song tapped in the Songs tab, then the panel's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {

    /** Songs tab (sorted by name): Afterglow, Echo Valley, Harbour Lights, Last Ferry, Night Drive, Paper Planes, Satellite Heart. */
    static Device playing(String title) throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Songs");
        // Tapping a title in the Songs tab starts the library list at that song.
        d.tap(title);
        d.tap("@tvSongname"); // opens the player panel
        return d;
    }

    static String shown(Device d, String id) {
        return ((TextView) d.find(id)).getText().toString();
    }

    static String current(MusicService s) {
        // The title of the song at the service's current position; get throws if the position lies
        // outside the playlist.
        return s.getPlaylist().get(s.getPlaylistPosition()).getTitle();
    }

    /** A rotation: the screen on top is built anew from its saved state. */
    @SuppressWarnings("unchecked")
    static void rotate(Device d) throws Exception {
        // Device keeps its activities in a private list named stack, top last, and reflection
        // replaces the top controller.
        Field f = Device.class.getDeclaredField("stack");
        f.setAccessible(true);
        List<ActivityController<? extends Activity>> stack = (List<ActivityController<? extends Activity>>) f.get(d);
        ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
        Bundle state = new Bundle();
        // Takes the old activity through pause, stop, state save and destroy, as on a
        // configuration change, filling state.
        old.pause().stop().saveInstanceState(state).destroy();
        // Builds a new instance of the same class with the same intent and runs create, restore,
        // post-create and resume with the saved Bundle, so the new screen must rebuild its player
        // panel from that state alone.
        stack.set(stack.size() - 1, Robolectric.buildActivity(old.get().getClass(), old.get().getIntent()).create(state)
                .start().restoreInstanceState(state).postCreate(state).resume().visible().topActivityResumed(true));
        d.settle();
    }

    /** A finger down and up on a seek bar at that fraction of its track. */
    static void slide(Device d, String id, float fraction) {
        SeekBar bar = (SeekBar) d.find(id);
        // The touch x lies on the track between the paddings: for 0.5 on a 400 px bar with 20 px
        // padding on each side, x is 20 + 0.5 × 360 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down and up at the same x share the down time t, so the pair reads as one tap on the
        // track; settle then lets the seek reach the service.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        d.settle();
    }

    @Test
    public void playPauseNextPreviousWithWrapAndSeek() throws Exception {
        Device d = playing("Night Drive");
        MusicService s = d.service();
        assertEquals("Night Drive", shown(d, "@tvSongnameFull"));
        assertEquals("03:00", shown(d, "@tvSongDuration"));
        assertTrue(s.isPng());
        assertTrue(d.find("@btPause") != null && d.find("@btPlay") == null);

        d.tap("@btPause");
        assertFalse(s.isPng());
        assertTrue(d.find("@btPlay") != null && d.find("@btPause") == null);
        d.tap("@btPlay");
        assertTrue(s.isPng());

        // Night Drive is fifth in the Songs tab, so after Paper Planes two more nexts pass
        // Satellite Heart and wrap to Afterglow.
        d.tap("@btNext");
        assertEquals("Paper Planes", shown(d, "@tvSongnameFull"));
        assertEquals("Paper Planes", current(s));
        d.tap("@btNext");
        d.tap("@btNext"); // past the last song: the first
        assertEquals("Afterglow", shown(d, "@tvSongnameFull"));
        assertEquals("Afterglow", current(s));
        d.tap("@btPrevious"); // before the first: the last
        assertEquals("Satellite Heart", shown(d, "@tvSongnameFull"));
        assertEquals("Satellite Heart", current(s));
        assertTrue(s.isPng());

        // Satellite Heart lasts 185000 ms, so half is 92500 ms, allowed 3000 ms either way; 92.5 s
        // shows as 01:32, hence the 01:3 prefix, and two more seconds pass 94000.
        slide(d, "@seekbar_songtime", 0.5f); // half of 3:05
        assertTrue(String.valueOf(s.getPosn()), Math.abs(s.getPosn() - 92500) < 3000);
        assertTrue(shown(d, "@tvSongPosition"), shown(d, "@tvSongPosition").startsWith("01:3"));
        d.waitFor(2);
        assertTrue(s.getPosn() > 94000);
    }

    @Test
    public void repeatCyclesShuffleKeepsSongLikeToggles() throws Exception {
        Device d = playing("Night Drive");
        MusicService s = d.service();
        // Repeat starts at List, and each tap goes List, Track, None, then back to List.
        assertEquals(RepeatMode.List, s.repeat);
        d.tap("@btRepeat");
        assertEquals(RepeatMode.Track, s.repeat);
        d.tap("@btRepeat");
        assertEquals(RepeatMode.None, s.repeat);
        d.tap("@btRepeat");
        assertEquals(RepeatMode.List, s.repeat);

        // Copies the unshuffled queue so it can be compared once shuffle is turned off.
        ArrayList<Song> before = new ArrayList<>(s.getPlaylist());
        d.tap("@btShuffle");
        assertTrue(s.isShuffled());
        assertEquals("Night Drive", current(s));
        assertEquals("Night Drive", shown(d, "@tvSongnameFull"));
        assertTrue(s.getPlaylist().containsAll(before) && s.getPlaylist().size() == before.size());
        // After a next in shuffled order, the panel must show the service's current song, and
        // unshuffling must keep that song current while restoring before.
        d.tap("@btNext");
        assertEquals(current(s), shown(d, "@tvSongnameFull"));
        String next = current(s);
        d.tap("@btShuffle");
        assertFalse(s.isShuffled());
        assertEquals(before, s.getPlaylist());
        assertEquals(next, current(s));

        // The like button toggles the current song's liked flag in the database, checked by id.
        long id = s.getPlaylist().get(s.getPlaylistPosition()).getID();
        d.tap("@btLike");
        assertTrue(DatabaseFunctions.isLiked(id));
        d.tap("@btLike");
        assertFalse(DatabaseFunctions.isLiked(id));
    }

    @Test
    public void rotatedScreenKeepsItsPlayer() throws Exception {
        Device d = playing("Night Drive");
        rotate(d); // with the panel open
        assertEquals("Night Drive", shown(d, "@tvSongnameFull"));
        // One tap on repeat must reach the service from the rebuilt screen, moving List to Track.
        d.tap("@btRepeat");
        assertEquals(RepeatMode.Track, d.service().repeat);
    }

    @Test
    public void nextAndPreviousBeforeTheServiceGaveAQueueDoNothing() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        // a player as RenderPlayerTask builds it while no service is connected
        PlayerFragment f = PlayerFragment.createInstance(AudioRepo.getInstance(d.activity()));
        ((AppCompatActivity) d.activity()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The clicks go straight to the fragment's buttons, and the service's current song must
        // stay Afterglow, first in the library list.
        f.getView().findViewById(R.id.btNext).performClick();
        f.getView().findViewById(R.id.btPrevious).performClick();
        d.settle();
        assertEquals("Afterglow", current(d.service()));
    }

    @Test
    public void sleepTimerPausesWhenItEnds() throws Exception {
        Device d = playing("Night Drive");
        // The timer dialog starts at 30 minutes; sliding its bar to the left end picks the
        // minimum, 1 minute.
        d.tap("@btShowTimer");
        assertTrue(d.screen().contains("30 Minutes"));
        slide(d, "@sbSleepTimer", 0f);
        assertTrue(d.screen().contains("1 Minute"));
        d.tap("Set timer");
        // 20 s into a 60 s timer the dialog shows about 40 s left, and the assertion accepts 00:39
        // or 00:40.
        d.waitFor(20);
        d.tap("@btShowTimer"); // the running timer is shown
        assertTrue(d.screen().toString(), d.screen().contains("00:39") || d.screen().contains("00:40"));
        d.back();
        assertTrue(d.service().isPng());
        // 20 + 45 = 65 s passes the 60 s end, so the service must be paused with the play button
        // shown.
        d.waitFor(45);
        assertFalse(d.service().isPng());
        assertEquals(PlaybackState.Paused, d.service().mState);
        assertTrue(d.find("@btPlay") != null);
    }

    @Test
    public void quitEndsSleepTimer() throws Exception {
        Device d = playing("Night Drive");
        d.tap("@btShowTimer");
        slide(d, "@sbSleepTimer", 0f);
        d.tap("Set timer"); // 1 minute
        // The quit broadcast must cancel the 1-minute timer: play is tapped again after it, and 65
        // s later playback must still run.
        d.step("broadcast at.solmebex.amoledplayer.ACTION_QUIT");
        d.tap("@btPlay");
        assertTrue(d.service().isPng());
        d.waitFor(65); // past the quit timer's end
        assertTrue(d.service().isPng());
    }

    @Test
    public void queueDialogShowsQueuePlaysTappedAndReorders() throws Exception {
        Device d = playing("Night Drive");
        MusicService s = d.service();
        d.tap("@btShowPlaylist");
        // In the screen's text list, the label now must be the item right before the playing
        // song's title.
        assertTrue(d.screen().toString(), d.screen().indexOf("now") == d.screen().indexOf("Night Drive") - 1);
        // Afterglow goes from index 0 down five places to index 5; Night Drive, which was at 4,
        // moves up to 3 but stays current.
        d.drag("Afterglow", 1, 5); // from above the playing song to below it
        assertEquals("Afterglow", s.getPlaylist().get(5).getTitle());
        assertEquals("Night Drive", current(s));
        d.back();
        d.tap("@btShuffle"); // shuffling the reordered queue keeps all of it
        assertEquals(7, s.getPlaylist().size());
        assertEquals("Night Drive", current(s));
        // Turns shuffle off again before the queue dialog is reopened.
        d.tap("@btShuffle");

        d.tap("@btShowPlaylist");
        // Tapping a queue row plays that song, and the panel shows it once the dialog closes.
        d.tap("Echo Valley");
        assertEquals("Echo Valley", current(s));
        assertTrue(s.isPng());
        d.back();
        assertEquals("Echo Valley", shown(d, "@tvSongnameFull"));
    }
}
