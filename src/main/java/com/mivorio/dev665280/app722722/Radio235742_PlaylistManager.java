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

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread so it can reach work already running. Status is
 * mirrored into shared preferences so static callers can read it without the instance.
 */
public class Radio235742_PlaylistManager extends IntentService {
    /**
     * The one loaded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Get an intent that loads the given playlist file regardless of its age.
     *
     * @param context  Context object to create intent with.
     * @param filename The name of the file in internal storage to load
     * @return Intent to pass to {@link Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235742_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms, which is one day.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Perform the loading and decoding of the specified playlist file
     *
     * @param filename     Name of playlist file to load
     * @param maxAgeMillis Maximum age in milliseconds - older files aren't loaded
     * @return Playlist decoded (null if error)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader is made for every load. The field is volatile so onDestroy and
        // onStartCommand on the main thread can see and cancel it.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist plist = null;

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A loader cancelled meanwhile is treated as cancelled by onHandleIntent,
                // so nothing is decoded and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // See if it's too old
                    long fileAge = now - playlistFile.timestamp;
                    // A negative age (modified time in the future) also counts as stale. Example:
                    // with maxAge 86400000, a file modified 25 h ago gives 90000000, which is
                    // STALE.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Nothing is broadcast here; onHandleIntent sends BROADCAST_NOT_LOADED
                        // carrying STALE.
                        return null;
                    }

                    // Decode the data to fill in playlist
                    plist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before loadedPlaylist is set and before
                    // BROADCAST_LOADED goes out in onHandleIntent.
                    AudioService.onPlaylistLoaded(plist);
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, not found, I/O error, or a finished or failed loader.
        return plist;
    }

    /**
     * Get the current status of the playlist.
     *
     * @param context Context for where this is being called.
     * @return The current status, from the preferences. UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        // The contains check keeps UNKNOWN when no status has ever been stored.
        if (settings != null && settings.contains("STATUS")) {
            String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant breaks reading stored values.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * The full namespace for constants in this class
     */
    public static String getPrefix() {
        // Returns the same string as PREFIX; keep the two in step.
        return "com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.";
    }

    /**
     * Also the shared-preferences file name; changing it loses the stored status.
     */
    static final String PREFIX = "com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.";

    /**
     * Broadcasts sent from this service
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Actions for this service
     */
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Extras that this service recognizes
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
            EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager"
                    + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The current status. This should be stored in preferences if ever changed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker. It is never reset here, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The broadcast manager we use to broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * IntentService needs this no-argument constructor; the name is given to the worker thread.
     */
    public Radio235742_PlaylistManager() {
        super("Radio235742_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be loading or expanding, so that work is
     * flagged cancelled. A loader is left alone while status is SAVING, so a save is not cut
     * short.
     */
    @Override
    public void onDestroy() {
        // Turn off any loading/expanding that was started
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Turn off service
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 24*60*60*1000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000);

                // A missing or empty filename is an error; with a null name the error broadcast
                // has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist plist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even if a playlist was decoded; it is then not stored, and
                // CANCELLED_LOADING overwrites FRESH.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (plist != null) {
                    if (plist != null) {
                        Intent completed = new Intent();
                        completed.setAction(BROADCAST_LOADED);
                        completed.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist changes only on success; otherwise the previous one
                        // stays.
                        loadedPlaylist = plist;
                        completed.putExtra(EXTRA_FILENAME, filename);
                        completed.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                        broadcastManager.sendBroadcast(completed);
                    }
                } else {
                    Intent completed = new Intent();
                    completed.setAction(BROADCAST_NOT_LOADED);
                    completed.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    completed.putExtra(EXTRA_STATUS, status.name());
                    completed.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(completed);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set state
                setStatus(PlaylistStatus.EXPANDING);

                // These task get performed in a background thread
                Playlist expanded = null;

                // Get the existing playlist
                Playlist plist = loadedPlaylist;
                // Expansion builds on the loaded playlist. Without one, the error carries neither
                // filename nor id.
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = plist.id;

                // Arrays to add
                String[] files, titles, descriptions, trackTypes;
                // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an id it cannot find, so all four extras must be supplied.
                int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int filesResId = resId;
                resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int titlesResId = resId;
                resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int descriptionsResId = resId;
                resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int trackTypesResId = resId;

                filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null one passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // Checked before any resources are read, so a cancel sent earlier skips the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                    return;
                } else if (plist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // Kept in a volatile field so CANCEL and onDestroy can reach it
                        // mid-expansion.
                        expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                        if (expander != null) {
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander pexp = expander;
                            pexp.namePrefix = plist.namePrefix;
                            pexp.defaultTitle = plist.defaultTitle;
                            pexp.categoryName = plist.categoryName;
                            pexp.extraData = plist.extraData;
                            expanded = pexp.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during expansion takes precedence over any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before loadedPlaylist is replaced by the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent completed = new Intent();
                        completed.setAction(BROADCAST_EXPANDED);
                        completed.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        completed.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(completed);
                    }
                    // Saving follows the EXPANDED broadcast, so status ends as SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    if (saveAfter)
                        savePlaylist(expanded, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently loaded; if none is loaded, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Save the playlist to the specified internal file
     *
     * @param plist    Playlist object to save
     * @param filename Name of file to save to
     */
    private void savePlaylist(Playlist plist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy does not cancel this loader.
            playlistFile = new Playlist.PlaylistLoader(plist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction(BROADCAST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the new status and save it in preferences.
     *
     * @param status New status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts. commit writes synchronously, so static getStatus callers see
        // the change at once.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Broadcast an error with the given filename and/or playlist I.D.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so setStatus must be called before broadcastError.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Get the currently loaded playlist, or null if none loaded.
     */
    static Playlist getLoadedPlaylist() {
        // Static, so it outlives the service instance for as long as the process lives.
        return loadedPlaylist;
    }

    /**
     * Set the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist plist) {
        loadedPlaylist = plist;
    }

    /**
     * Returns true if the status indicates that the playlist is expanding.
     *
     * @param context Context where this is being called from.
     * @return Whether the playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus even after the service has
        // stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status indicates that the playlist is loading or
     * expanding.
     *
     * @param context Context where this is being called from.
     * @return Whether the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ls = getStatus(context);
        return (ls == PlaylistStatus.LOADING || ls == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status indicates that the playlist is saving or
     * expanding.
     *
     * @param context Context where this is being called from.
     * @return Whether the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ls = getStatus(context);
        return (ls == PlaylistStatus.SAVING || ls == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work
     * running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // IntentService quits its worker looper on destroy, so intents not yet handled are
                // dropped.
                stopSelf();
            }
        }
        // CANCEL is still queued and then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
