package at.solmebex.amoledplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import at.solmebex.amoledplayer.device.Device;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartTest {

    @Test
    public void firstStartAsksPermissionThenShowsLibraryTabs() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        List<String> home = d.screen();
        assertTrue(home.toString(), home.contains("Neon Coast"));
        d.tap("Songs");
        assertTrue(d.screen().contains("Night Drive"));
    }

    @Test
    public void secondTestStartsFresh() throws Exception {
        Device d = new Device().start(new File("stubs/library.tsv"));
        d.tap("Songs");
        d.tap("Night Drive");
        assertTrue(d.screen().toString(), d.screen().contains("Night Drive"));
    }
}
