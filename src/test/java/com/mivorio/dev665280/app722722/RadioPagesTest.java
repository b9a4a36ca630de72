package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.station.StationServer;

/** Each radio page's jobs, tried through the page's own code (see RadioPageJobs). */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesTest {
    @Test
    public void radio202483() throws Exception {
        RadioPageJobs.check(Radio202483.class);
    }

    @Test
    public void radio235731() throws Exception {
        RadioPageJobs.check(Radio235731.class);
    }

    /**
     * Radio235731's info on a file keeps the playlist's title (which RadioPageJobs finds) and
     * shows the file's tags as artist, album and year (its StreamInfoListener).
     */
    @Test
    public void radio235731ShowsTheTagsOfTheAsset() throws Exception {
        StationServer.ensureRunning(Paths.get(""));
        Device device = new Device();
        device.launch();
        device.row(Arrays.asList(device.current().getResources().getStringArray(R.array.activity_000_page_classes))
                .indexOf("Radio235731"));
        device.waitFor(2000);
        device.hold(1);
        device.pick(device.current().getString(R.string.audio_context_menu_track_info));
        for (int waited = 0; waited < 15000 && (device.dialog() == null || device.dialog().findViewById(R.id.title_text) == null); waited += 100) {
            device.waitFor(100);
        }
        String info = Device.rowText(device.dialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Mivorio Ensemble") && info.contains("Test Recordings") && info.contains("2019"));
    }

    @Test
    public void radio235733() throws Exception {
        RadioPageJobs.check(Radio235733.class);
    }

    @Test
    public void radio235734() throws Exception {
        RadioPageJobs.check(Radio235734.class);
    }

    @Test
    public void radio235735() throws Exception {
        RadioPageJobs.check(Radio235735.class);
    }

    @Test
    public void radio235736() throws Exception {
        RadioPageJobs.check(Radio235736.class);
    }
}
