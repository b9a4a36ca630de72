/*
 * Tests Radio202475_PlaylistManager by running it on intents through ServiceDriver, which records
 * the broadcasts named when it is built. The first test writes a status straight into the
 * manager's shared preferences and checks the answers of the three queries the page uses. The
 * second expands a playlist from resource arrays and saves it, then loads it back under different
 * age limits, making the file older by rewriting its saved time. Its steps must run in this order,
 * because the recorded broadcasts pile up over the whole test and are checked together near its
 * end.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Radio202475_PlaylistManager, written for its page: the checks the page asks of it, and an
 * expanded playlist saved and loaded back while younger than the max age.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio202475PlaylistManagerTest {
    /**
     * The trailing dot lets action and broadcast names be appended; without it the prefix is the
     * preferences name used in assertChecks.
     */
    private static final String PM = "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";
    private static final String FILE = "Radio202475_playlist.json";
    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 = 86400000 milliseconds.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceDriver driver = new ServiceDriver(PM + "broadcast.PLAYLIST_LOADED",
            PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_SAVED",
            PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.ERROR");

    /** The page loads unless the manager loads or expands, saves unless it saves or expands. */
    @Test
    public void thePagesChecksFollowTheStoredStatus() {
        assertChecks(PlaylistStatus.LOADING, true, false, false);
        assertChecks(PlaylistStatus.EXPANDING, true, true, true);
        assertChecks(PlaylistStatus.SAVING, false, false, true);
        assertChecks(PlaylistStatus.SAVED, false, false, false);
    }

    private void assertChecks(PlaylistStatus status, boolean managed, boolean refresh, boolean saved) {
        // commit writes synchronously, so the status is stored before the static queries below
        // read it.
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
        assertEquals(status, Radio202475_PlaylistManager.getStatus(app));
        assertEquals(status + " isManaged", managed, Radio202475_PlaylistManager.isManaged(app));
        assertEquals(status + " shouldRefresh", refresh, Radio202475_PlaylistManager.shouldRefresh(app));
        assertEquals(status + " isSaved", saved, Radio202475_PlaylistManager.isSaved(app));
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsWhileYoungerThanTheMaxAge() throws Exception {
        // Nothing has been saved yet, so the first load reports NOT_FOUND and sends the first
        // PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));

        Playlist.PlaylistExpander page = new Playlist.PlaylistExpander(app);
        // The class name set here as the id is checked on the loaded playlist further down.
        page.id = Radio202475.class.getName();
        Radio202475_PlaylistManager.setPlaylist(page.build());
        ServiceDriver.run(Radio202475_PlaylistManager.class, new Intent(PM + "action.EXPAND", null, app, Radio202475_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio202475_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio202475_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio202475_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio202475_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes one run both expand and save, hence SAVED here and the two
        // broadcasts for it in the list below.
        assertEquals(PlaylistStatus.SAVED, Radio202475_PlaylistManager.getStatus(app));
        // Clears the playlist handed to the manager before it is loaded back from the file.
        Radio202475_PlaylistManager.setPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, load(DAY));
        Playlist loaded = Radio202475_PlaylistManager.getLoadedPlaylist();
        assertEquals(Radio202475.class.getName(), loaded.id);
        // The third item's title must match the third entry of the titles resource array.
        assertEquals(app.getResources().getStringArray(R.array.Radio202475_track_titles)[2], loaded.getItem(2).title);

        // Saved two days ago: too old for a one-day limit, fine without a limit.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Sets saved to now minus 2 × 86400000 ms, twice the one-day limit.
        Files.write(file.toPath(), json.put("saved", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals(PlaylistStatus.FRESH, load(0));

        // The six broadcasts in order: the first empty load, the expand and the save, the fresh
        // load, the stale load, and the load with no limit.
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_EXPANDED",
                PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_LOADED"), driver.actions());

        // A file that holds no playlist is a failed load, not one still running.
        Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // Loaded with no age limit, so only the unreadable contents can make it fail.
        assertEquals(PlaylistStatus.ERROR_LOADING, load(0));
    }

    private PlaylistStatus load(long maxAge) {
        // The max age is added on top of the extras the manager's own load intent carries; 0 means
        // no limit, as load(0) shows.
        Intent load = Radio202475_PlaylistManager.buildLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        ServiceDriver.run(Radio202475_PlaylistManager.class, load);
        return Radio202475_PlaylistManager.getStatus(app);
    }
}
