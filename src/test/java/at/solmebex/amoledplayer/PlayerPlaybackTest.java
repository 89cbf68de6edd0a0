/*
 * Checks playback that runs without the panel's buttons: a song reaching its end under each repeat
 * mode, a song whose file cannot be opened, the notification's actions, hardware media buttons,
 * and quitting with queue and position restored. Broadcasts with the app's action prefix drive the
 * service through Device.step, and the notification is read back by inflating its big content
 * view. The service's private wake lock is read by reflection to check it is released once
 * playback stops. The static helpers come from PlayerControlsTest.
 */
package at.solmebex.amoledplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.service.MusicService;

import static at.solmebex.amoledplayer.PlayerControlsTest.current;
import static at.solmebex.amoledplayer.PlayerControlsTest.playing;
import static at.solmebex.amoledplayer.PlayerControlsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback on its own (song ends), from the notification and media buttons, quit and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerPlaybackTest {

    private static final String ACTION = "at.solmebex.amoledplayer.ACTION_";

    /** The service's own wake lock is held. */
    private static boolean awake(MusicService s) throws Exception {
        // Reads the private wakeLock field; a held lock keeps the CPU awake for the service.
        Field f = MusicService.class.getDeclaredField("wakeLock");
        f.setAccessible(true);
        return ((PowerManager.WakeLock) f.get(s)).isHeld();
    }

    @Test
    public void songEndMovesOnByRepeatModeAndRecordsHistory() throws Exception {
        Device d = playing("Satellite Heart"); // the last song, 3:05
        MusicService s = d.service();
        d.waitFor(186); // List: past the end to the first song, playing
        assertEquals("Afterglow", shown(d, "@tvSongnameFull"));
        assertTrue(s.isPng());
        d.back(); // the panel collapses
        d.tap("Home");
        List<String> home = d.screen();
        // Recently played must be the item right above Satellite Heart on the home screen, so the
        // song that ended was recorded.
        assertEquals(home.toString(), home.indexOf("Recently played") + 1, home.indexOf("Satellite Heart"));

        d.tap("@tvSongname");
        d.tap("@btRepeat"); // Track: the same song again
        // Under Track repeat Afterglow plays again, so after 191 s it must still be current and
        // playing.
        d.waitFor(191);
        assertEquals("Afterglow", current(s));
        assertTrue(s.isPng());
        assertFalse(awake(s));

        d.tap("@btRepeat"); // None: the end of the list stops at the first song
        // Previous from Afterglow, the first song, wraps to Satellite Heart, the last; after its
        // 185 s under None the position moves to Afterglow, but playback stops with the play
        // button shown.
        d.tap("@btPrevious");
        assertEquals(RepeatMode.None, s.repeat);
        assertEquals("Satellite Heart", current(s));
        d.waitFor(186);
        assertEquals("Afterglow", current(s));
        assertFalse(s.isPng());
        assertTrue(d.find("@btPlay") != null);
        assertFalse(awake(s));
    }

    @Test
    public void missingFileStopsAtItsSong() throws Exception {
        Device d = playing("Night Drive");
        MusicService s = d.service();
        // Id 4 is Paper Planes; registering an IOException for its content URI makes setting that
        // data source fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4)), new IOException("deleted"));
        d.waitFor(181); // Night Drive ends; the next song's file, Paper Planes', is gone
        assertEquals("Paper Planes", current(s));
        assertFalse(s.isPng());
        assertEquals(PlaybackState.Paused, s.mState);
        assertTrue(d.find("@btPlay") != null);
        assertFalse(awake(s));
        // Next from the failed song moves on to Satellite Heart and plays it.
        d.tap("@btNext");
        assertEquals("Satellite Heart", current(s));
        assertTrue(s.isPng());
    }

    /** The big notification's title and like/unlike buttons. */
    private static View notification() {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the notification posted under id 63 and inflates its big content view into a new
        // FrameLayout so its views can be found.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(63);
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    private static String title(View n) {
        return ((TextView) n.findViewById(R.id.notification_title)).getText().toString();
    }

    private static void mediaButton(Device d, int keyCode) {
        // Sends ACTION_MEDIA_BUTTON with only a key-down event, then settles so the service has
        // handled it before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        d.settle();
    }

    @Test
    public void notificationActionsAndMediaButtonsControlPlayback() throws Exception {
        Device d = playing("Night Drive");
        MusicService s = d.service();
        assertEquals("Night Drive", title(notification()));
        // Each step sends the named action as a broadcast; after NEXT, the service, the panel and
        // the notification title must all show Paper Planes.
        d.step("broadcast " + ACTION + "NEXT");
        assertEquals("Paper Planes", current(s));
        assertEquals("Paper Planes", shown(d, "@tvSongnameFull"));
        assertEquals("Paper Planes", title(notification()));
        d.step("broadcast " + ACTION + "PAUSE");
        assertFalse(s.isPng());
        assertTrue(d.find("@btPlay") != null);
        assertEquals(View.VISIBLE, notification().findViewById(R.id.notification_bt_play).getVisibility());
        d.step("broadcast " + ACTION + "PLAY");
        assertTrue(s.isPng());
        d.step("broadcast " + ACTION + "PREVIOUS");
        assertEquals("Night Drive", current(s));
        // UPDATE_LIKE likes the current song, and the notification then shows its unlike button.
        d.step("broadcast " + ACTION + "UPDATE_LIKE");
        assertTrue(DatabaseFunctions.isLiked(s.getPlaylist().get(s.getPlaylistPosition()).getID()));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.notification_unlike).getVisibility());

        // PLAY_PAUSE and HEADSETHOOK each toggle playback; NEXT and PREVIOUS move between Night
        // Drive and Paper Planes.
        mediaButton(d, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(s.isPng());
        mediaButton(d, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(s.isPng());
        mediaButton(d, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Paper Planes", current(s));
        mediaButton(d, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Night Drive", current(s));
    }

    @Test
    public void quitSavesQueueAndPlaybackResumesThere() throws Exception {
        Device d = playing("Night Drive");
        d.tap("@btNext");
        // 20 s into Paper Planes, quit stops playback, and play in the same process must resume at
        // 20000 ms or later.
        d.waitFor(20);
        d.step("broadcast " + ACTION + "QUIT");
        assertFalse(d.service().isPng());
        assertTrue(d.find("@btPlay") != null);
        d.tap("@btPlay"); // the same process plays on from where it was quit
        assertEquals("Paper Planes", current(d.service()));
        assertTrue(d.service().isPng());
        assertTrue(String.valueOf(d.service().getPosn()), d.service().getPosn() >= 20000);
        // Another 10 s, then quit must save queue and position, so the next Device start restores
        // Paper Planes at 30000 ms or later.
        d.waitFor(10);
        d.step("broadcast " + ACTION + "QUIT");

        Device next = new Device().start(new File("stubs/library.tsv")); // the next start of the app
        // Opening the panel before play shows the restored song without starting it.
        next.tap("@tvSongname");
        assertEquals("Paper Planes", shown(next, "@tvSongnameFull"));
        next.tap("@btPlay");
        assertEquals("Paper Planes", current(next.service()));
        assertTrue(next.service().isPng());
        assertTrue(String.valueOf(next.service().getPosn()), next.service().getPosn() >= 30000);
    }
}
