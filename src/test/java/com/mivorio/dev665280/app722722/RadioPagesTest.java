/*
 * Runs the whole walk-through of RadioPageJobs once for each radio page class, one test method per
 * page, so a failing page shows up under its own test name. Each check starts the stub station
 * server and drives a fresh Device from the start's list through the page and back. The last test
 * does not use RadioPageJobs: it opens Radio235742 directly and feeds its track-info callback a
 * stream lookup that cannot succeed. It then reads the toast and the dialog that the failure
 * leaves behind.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

/** Each radio page's jobs, tried through the page's own code (see RadioPageJobs). */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesTest {
    /**
     * Each of these tests hands only the page class to RadioPageJobs.check. The page is found in
     * the start's list by its simple name. Any timed-out wait fails with that name first, for
     * example "Radio202475: the first track plays".
     */
    @Test
    public void radio202475() throws Exception {
        RadioPageJobs.check(Radio202475.class);
    }

    @Test
    public void radio202476() throws Exception {
        RadioPageJobs.check(Radio202476.class);
    }

    @Test
    public void radio202477() throws Exception {
        RadioPageJobs.check(Radio202477.class);
    }

    @Test
    public void radio202478() throws Exception {
        RadioPageJobs.check(Radio202478.class);
    }

    @Test
    public void radio202479() throws Exception {
        RadioPageJobs.check(Radio202479.class);
    }

    @Test
    public void radio202480() throws Exception {
        RadioPageJobs.check(Radio202480.class);
    }

    @Test
    public void radio202481() throws Exception {
        RadioPageJobs.check(Radio202481.class);
    }

    @Test
    public void radio202482() throws Exception {
        RadioPageJobs.check(Radio202482.class);
    }

    @Test
    public void radio202483() throws Exception {
        RadioPageJobs.check(Radio202483.class);
    }

    @Test
    public void radio202484() throws Exception {
        RadioPageJobs.check(Radio202484.class);
    }

    @Test
    public void radio202485() throws Exception {
        RadioPageJobs.check(Radio202485.class);
    }

    @Test
    public void radio235730() throws Exception {
        RadioPageJobs.check(Radio235730.class);
    }

    @Test
    public void radio235731() throws Exception {
        RadioPageJobs.check(Radio235731.class);
    }

    @Test
    public void radio235732() throws Exception {
        RadioPageJobs.check(Radio235732.class);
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
    public void radio235742() throws Exception {
        RadioPageJobs.check(Radio235742.class);
    }

    @Test
    public void radio235745() throws Exception {
        RadioPageJobs.check(Radio235745.class);
    }

    @Test
    public void radio235746() throws Exception {
        RadioPageJobs.check(Radio235746.class);
    }

    @Test
    public void radio235747() throws Exception {
        RadioPageJobs.check(Radio235747.class);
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

    @Test
    public void radio235756() throws Exception {
        RadioPageJobs.check(Radio235756.class);
    }

    @Test
    public void radio235757() throws Exception {
        RadioPageJobs.check(Radio235757.class);
    }

    /**
     * Radio235742 alone tells of a live stream whose information could not be fetched: a toast,
     * then the track info with the item's own title and no station lines.
     */
    @Test
    public void radio235742TellsOfAFailedStreamLookup() throws Exception {
        // The stub station has to be up before the launch, just as in RadioPageJobs.check. The
        // empty path resolves to the working directory.
        StationServer.ensureRunning(Paths.get(""));
        Device device = new Device();
        device.launch();
        Context app = RuntimeEnvironment.getApplication();
        // The row comes from the page's position in the start's list array. Unlike
        // RadioPageJobs.open, this does not first assert that the name is present in the list.
        device.row(Arrays.asList(app.getResources().getStringArray(R.array.activity_000_page_classes)).indexOf("Radio235742"));
        Radio235742 page = (Radio235742) device.current();
        // The item's address is port 1 on the loopback host instead of the stub station, so
        // fetching its stream information fails. Its own title, "Gone Station", is what the dialog
        // is expected to show in place of station lines.
        AudioItem unreachable = new AudioItem("http://127.0.0.1:1/live", "Gone Station", "", "stream");
        // TrackInfoCallback is an inner class of the page, so it is created through the page
        // instance. The task looks up the item's uri and reports the result to that callback,
        // which in turn raises the toast and opens the dialog checked below.
        new StreamInfoTask2(page.new TrackInfoCallback(unreachable)).execute(unreachable.uri);
        // Polls in 100 ms steps for about 5 seconds at most. Unlike RadioPageJobs.waitUntil, it
        // does not fail when time runs out: a toast that never came arrives at the assertEquals
        // below as null.
        for (int waited = 0; device.toast() == null && waited < 5000; waited += 100) {
            device.waitFor(100);
        }
        assertEquals(app.getString(R.string.unable_to_get_track_info), device.toast());
        // The dialog's texts are collected across its whole decor view, as in
        // RadioPageJobs.trackInfoText. The dialog is not dismissed afterwards.
        String info = Device.rowText(device.dialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Gone Station"));
        assertFalse(info, info.contains(app.getString(R.string.metadata_status_online)));
    }
}
