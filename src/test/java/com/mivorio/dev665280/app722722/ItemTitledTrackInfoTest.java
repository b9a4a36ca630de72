package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.station.StationServer;

/**
 * Pages whose track info on a file keeps the playlist's title (which RadioPageJobs finds) and
 * shows the file's tags only as artist, album and year (their $16 InfoCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTitledTrackInfoTest {
    @Test
    public void radio202476ShowsTheTagsOfTheAsset() throws Exception {
        assertAssetTagsShown("Radio202476");
    }

    @Test
    public void radio202477ShowsTheTagsOfTheAsset() throws Exception {
        assertAssetTagsShown("Radio202477");
    }

    @Test
    public void radio202480ShowsTheTagsOfTheAsset() throws Exception {
        assertAssetTagsShown("Radio202480");
    }

    private static void assertAssetTagsShown(String page) throws Exception {
        StationServer.ensureRunning(Paths.get(""));
        Device device = new Device();
        device.launch();
        device.row(Arrays.asList(device.current().getResources().getStringArray(R.array.activity_000_page_classes)).indexOf(page));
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
