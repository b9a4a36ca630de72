/*
 * Tests Radio202483_PlaylistManager's save and load: a playlist built from the app's resource
 * arrays is saved through a SAVE intent, then loaded back under a one-day limit and with no limit.
 * The saved time in the JSON file is moved two days back so the same file is first too old and
 * then acceptable. ServiceDriver records the four broadcasts named below across the whole test,
 * and their order is checked at the end.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;

import android.app.Application;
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

/** Radio202483_PlaylistManager's rules: the status it keeps and the age a saved playlist may have. */
@RunWith(RobolectricTestRunner.class)
public class Radio202483PlaylistManagerTest {
    private static final String PM = "com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.";
    private static final String FILE = "Radio202483_playlist.json";
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceDriver driver = new ServiceDriver(PM + "broadcast.PLAYLIST_LOADED",
            PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");

    private PlaylistStatus load(long maxAge) {
        Intent load = Radio202483_PlaylistManager.createLoadIntent(app, FILE)
                .putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        ServiceDriver.run(Radio202483_PlaylistManager.class, load);
        return Radio202483_PlaylistManager.readStatus(app);
    }

    @Test
    public void aSavedPlaylistLoadsWhileYoungerThanTheMaxAge() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, load(DAY));

        // The four arrays give each item's file, title, description and track type.
        Playlist playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio202483_track_files,
                R.array.Radio202483_track_titles, R.array.Radio202483_track_descriptions, R.array.Radio202483_track_types).build();
        Radio202483_PlaylistManager.setCurrentPlaylist(playlist);
        ServiceDriver.run(Radio202483_PlaylistManager.class, new Intent(PM + "action.SAVE", null, app, Radio202483_PlaylistManager.class)
                .putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, Radio202483_PlaylistManager.readStatus(app));
        // Clears the held playlist so the title checked below has to come from the loaded file.
        Radio202483_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, load(DAY));
        // The third title in the resource array is expected to be "Evening Signal".
        assertEquals("Evening Signal", Radio202483_PlaylistManager.getCurrentPlaylist().getItem(2).title);

        // Saved two days ago: too old for a one-day limit, fine without a limit.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("saved", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));
        // With saved moved back 2 × 86400000 ms, a one-day limit rejects the file and a limit of 0
        // accepts it.
        assertEquals(PlaylistStatus.STALE, load(DAY));
        assertEquals(PlaylistStatus.FRESH, load(0));

        // Five broadcasts, one per service run: the empty load, the save, the fresh load, the
        // stale load and the load with no limit.
        assertEquals(Arrays.asList(PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_SAVED",
                PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_LOADED"),
                driver.actions());
    }
}
