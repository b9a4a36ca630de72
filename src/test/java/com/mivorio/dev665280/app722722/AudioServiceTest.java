/*
 * Tests AudioService under Robolectric with a playlist built from the Radio202483 resource arrays,
 * sending each action to it as a start command through its controller. A receiver turns each
 * STATE_CHANGED and ERROR broadcast into one string in heard, so that a test can assert the whole
 * sequence of states. The main looper's clock is moved with idleFor so that tracks play and end,
 * and StationServer.ensureRunning is called first so the items that stream have a server.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.station.StationServer;

/** AudioService's rules: its states, what it tells the pages, and where a track's end leads. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev665280.app722722.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry a broadcast: the state name, or the error message when there is none.
     */
    private final List<String> heard = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        StationServer.ensureRunning(Paths.get(""));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio202483_track_files,
                R.array.Radio202483_track_titles, R.array.Radio202483_track_descriptions, R.array.Radio202483_track_types).build();
        // The id is the page's class name: the first test expects the notification to open exactly
        // that activity.
        playlist.id = P + "Radio202483";
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // An ERROR broadcast carries no STATE extra, so its message fills its place.
                heard.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    private void send(String action, int index) {
        // Index -1 for the actions that name no track; each send is start 1 of the same service
        // instance.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Runs what the command posted, so the broadcasts have arrived before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeStopGoThroughTheStatesAndPlayInTheForeground() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals("Morning Tune", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Radio202483", page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("fromNotification", false));

        // 1.5 s on the clock, so the position at the pause is at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        int paused = service.getPosition();
        assertTrue(paused >= 1000);
        send(service.getPlayAction(), 1);
        // Play resumes where the pause left off, not from the start.
        assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 500);
        send(service.getStopAction(), -1);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasCurrentTrack());
        // With no current track the position is -1.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        // 4.1 s is enough for track 2 to end; with the playlist's starting repeat mode the service
        // then stops.
        shadowOf(Looper.getMainLooper()).idleFor(4100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(4100, TimeUnit.MILLISECONDS);
        // ALL_TRACKS went on from track 2 to index 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, another 4.1 s leaves the index at 0 and still playing.
        shadowOf(Looper.getMainLooper()).idleFor(4100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // Nothing is expected to answer at port 1 of the loopback address, so the item cannot be
        // prepared.
        playlist.getItem(2).uri = "http://127.0.0.1:1/remote.mp3";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // Only the error is heard, with no Preparing before it, and the service holds no item
        // afterwards.
        assertEquals(Arrays.asList("Unable to play Evening Signal"), heard);
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aPlayRequestForAPlaylistItDoesNotHoldLoadsItThenPlays() throws Exception {
        Intent load = Radio202483_PlaylistManager.createLoadIntent(app, "Radio202483_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service does not hold this playlist, so it sends the load intent instead and stays
        // stopped.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The manager tells the service from its worker thread.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        // join, then idle: whatever the worker posted to the main looper runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Tune", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
