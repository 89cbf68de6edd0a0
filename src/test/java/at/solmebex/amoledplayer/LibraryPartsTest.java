package at.solmebex.amoledplayer;

import android.app.Application;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;
import at.solmebex.amoledplayer.player.adapter.album.AlbumRecyclerAdapter;
import at.solmebex.amoledplayer.player.db.EqualizerDbHelper;
import at.solmebex.amoledplayer.player.fragment.AlbumFilteredListFragment;
import at.solmebex.amoledplayer.player.helper.Audio.AlbumUtils;
import at.solmebex.amoledplayer.player.helper.SettingsContentObserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Parts that nothing in the app starts yet: the equalizer preset table, the volume bar, the filtered album screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {

    @Test
    public void equalizerPresetTableHasOneColumnPerBand() {
        // The 3 passed to EqualizerDbHelper gives three band columns, seekbar0 to seekbar2;
        // table_info returns one row per column, with the column name in "name".
        Cursor c = new EqualizerDbHelper(RuntimeEnvironment.getApplication(), 3).getReadableDatabase()
                .rawQuery("PRAGMA table_info(presetTable)", null);
        List<String> columns = new ArrayList<>();
        while (c.moveToNext()) {
            columns.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        // Order counts: _id first, one seekbar column per band, then name.
        assertEquals(Arrays.asList("_id", "seekbar0", "seekbar1", "seekbar2", "name"), columns);
    }

    @Test
    public void volumeObserverSetsTheBarToTheMusicVolume() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(app.AUDIO_SERVICE);
        DiscreteSeekBar bar = new DiscreteSeekBar(app);
        // The bar's range is the music stream's range, so a volume of 4 maps straight to progress
        // 4.
        bar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        app.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                new SettingsContentObserver(new Handler(Looper.getMainLooper()), am, bar));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Music and ring get different volumes, so a bar that followed the ring stream would show
        // 2, not 4.
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        // The observer was registered on this URI with descendants included, so this notification
        // reaches it.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // The observer's Handler is on the main looper, so its onChange only runs once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, bar.getProgress());
    }

    /** Nothing creates this screen; it is created as its factory's callers would, on the main screen. */
    @Test
    public void filteredAlbumScreenShowsItsAdapterInBothGrids() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        AppCompatActivity a = (AppCompatActivity) d.activity();
        // The adapter gets a copy of the album list and the main activity, as the fragment's
        // factory expects.
        AlbumFilteredListFragment f = AlbumFilteredListFragment.createInstance(
                new AlbumRecyclerAdapter(new ArrayList<>(AlbumUtils.getAlbumList()), a));
        // commitNow adds the fragment over the content view at once, so settle() and screen() see
        // it.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        d.settle();
        List<String> s = d.screen();
        // Each album appears twice, once in each grid.
        assertEquals(s.toString(), 2, Collections.frequency(s, "Golden Static"));
        assertEquals(s.toString(), 2, Collections.frequency(s, "Neon Coast"));
        // Lower-case "neon" still matches "Neon Coast", and both grids drop Golden Static.
        f.filterListByAlbumname("neon");
        d.settle();
        s = d.screen();
        assertEquals(s.toString(), 2, Collections.frequency(s, "Neon Coast"));
        assertEquals(s.toString(), 0, Collections.frequency(s, "Golden Static"));
    }
}
