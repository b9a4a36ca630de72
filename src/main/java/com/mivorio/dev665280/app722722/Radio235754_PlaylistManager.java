/*
 * Runs playlist requests one at a time on a worker thread. It can load a playlist from a file,
 * expand the current playlist into tracks from string-array resources, or save it back to a file.
 * Each step writes a PlaylistStatus both to a field and to private SharedPreferences under
 * "STATUS", so the static readStatus and is* helpers can report progress to other components.
 * Outcomes go out as local broadcasts carrying a file name, a playlist id or a status name. A
 * static currentPlaylist is shared by all instances; EXPAND and SAVE read it, so a load or
 * setCurrentPlaylist must set it first. CANCEL is handled in onStartCommand, on the main thread,
 * so it can flag work the worker is already doing.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio235754_PlaylistManager extends IntentService {
    // Name prefixes
    private static final String PREFS_NAME                   = "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager";
    private static final String ACTION_PREFIX                = "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.action.";
    private static final String KEY_PREFIX                   = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";

    // Broadcast Constants
    private static final String BROADCAST_ACTION_PREFIX      = "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.";
    /**
     * Every broadcast below also gets CATEGORY_DEFAULT, so a receiver's IntentFilter must list
     * that category for LocalBroadcastManager to match it.
     */
    public static final String  BROADCAST_ACTION_ERROR       = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String  BROADCAST_ACTION_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String  BROADCAST_ACTION_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_ACTION_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String  BROADCAST_ACTION_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    // Broadcast extra data names
    public static final String  EXTRA_DATA_FILENAME = KEY_PREFIX + "FILENAME";
    /**
     * Holds playlist.id in LOADED and EXPANDED broadcasts, and in error broadcasts raised during
     * an expand.
     */
    public static final String  EXTRA_DATA_PLAYLIST = KEY_PREFIX + "PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in ERROR and NOT_LOADED broadcasts, so receivers can tell STALE,
     * NOT_FOUND, ERROR_LOADING and the cancel and error states apart.
     */
    public static final String  EXTRA_DATA_STATUS   = KEY_PREFIX + "STATUS";


    // Internal actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Actions dispatched by onHandleIntent; CANCEL does its work earlier, in onStartCommand, and
     * is ignored once it reaches the queue.
     */
    private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    // Internal extra data names
    private static final String EXTRA_DATA_FILES_RES_ID        = KEY_PREFIX + "FILES_RES_ID";
    /**
     * These four extras name string-array resources that expand reads as parallel arrays; a
     * missing extra reads as 0.
     */
    private static final String EXTRA_DATA_TITLES_RES_ID       = KEY_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DATA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_DATA_TRACK_TYPES_RES_ID  = KEY_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When absent, LOAD uses DEFAULT_MAXAGE_MILLISECS, one day (86,400,000 ms); a value of 0 turns
     * the staleness check off.
     */
    private static final String EXTRA_DATA_MAX_AGE_MILLISECS   = KEY_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Ignored when the file name extra is an empty string.
     */
    private static final String EXTRA_DATA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    // Defaults
    private static final long   DEFAULT_MAXAGE_MILLISECS          = 1*24*3600*1000;

    /**
     * Static and shared by every instance and the static accessors; a successful LOAD or EXPAND on
     * the worker thread replaces it.
     */
    private static Playlist     currentPlaylist;

    /**
     * Same text as ACTION_PREFIX but without its trailing "action." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.";
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences uiState = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(uiState != null && uiState.contains("STATUS")) {
            result = PlaylistStatus.valueOf(uiState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is set to 0, so loadPlaylist accepts the stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235754_PlaylistManager.class);

        intent.putExtra(EXTRA_DATA_FILENAME, fileName);
        intent.putExtra(EXTRA_DATA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Used by both load and save; it is volatile because onStartCommand and onDestroy run on the
     * main thread and mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * Never reset, so after a CANCEL every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean                cancelled;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before they do.
     */
    private volatile PlaylistStatus         status   = PlaylistStatus.UNKNOWN;

    public Radio235754_PlaylistManager() {
        super("Radio235754_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, cancelled, failed or unreadable. A cancelled read
     * without an exception leaves status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // The failed status stays unset unless an exception is caught.
        Playlist result = null;
        PlaylistStatus failedStatus;

        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                // Taken before the file is read, so the time spent loading does not count toward
                // the playlist's age.
                long ts = System.currentTimeMillis();

                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long age = ts - fileTask.timestamp;

                    // A stored playlist older than maxAge is not used
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent checks for
                        // cancellation and sends LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return result;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(failedStatus);
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
     * broadcast. An IOException during save ends the same way. A successful save sends SAVED
     * instead.
     */
    private void savePlaylist(Playlist p, final String fileName) {
        // Broadcast receivers must be able to handle the error case when p is null.
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a LOAD, so a later cancel or onDestroy acts on this
            // save's loader.
            fileTask = new Playlist.PlaylistLoader(p);
            if (fileTask == null) {
                return;
            }

            try {
                fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so readStatus returns the new value before any broadcast that
     * follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences uiState = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (uiState != null) {
            SharedPreferences.Editor editor = uiState.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the failure status first.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Broadcast Error
        Intent message = new Intent();
        message.setAction(BROADCAST_ACTION_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_DATA_STATUS, status.name());

        if(fileName != null) {
            message.putExtra(EXTRA_DATA_FILENAME, fileName);
        }

        if(playlistId != null) {
            message.putExtra(EXTRA_DATA_PLAYLIST, playlistId);
        }

        broadcastManager.sendBroadcast(message);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        // Broadcast Saved
        Intent message = new Intent();
        message.setAction(BROADCAST_ACTION_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_DATA_FILENAME, fileName);

        broadcastManager.sendBroadcast(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager exists before
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is marked CANCELLED by
        // writing its state directly.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same Service, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not
     * call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the file name is checked, so a missing name moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_DATA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_DATA_MAX_AGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked after loading, so a playlist read before a cancel is dropped here, even
            // though loadPlaylist may already have set FRESH and passed it to AudioService.
            if (cancelled
                    || (fileTask != null && fileTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed without
            // throwing; the status extra says which.
            if (playlist == null) {
                Intent message = new Intent();
                message.setAction(BROADCAST_ACTION_NOT_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_DATA_STATUS, status.name());
                message.putExtra(EXTRA_DATA_FILENAME, fileName);

                broadcastManager.sendBroadcast(message);
                return;
            }

            if (playlist != null) {
                // Broadcast Loaded
                Intent message = new Intent();
                message.setAction(BROADCAST_ACTION_LOADED);
                message.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only on success, so failed or stale loads keep the
                // previous playlist for EXPAND and SAVE.
                currentPlaylist = playlist;
                message.putExtra(EXTRA_DATA_FILENAME, fileName);
                message.putExtra(EXTRA_DATA_PLAYLIST, playlist.id);

                broadcastManager.sendBroadcast(message);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // An id left at 0 makes getStringArray below throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_DATA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_DATA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DATA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_DATA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_DATA_FILENAME);
            // A null file name passes the empty-string test, so with the flag set savePlaylist
            // receives null and reports ERROR_SAVING.
            boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_DATA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // A cancel that arrived before this request skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // Only the id and name go to the constructor; the other metadata is copied on
                    // the lines below.
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expandTask != null) {

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expandTask.artist = playlist.artist;
                        expandTask.image = playlist.image;
                        expandTask.album = playlist.album;
                        expandTask.genre = playlist.genre;

                        expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion wins even if expand produced a playlist, so it is neither
            // published nor saved.
            if(expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                // The order is: status EXPANDED, then AudioService, then the EXPANDED broadcast,
                // then the optional save, which moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; currentPlaylist switches to it below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    // Broadcast Expanded
                    Intent message = new Intent();
                    message.setAction(BROADCAST_ACTION_EXPANDED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expanded;
                    message.putExtra(EXTRA_DATA_PLAYLIST, expanded.id);

                    broadcastManager.sendBroadcast(message);
                }

                if(saveAfter) {
                    savePlaylist(expanded, fileName);
                }
            } else {
                // Also reached when getResources returns null, since expanded then stays null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist or file name ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = getCurrentPlaylist();
            final String fileName = intent.getStringExtra(EXTRA_DATA_FILENAME);

            savePlaylist(p, fileName);
            return;
        }

        if(ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }
}
