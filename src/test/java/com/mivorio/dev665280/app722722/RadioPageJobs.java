package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

/**
 * The jobs every radio page offers, tried as a user would: opened from the start's list, its
 * tracks listed, played from the rows and the controls, shuffle and repeat, track info on each
 * track, share, the remote file saved offline (and played) and deleted, refresh, back.
 * A page's tracks are, in order, the live stream, the file in the assets and the station's file.
 * The caller's test names DeviceShadows in its config.
 */
final class RadioPageJobs {
    private static final long LONG_WAIT = 15000;

    private final Class<? extends Activity> pageClass;
    private final String name;
    private final Device device = new Device();
    private final Context app = RuntimeEnvironment.getApplication();

    private RadioPageJobs(Class<? extends Activity> pageClass) {
        this.pageClass = pageClass;
        this.name = pageClass.getSimpleName();
    }

    static void check(Class<? extends Activity> pageClass) throws Exception {
        StationServer.ensureRunning(Paths.get(""));
        new RadioPageJobs(pageClass).run();
    }

    private void run() throws Exception {
        open();
        playFromTheRowsAndTheControls();
        shuffleAndRepeat();
        trackInfo();
        share();
        saveOfflineAndDelete();
        refresh();
        device.back();
        assertEquals(Activity000.class, device.current().getClass());
    }

    /** Opens the page from the start's list; its tracks are listed and the first one plays. */
    private void open() {
        device.launch();
        List<String> pages = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_page_classes));
        assertTrue(name + " is in the start's list", pages.contains(name));
        device.row(pages.indexOf(name));
        assertEquals(pageClass, page().getClass());
        waitUntil("the playlist is listed", () -> rowCount() == titles().length);
        for (int i = 0; i < titles().length; i++) {
            assertTrue(rowText(i), rowText(i).contains(titles()[i]));
        }
        waitUntil("the first track plays", () -> plays(0));
    }

    private void playFromTheRowsAndTheControls() {
        device.row(1);
        waitUntil("the tapped track plays", () -> plays(1));
        assertEquals(titles()[1], text(R.id.track_title));
        device.waitFor(1500);
        assertTrue(text(R.id.time_current).matches("0:0[1-9]"));
        device.tap("pause");
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, page().findViewById(R.id.play).getVisibility());
        device.tap("play");
        waitUntil("play resumes", () -> audio().isPlaying());
        device.tap("next");
        waitUntil("next plays the third track", () -> plays(2));
        device.tap("prev");
        waitUntil("previous plays the second track", () -> plays(1));
        device.tap("stop");
        assertTrue(audio().isStopped());
    }

    /** Under repeat of one track the track plays again when it ends; shuffle is set on the list. */
    private void shuffleAndRepeat() {
        device.menu("repeat_mode_single");
        device.row(1);
        waitUntil("the track plays", () -> plays(1));
        device.waitFor(6000);
        assertTrue("under repeat one the track plays again", plays(1));
        device.menu("repeat_mode_off");
        waitUntil("without repeat the next track follows", () -> plays(2));
        device.menu("shuffle_mode_on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        device.menu("shuffle_mode_off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        // The controls' indicators step through the modes and back.
        device.tap("indicator_shuffle");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        device.tap("indicator_shuffle");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            device.tap("indicator_repeat");
            assertEquals(mode, audio().getPlaylist().repeatMode);
        }
        device.tap("stop");
    }

    /** The live stream's info is the station's status; the asset's is its own tags. */
    private void trackInfo() {
        String liveInfo = trackInfoText(0);
        assertTrue(liveInfo, liveInfo.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(liveInfo, liveInfo.contains("Bitrate: 64 kbit/s"));
        assertShowsTags(1, "Morning Tune", "Mivorio Ensemble");
        assertShowsTags(2, "Evening Signal", "Loopback Quartet");
    }

    /** A file's info shows its own tags: its artist, or its title where the playlist names it otherwise. */
    private void assertShowsTags(int row, String tagTitle, String tagArtist) {
        String info = trackInfoText(row);
        assertTrue(info, info.contains(tagArtist) || (!titles()[row].contains(tagTitle) && info.contains(tagTitle)));
    }

    private String trackInfoText(int row) {
        device.hold(row);
        device.pick(app.getString(R.string.audio_context_menu_track_info));
        waitUntil("the track info shows", () -> device.dialog() != null && device.dialog().findViewById(R.id.title_text) != null);
        Dialog dialog = device.dialog();
        String text = Device.rowText(dialog.getWindow().getDecorView());
        device.button("positive");
        return text;
    }

    private void share() {
        device.row(1);
        device.menu("share");
        Intent shared = device.outsideActivities().get(device.outsideActivities().size() - 1);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
        device.tap("stop");
    }

    /** The station's file is saved into the cache and played when saved, then deleted again. */
    private void saveOfflineAndDelete() {
        device.hold(2);
        device.pick(app.getString(R.string.audio_context_menu_cache_and_play));
        waitUntil("the file is saved offline", () -> cachedFiles().length == 1);
        waitUntil("the saved file plays", () -> plays(2));
        device.tap("stop");
        device.hold(2);
        device.pick(app.getString(R.string.audio_context_menu_delete_cache));
        waitUntil("the offline copy is deleted", () -> cachedFiles().length == 0);
    }

    private File[] cachedFiles() {
        File[] files = new File(System.getProperty("java.io.tmpdir"), "audio").listFiles(f -> !f.getName().endsWith(".part"));
        return files != null ? files : new File[0];
    }

    /** Refresh expands the playlist again through the page's manager, which saves it anew. */
    private void refresh() {
        long saved = savedAt();
        device.waitFor(20);
        device.menu("refresh");
        waitUntil("the manager saves the refreshed playlist", () -> savedAt() > saved);
        assertEquals(titles().length, rowCount());
    }

    private long savedAt() {
        File file = app.getFileStreamPath(name + "_playlist.json");
        try {
            return file.exists() ? new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getLong("saved") : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private Activity page() {
        return device.current();
    }

    private AudioService audio() {
        return device.service(AudioService.class);
    }

    /** The audio service plays the page's track at the index. */
    private boolean plays(int index) {
        AudioService audio = audio();
        return audio != null && audio.isPlaying() && audio.getCurrentItem() != null && audio.getCurrentItem().isSameAs(track(index));
    }

    private String[] array(String kind) {
        Resources res = app.getResources();
        return res.getStringArray(res.getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private String[] titles() {
        return array("titles");
    }

    private AudioItem track(int index) {
        return new AudioItem(array("files")[index], titles()[index], array("descriptions")[index], array("types")[index]);
    }

    private int rowCount() {
        RecyclerView list = (RecyclerView) page().findViewById(R.id.recycler);
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    private String rowText(int index) {
        RecyclerView list = (RecyclerView) page().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(index));
        list.getAdapter().bindViewHolder(holder, index);
        return ((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        TextView view = (TextView) page().findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    private void waitUntil(String what, BooleanSupplier done) {
        for (long waited = 0; !done.getAsBoolean(); waited += 100) {
            assertFalse(name + ": " + what, waited > LONG_WAIT);
            device.waitFor(100);
        }
    }
}
