/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests are caught on the main thread in onStartCommand. Each step records its
 * progress as a PlaylistStatus in the status field and in private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can read it without a service instance. Results go out
 * through LocalBroadcastManager as loaded, not-loaded, expanded, saved or error broadcasts. The
 * static currentPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it,
 * so a playlist must be loaded or set before it can be expanded or saved.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235745_PlaylistManager extends IntentService {

    /**
     * The action strings used below, such as action.LOAD and broadcast.ERROR, begin with this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.";
    }

    /**
     * Created in onCreate, so every broadcast sent from onHandleIntent can rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // tracks whether the user wants to cancel anything
    private volatile boolean cancelled;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    public Radio235745_PlaylistManager() {
        super("Radio235745_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the freshness check; a LOAD intent without this
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent newLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.LOAD",
                null, ctxt, Radio235745_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
        // 0 means the playlist may be of any age
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Attempts to load a playlist from file.
     *
     * @param filename (in)
     * @param freshnessAgeMax (in) Longest time in milliseconds since the
     * playlist was last saved that it is still accepted. A value of less
     * than 1 means that there is no time limit.
     * @return Playlist loaded, or null if loading failed, was cancelled
     * or the playlist found is too old.
     */
    private Playlist loadPlaylist(String filename, long freshnessAgeMax) {
        // Kept in the field rather than a local so a CANCEL arriving in onStartCommand can mark
        // this loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist pl = null;
        try {
            // Taken before load, so the time spent loading does not count toward the playlist's
            // age.
            final long tstampNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; onHandleIntent then
            // decides what to report. A failed load sets ERROR_LOADING.
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return pl;
            }
            final long tstamp = loader.timestamp;
            if (freshnessAgeMax > 0) {
                // See if loaded playlist is new enough
                final long delta = tstampNow - tstamp;
                // With freshnessAgeMax 5000, a playlist saved at 4000 and checked at 10000 gives
                // delta 6000 and is STALE; one saved at 6000 gives 4000 and is accepted; a saved
                // time after now gives a negative delta and is also STALE.
                if (delta < 0 || delta > freshnessAgeMax) {
                    // playlist too old (or newer than the system clock) -- discarding
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
            }
            pl = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
            return pl;
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException must be caught before IOException, its superclass, or this
            // handler would be unreachable and the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the status written by setStatus, giving UNKNOWN if none has been stored yet; valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(SP_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_STATUS_KEY)) {
            s = PlaylistStatus.valueOf(prefs.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Preferences file and key shared by setStatus and readStatus; both must match for the static
     * status checks to see the service's progress.
     */
    private static final String SP_TAG = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager";
    private static final String SP_STATUS_KEY = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus s = readStatus(ctxt);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus s = readStatus(ctxt);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast; nothing is written.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field; onDestroy skips cancelling it while the status is
        // SAVING, so a save in progress is not marked cancelled.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Sent only after save returns without an IOException, and carries the filename so
            // receivers can tell which file was written.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it; commit writes synchronously, so readStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(SP_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_STATUS_KEY, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running or pending load as cancelled, but not while a save is in progress, and
        // cancels a running or pending expansion before the service is torn down.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can deliver a null intent; there is nothing to handle then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            // default maximum age of the playlist is one day
            final long freshnessAgeMax = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING, before any file
            // access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist pl = loadPlaylist(filename, freshnessAgeMax);
            // A cancel overrides whatever status loadPlaylist set, so receivers get
            // CANCELLED_LOADING rather than STALE or ERROR_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl == null) {
                // playlist load was unsuccessful. Broadcast.
                Intent intent1 = new Intent();
                intent1.setAction("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                intent1.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent1);

                return;
            }
            if (pl != null) {
                // playlist load was successful. Broadcast.
                Intent intent1 = new Intent();
                intent1.setAction("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers that call getCurrentPlaylist on
                // PLAYLIST_LOADED see the new playlist.
                currentPlaylist = pl;
                intent1.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
                intent1.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(intent1);
                return;
            }
        }
        else if ("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            boolean success;
            Playlist pl = null;

            // EXPAND works on the playlist already held in currentPlaylist; with none, it fails
            // with ERROR_EXPANDING and no playlist id.
            Playlist plLoaded = Radio235745_PlaylistManager.getCurrentPlaylist();
            String playlistId = (plLoaded != null) ? plLoaded.id : null;

            if (plLoaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Each resource id defaults to 0 when its extra is absent, and getStringArray rejects
            // 0 with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string check, so with SAVE_AFTER_EXPANDING set,
            // savePlaylist is still called and reports ERROR_SAVING.
            final boolean doSaveAfter =
                    (! "".equals(filename))  &&
                            intent.getBooleanExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Resources res;
            // A cancel that arrived before expansion started ends the request without building
            // anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plLoaded.id);
                return;
            }
            else if (plLoaded != null && (res = getResources()) != null) {

                expander = new Playlist.PlaylistExpander(plLoaded.id, plLoaded.name);
                success = (expander != null);
                if (success) {
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypeIds = res.getStringArray(trackTypesResId);

                    // Copies the repeat, shuffle and sequence settings so the expanded playlist
                    // keeps those of the loaded one.
                    Playlist.PlaylistExpander exp = expander;
                    exp.repeatMode = plLoaded.repeatMode;
                    exp.repeatEntireList = plLoaded.repeatEntireList;
                    exp.shuffleMode = plLoaded.shuffleMode;
                    exp.sequence = plLoaded.sequence;

                    pl = exp.expand(files, titles, descriptions, trackTypeIds).build();
                }
            }
            // Checked after expand so a cancel received during expansion is reported as
            // CANCELLED_EXPANDING even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (pl != null) {
                // playlist expand was successful. Broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(pl);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (pl != null) {
                Intent intent1 = new Intent();
                intent1.setAction("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one before the broadcast, so a
                // following SAVE writes the expanded version.
                currentPlaylist = pl;
                intent1.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(intent1);
            }

            // Saving runs only after the expanded playlist is broadcast, and its status replaces
            // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
            if (doSaveAfter) {
                savePlaylist(pl, filename);
            }
        }
        else if ("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");

            // Saves whatever playlist is current; if none was loaded or set, savePlaylist reports
            // ERROR_SAVING.
            Playlist pl = getCurrentPlaylist();

            savePlaylist(pl, filename);
        }
        else if ("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.CANCEL".equals(action)) {
            // cancel is handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent processes intents one at a time,
        // so a queued CANCEL would only run after the work it is meant to stop.
        if (intent != null &&
                "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Checked by onHandleIntent before expanding and after loading, in addition to the
            // loader and expander cancel states set below.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
