/*
 * Background worker that loads a playlist from a file, expands the current playlist from four
 * string-array resources, and saves it. Each request arrives as an intent and is processed one at
 * a time on the IntentService worker thread. Results go out as local broadcasts. Each step's
 * status is also written to private shared preferences, so the static is* helpers can read it
 * without a service instance. The loaded or expanded playlist is kept in a static field that
 * outlives the service, so EXPAND and SAVE need a playlist already set by LOAD or
 * setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread and reaches
 * the running job through volatile fields.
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

public class Radio202481_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
    private static final long DEFAULT_MAX_AGE_SECS = 60 * 60 * 24; // 24 hours
    private static final String SHARED_PREFS = "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it survives the service being destroyed between intents and is shared with
     * callers of the static accessors; it stays null until a load or expansion succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread; the loader is replaced by each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never cleared in this instance, so every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast;
     * getStatus returns the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio202481_PlaylistManager() {
        super("Radio202481_PlaylistManager");
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, so any file that reads
     * successfully is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String address) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio202481_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, address);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null on cancel, failure, stale data, missing file or IO error. On cancel the status
     * is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String address, long maxAge) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of this call
                // rather than from when loading finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, address);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Cancelled or failed: nothing to return
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long loaded = playlistLoader.timestamp;
                    long age = now - loaded;
                    // A maxAge of 0 or less skips this check. Example: maxAge 86,400,000 and a
                    // timestamp 90,000,000 ms before now gives age 90,000,000, so STALE. A
                    // timestamp later than now gives a negative age, which also counts as STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch produces a playlist; AudioService hears about it here,
                        // before onHandleIntent stores it as current and broadcasts.
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file gets its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Get the status of the last executed operation
     *
     * @param context The context used to read the stored status
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored; a stored name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Matches the leading part shared by the ACTION_ and BROADCAST_ strings, so receivers can
     * build or test those names; the EXTRA_ keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name, or no playlist, fails at once with ERROR_SAVING; a null name is
        // simply left out of the error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; while status is SAVING,
            // onDestroy leaves it uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    // Notify broadcast
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Updates both the field and the stored copy; commit writes synchronously, so getStatus
        // elsewhere sees the value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers must store the failure reason with
        // setStatus first; a null file name or playlist id leaves that extra out.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     *
     * @return Playlist The current playlist or null if none loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets a value indicating whether the playlist manager is currently expanding.
     *
     * @return {@code true} if ACTION_EXPAND is being processed; {@code false}
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any context and
        // reflects the last step written, even after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether the playlist manager is currently loading
     * or expanding.
     *
     * @return {@code true} if ACTION_LOAD or ACTION_EXPAND is being processed;
     * {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether the playlist manager is currently saving or
     * expanding.
     *
     * @return {@code true} if ACTION_SAVE or ACTION_EXPAND is being processed;
     * {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running load is marked
        // CANCELLED by setting its state directly, and an active expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        Playlist playlist;
        long maxAge;
        String fileName;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the default is 86,400 s × 1000 = 86,400,000 ms; createLoadIntent
            // always passes 0, which disables the check.
            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SECS * 1000);
            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is tested before the null check, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast rather than NOT_LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // Notify broadcast
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the current one that EXPAND and SAVE later
                        // use.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else if (playlist == null) {
                    // Couldn't load list
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null or empty file name skips loading and reports ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Load from last playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist; without one it fails at once with
            // ERROR_EXPANDING and a broadcast with no file name or id.
            Playlist list = getCurrentPlaylist();
            if (list == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlist = null;
            boolean fullExpand;
            fullExpand = false;
            String url = list != null ? list.id : null;
            // The four array resource ids default to 0, which is not a valid resource, so the
            // caller must supply all of them or getStringArray throws Resources.NotFoundException.
            int fRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int tRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int dRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int tyRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is read only when the name is not empty; a null name passes this test,
            // and the later save then ends in ERROR_SAVING.
            if (!"".equals(fileName)) {
                fullExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancel received before the work starts stops here and reports CANCELLED_EXPANDING
            // with the playlist id.
            if (cancelled) {
                // Can't continue, cleanup
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, list.id);
                return;
            } else if (list != null) {
                Resources r = getResources();
                if (r != null) {
                    // The expander takes the id and name and copies title, author, description and
                    // image URL from the current playlist; expand receives the four arrays, and
                    // build returns the new playlist.
                    playlistExpander = new Playlist.PlaylistExpander(list.id, list.name);
                    if (playlistExpander != null) {
                        String[] fArr = r.getStringArray(fRes);
                        String[] tArr = r.getStringArray(tRes);
                        String[] dArr = r.getStringArray(dRes);
                        String[] tyArr = r.getStringArray(tyRes);
                        playlistExpander.title = list.title;
                        playlistExpander.author = list.author;
                        playlistExpander.description = list.description;
                        playlistExpander.imageUrl = list.imageUrl;
                        playlist = playlistExpander.expand(fArr, tArr, dArr, tyArr).build();
                    }
                }
            }
            // A cancel during expand is detected through the expander and takes precedence over a
            // built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, url);
            } else if (playlist != null) {
                // Success
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService and the broadcast both get the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                // Notify broadcast
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one as current, so a later SAVE
                    // writes the expanded version.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING,
                // and sends its own broadcast.
                if (fullExpand) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, url);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the static current playlist to the file named in EXTRA_FILENAME;
            // savePlaylist sets SAVING again before writing.
            setStatus(PlaylistStatus.SAVING);
            String id = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, id);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check parameters
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as each intent arrives, before it is queued, so a
            // cancel takes effect while an earlier job is still running on the worker thread.
            // stopSelf asks the service to stop, and onDestroy then cancels whatever is still
            // active. The cancel intent itself still goes to super, and onHandleIntent treats it
            // as a no-op.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Execute operation
        return super.onStartCommand(intent, flags, startId);
    }
}
