package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.station.StationServer;

/** Radio202483's jobs, with the services run as the device would run them. */
@RunWith(RobolectricTestRunner.class)
public class Radio202483Test {
    private static final String LIVE = "http://127.0.0.1:8765/live";
    private static final String REMOTE = "http://127.0.0.1:8765/files/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Radio202483> controller;
    private Radio202483 page;

    @Before
    public void setUp() throws Exception {
        StationServer.ensureRunning(Paths.get(""));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        controller = Robolectric.buildActivity(Radio202483.class).setup();
        page = controller.get();
        runDevice();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        DataSource.reset();
    }

    /** Runs the services the app started, and those they start, until none is left. */
    @SuppressWarnings("unchecked")
    private void runDevice() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists bound intents with the started ones; the page binds the cache
                // service with an intent without action, and starts it only with actions.
                if (intent.getAction() != null) {
                    cache.withIntent(intent).startCommand(0, 1);
                }
            } else {
                ServiceDriver.run((Class<? extends IntentService>) type, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ServiceDriver.sleep();
            runDevice();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        page.findViewById(id).performClick();
        runDevice();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private void pick(int row, String title) throws Exception {
        row(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                runDevice();
                return;
            }
        }
        throw new AssertionError("No " + title + " in the menu");
    }

    /** The track info dialog's view, once the lookup for the row is done. */
    private View trackInfo(int row) throws Exception {
        pick(row, "Track info");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A device prepares the dialog each time it is shown, Robolectric only when it is made.
        page.removeDialog(2);
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensListsItsTracksAndPlaysTheFirst() {
        assertEquals("Mivorio Test Station (live)", text(row(0), R.id.row_title));
        assertEquals("Morning Tune", text(row(1), R.id.row_title));
        assertEquals("A track on the station's server.", text(row(2), R.id.row_description));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals("Mivorio Test Station (live)", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(PlaylistStatus.SAVED, Radio202483_PlaylistManager.readStatus(page));
    }

    @Test
    public void aRowTapPlaysItsTrackAndTheControlsFollow() throws Exception {
        row(1).performClick();
        runDevice();
        assertEquals("Morning Tune", audio.get().getCurrentItem().title);
        assertEquals("Morning Tune", text(page.getWindow().getDecorView(), R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void theControlsPausePlayMoveAndStop() throws Exception {
        tap(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        tap(R.id.next);
        assertEquals("Morning Tune", text(page.getWindow().getDecorView(), R.id.track_title));
        tap(R.id.next);
        tap(R.id.prev);
        assertEquals("Morning Tune", audio.get().getCurrentItem().title);
        tap(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(page.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNext() throws Exception {
        row(2).performClick();
        runDevice();
        // The repeat button always turns repeat to the current track.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(4100, TimeUnit.MILLISECONDS);
        assertEquals("Evening Signal", audio.get().getCurrentItem().title);

        // Without repeat, the last track's end stops playback unless shuffle picks another one.
        shadowOf(page).clickMenuItem(R.id.repeat_mode_off);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(4100, TimeUnit.MILLISECONDS);
        assertTrue(audio.get().isPlaying());
        assertNotEquals("Evening Signal", audio.get().getCurrentItem().title);
    }

    @Test
    public void refreshRebuildsThePlaylistThroughTheManager() throws Exception {
        Playlist before = audio.get().getPlaylist();
        shadowOf(page).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runDevice();
        Playlist after = audio.get().getPlaylist();
        assertNotSame(before, after);
        assertEquals(3, after.size());
        // The track that plays stays the current one.
        assertEquals(0, after.getCurrentIndex());
        assertTrue(audio.get().isPlaying());
        assertEquals(PlaylistStatus.SAVED, Radio202483_PlaylistManager.readStatus(page));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsTheStationsStatusOrTheFilesTags() throws Exception {
        View live = trackInfo(0);
        assertTrue(text(live, R.id.title_text).startsWith("Mivorio Test Station (live)\n\n"));
        assertTrue(text(live, R.id.shoutcast_text).startsWith("Station is on the air\nListeners: "));
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());

        AssetFileDescriptor asset = app.getAssets().openFd("audio/sample.mp3");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tune");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        View file = trackInfo(1);
        assertEquals("Morning Tune", text(file, R.id.title_text));
        assertEquals("Mivorio Ensemble", text(file, R.id.artist_text));
        assertEquals("2019", text(file, R.id.year_text));
        assertEquals(View.GONE, file.findViewById(R.id.album_text).getVisibility());
        assertEquals("A track that comes with the app.", text(file, R.id.description_text));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Signal");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Sessions");
        View remote = trackInfo(2);
        assertEquals("Evening Signal", text(remote, R.id.title_text));
        assertEquals("Remote Sessions", text(remote, R.id.album_text));
    }

    @Test
    public void shareSendsWhatPlaysOrTheTrackPressed() throws Exception {
        shadowOf(page).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Test Station (live) " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));

        pick(2, "Share");
        assertEquals("Listening to Evening Signal " + REMOTE, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackCachedOnRequestPlaysWhenItsDownloadEnds() throws Exception {
        pick(2, "Save offline and play");
        waitFor(() -> audio.get().getCurrentItem() != null && "Evening Signal".equals(audio.get().getCurrentItem().title));
        assertTrue(cache.get().hasCachedItem(REMOTE));
        controller.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.start();
    }
}
