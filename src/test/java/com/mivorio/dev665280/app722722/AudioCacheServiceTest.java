/*
 * Tests AudioCacheService under Robolectric against a local StationServer that serves the files
 * under stubs/station/files. Each test asks the cache service for a job, runs by hand each service
 * the app starts for it (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater)
 * through runStarted or run, and then turns the main looper with waitFor until a broadcast or
 * state shows the job ended. A receiver registered in setUp records every AudioCache broadcast and
 * the downloader's CANCELLED in arrival order, and received, count and statuses read that record
 * back. tearDown destroys each service controller kept in services, drops both cache map names
 * from the registry and stops the server.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev665280.app722722.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.station.StationServer;

/**
 * The cache jobs as AudioCacheService sets them out. Robolectric runs no started service by
 * itself, so each test runs the services the app asks for, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action and extra name the app uses, e.g. P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev665280.app722722.";
    /**
     * Two cache map names: recordsADownloadForAnotherCacheFileInThatFile switches between them,
     * and tearDown clears both from the registry.
     */
    private static final String CACHE_FILE = "test_cache.dat";
    private static final String OTHER_FILE = "other_cache.dat";

    private Application app;
    private StationServer station;
    private String url;
    private String tmpDir;
    /**
     * Every controller built here, the cache's own and each started one, so that tearDown can
     * destroy all of them.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    /**
     * Filled by recorder in arrival order; nothing clears it except the failure loop, which starts
     * each case afresh.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device points java.io.tmpdir at the app's cache directory when the app starts.
        tmpDir = System.getProperty("java.io.tmpdir");
        // Set before the cache service is created at the end of setUp; tearDown puts back the
        // value saved above.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Every URL in the tests is built from this server's baseUrl, and the download test
        // compares the served bytes with the file under stubs/station/files.
        station = StationServer.start(0, Paths.get("stubs/station/files"));
        url = station.baseUrl() + "/files/remote.mp3";
        IntentFilter filter = new IntentFilter();
        // Filter actions need the full prefixed name; these are the AudioCache broadcasts that
        // received and statuses look for.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent matches only when the filter holds each of its categories, so this lets
        // broadcasts that carry DEFAULT through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Last, after the receiver is registered, so anything the service broadcasts while it is
        // created is recorded too.
        startCache();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the map registry outlive a test.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A null map drops the file's entry from the registry, so the next test finds no map left
        // from this one.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(OTHER_FILE, null);
        station.stop();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() throws Exception {
        // True means the job was taken; the FileDownloader it asked for only runs once runStarted
        // hands it its intent.
        assertTrue(cache.downloadWithDefaults(url));
        runStarted(FileDownloader.class);
        // DOWNLOADED comes from the downloader's background thread, so a single idle of the looper
        // would not be enough.
        waitFor(() -> received("DOWNLOADED") != null);

        File file = new File(cache.getCachedPath(url));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/station/files/remote.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cache.hasCachedItem(url));
        // The exact list proves the item passed through no other state on the way.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenTheDownloadEnds() {
        Intent play = new Intent(P + "audio.action.PLAY").setClass(app, AudioService.class);
        // AUTOPLAY with a PendingIntent for AudioService's PLAY: the cache sends it once the file
        // is in place.
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Flags 0 and start id 1, as the system passes them to a first start.
        cacheController.withIntent(download).startCommand(0, 1);
        runStarted(FileDownloader.class);
        waitFor(() -> received("DOWNLOADED") != null);

        // runStarted already took the downloader's intent off the record, so the next started
        // service is the one the PendingIntent sent.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        // The entry and its file are set up directly, with no download.
        File file = putInCache(url);

        cacheController.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        waitFor(() -> received("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.hasCachedItem(url));
        // The entry itself stays, now READY, while its file and downloaded mark are gone.
        assertEquals(CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void cancelsARunningDownload() {
        // The live stream never ends by itself, so the download is still running when cancelled.
        String live = station.baseUrl() + "/live";
        // No runStarted before this call, so its FileDownloader intent is the next started
        // service.
        cache.downloadWithDefaults(live);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        waitFor(() -> cache.getCacheItem(live).state == CacheState.DOWNLOADING);
        // A second download waits in the downloader's queue behind the running one.
        cache.downloadWithDefaults(url);
        // Start id 2 delivers the second download to the same downloader instance, as a second
        // start of a running service would.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        cache.cancelDownload(live);
        // The cancel reaches the downloader as start 3; the item is CANCELLED at once, before the
        // transfer has ended.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(live).state);

        // The transfer ends at the end of the stream and keeps nothing; the queued one then runs.
        station.setStreamUp(false);
        // This DOWNLOADED belongs to url: the cancelled live transfer sends none.
        waitFor(() -> received("DOWNLOADED") != null);
        // Exactly one CANCELLED, sent when the live transfer ends.
        assertEquals(1, count(P + "FileDownloader.broadcast.CANCELLED"));
        String path = cache.getCachedPath(live);
        assertFalse(new File(path).exists());
        // Neither the finished file nor a partial file with the .part suffix is left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.hasCachedItem(live));
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(live).state);
        assertTrue(cache.hasCachedItem(url));
    }

    @Test
    public void savesTheCacheMapAndLoadsItAfterARestart() throws Exception {
        // switchFile starts an AudioCacheLoader; CACHE_FILE has not been saved yet, so its load
        // ends in ERROR.
        cache.switchFile(CACHE_FILE);
        runStarted(AudioCacheLoader.class);
        waitFor(() -> received("ERROR") != null); // no file yet
        File file = putInCache(url);
        // A progress value that only survives the restart if the saver wrote it and the loader
        // read it back.
        cache.setItemProgress(url, 42);
        cacheController.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStarted(AudioCacheSaver.class);
        waitFor(() -> received("SAVED") != null);

        // A new process: a new service and an empty map registry.
        services.remove(cacheController);
        // Taken out of services first so that tearDown does not destroy it a second time.
        cacheController.destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        startCache();
        // The new service loads the saved map again; it waits for LOADED, not ERROR, since the
        // file now exists.
        cache.switchFile(CACHE_FILE);
        runStarted(AudioCacheLoader.class);
        waitFor(() -> received("LOADED") != null);

        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
        assertEquals(file.getAbsolutePath(), cache.getCachedPath(url));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws Exception {
        cache.switchFile(CACHE_FILE);
        // Drops the loader's intent so that the next started service is the download.
        shadowOf(app).clearStartedServices(); // its load is not needed here
        cache.downloadWithDefaults(url);
        // Held back and run only after the switch, so the download ends while OTHER_FILE is the
        // current map.
        Intent download = shadowOf(app).getNextStartedService();
        cache.switchFile(OTHER_FILE);
        shadowOf(app).clearStartedServices(); // the save and load that go with the switch

        run(FileDownloader.class, download);
        // The downloader asks for AudioCacheUpdater from its background thread; the wait ends as
        // soon as that start is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted(AudioCacheUpdater.class);
        waitFor(() -> received("DOWNLOADED") != null);

        // Read from storage, not from the registry, to prove the record reached CACHE_FILE itself.
        AudioCacheMap saved = AudioCacheMap.load(app, CACHE_FILE);
        assertTrue(saved.isDownloaded(url));
        assertTrue(new File(saved.getPath(url)).exists());
    }

    @Test
    public void downloadsOnlyWhatIsNotCachedOrQueuedAlready() throws Exception {
        // An empty URL is refused outright and starts nothing.
        assertFalse(cache.downloadWithDefaults(""));
        // Nothing is downloading, so the download notification is gone again.
        assertTrue(shadowOf(cache).isForegroundStopped());

        putInCache(url);
        // True even though nothing is started: the URL is already cached, which ALREADY_IN_CACHE
        // reports once the looper runs.
        assertTrue(cache.downloadWithDefaults(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(url, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A cached entry is no download, so there is nothing to cancel.
        cache.cancelDownload(url);
        assertNull(shadowOf(app).getNextStartedService());

        String other = station.baseUrl() + "/files/live.mp3";
        assertTrue(cache.downloadWithDefaults(other));
        // The second request for the same URL is also true, yet only one FileDownloader start is
        // recorded, and the item stays QUEUED.
        assertTrue(cache.downloadWithDefaults(other));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.QUEUED, cache.getCacheItem(other).state);
    }

    @Test
    public void aFailedDownloadEndsInErrorAndKeepsNoFile() {
        // The status page is HTML, which the cache refuses; the missing file is a 404.
        String[][] cases = {{"/7.html", "Unacceptable content-type."}, {"/files/missing.mp3", "HTTP 404 Not Found"}};
        for (String[] failure : cases) {
            String bad = station.baseUrl() + failure[0];
            // Cleared each round so that received("ERROR") sees only this case's error.
            broadcasts.clear();
            cache.downloadWithDefaults(bad);
            runStarted(FileDownloader.class);
            waitFor(() -> received("ERROR") != null);

            assertEquals(failure[1], received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, cache.getCacheItem(bad).state);
            assertFalse(cache.hasCachedItem(bad));
            assertFalse(new File(cache.getCachedPath(bad)).exists());
        }
    }

    private void startCache() {
        // create() only: no start command, so the tests deliver the intents they need themselves.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        services.add(cacheController);
        cache = cacheController.get();
    }

    /** Runs the service the app asked to start last, as the system would. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Each call takes one intent off Robolectric's record of started services.
        return run(type, shadowOf(app).getNextStartedService());
    }

    private <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Fails at once when the app started a different service from the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A new instance each time, given the intent as start 1.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** A downloaded entry for the URL with its file in place, as a finished download leaves it. */
    private File putInCache(String trackUrl) throws IOException {
        AudioCacheMap map = cache.cacheMap;
        map.setChecksum(trackUrl, map.createChecksum(trackUrl));
        File file = new File(map.getPath(trackUrl));
        file.getParentFile().mkdirs();
        // Three bytes are enough, since the tests only check the file's path and whether it
        // exists.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        map.setDownloaded(trackUrl, true);
        map.setStatus(trackUrl, CacheState.DOWNLOADED);
        return file;
    }

    /** Runs the main looper while the services' background threads work. */
    private void waitFor(BooleanSupplier done) {
        // After 10 s the assertion fails with "timed out" instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // 10 ms between rounds gives the background threads time; within the limit that is
                // at most about 1000 rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent received(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                // A later match replaces an earlier one, so the newest broadcast of that name
                // wins.
                last = intent;
            }
        }
        return last;
    }

    /**
     * Takes the full action, unlike received, so it also counts FileDownloader's CANCELLED.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
                // The STATUS extra of each STATUS_CHANGE, in the order they arrived.
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }
}
