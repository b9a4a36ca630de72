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
    public void radio202479() throws Exception {
        RadioPageJobs.check(Radio202479.class);
    }

    /** Radio202479's TrackInfoCallback keeps the playlist's title and shows the file's tags. */
    @Test
    public void radio202479ShowsTheTagsOfTheAsset() throws Exception {
        assertShowsTheTagsOfTheAsset("Radio202479");
    }

    @Test
    public void radio202482() throws Exception {
        RadioPageJobs.check(Radio202482.class);
    }

    /** Radio202482's TrackInfoLoadCallback keeps the playlist's title and shows the file's tags. */
    @Test
    public void radio202482ShowsTheTagsOfTheAsset() throws Exception {
        assertShowsTheTagsOfTheAsset("Radio202482");
    }

    @Test
    public void radio202483() throws Exception {
        RadioPageJobs.check(Radio202483.class);
    }

    @Test
    public void radio235737() throws Exception {
        RadioPageJobs.check(Radio235737.class);
    }

    @Test
    public void radio235738() throws Exception {
        RadioPageJobs.check(Radio235738.class);
    }

    @Test
    public void radio235739() throws Exception {
        RadioPageJobs.check(Radio235739.class);
    }

    @Test
    public void radio235740() throws Exception {
        RadioPageJobs.check(Radio235740.class);
    }

    @Test
    public void radio235741() throws Exception {
        RadioPageJobs.check(Radio235741.class);
    }

    @Test
    public void radio235748() throws Exception {
        RadioPageJobs.check(Radio235748.class);
    }

    @Test
    public void radio235749() throws Exception {
        RadioPageJobs.check(Radio235749.class);
    }

    @Test
    public void radio235750() throws Exception {
        RadioPageJobs.check(Radio235750.class);
    }

    @Test
    public void radio235751() throws Exception {
        RadioPageJobs.check(Radio235751.class);
    }

    @Test
    public void radio235752() throws Exception {
        RadioPageJobs.check(Radio235752.class);
    }

    @Test
    public void radio235753() throws Exception {
        RadioPageJobs.check(Radio235753.class);
    }

    @Test
    public void radio235754() throws Exception {
        RadioPageJobs.check(Radio235754.class);
    }

    @Test
    public void radio235755() throws Exception {
        RadioPageJobs.check(Radio235755.class);
    }

    /** Radio235755's InfoCallback keeps the playlist's title and shows the file's tags. */
    @Test
    public void radio235755ShowsTheTagsOfTheAsset() throws Exception {
        assertShowsTheTagsOfTheAsset("Radio235755");
    }

    @Test
    public void radio235756() throws Exception {
        RadioPageJobs.check(Radio235756.class);
    }

    /**
     * The track info of the page's asset (row 1) shows the file's artist, album and year, which
     * RadioPageJobs does not look for on pages that keep the playlist's title.
     */
    private static void assertShowsTheTagsOfTheAsset(String page) throws Exception {
        StationServer.ensureRunning(Paths.get(""));
        Device device = new Device();
        device.launch();
        device.row(Arrays.asList(device.current().getResources().getStringArray(R.array.activity_000_page_classes))
                .indexOf(page));
        device.waitFor(2000);
        device.hold(1);
        device.pick(device.current().getString(R.string.audio_context_menu_track_info));
        for (int waited = 0; waited < 15000 && (device.dialog() == null || device.dialog().findViewById(R.id.title_text) == null); waited += 100) {
            device.waitFor(100);
        }
        String info = Device.rowText(device.dialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Mivorio Ensemble") && info.contains("Test Recordings") && info.contains("2019"));
    }
}
