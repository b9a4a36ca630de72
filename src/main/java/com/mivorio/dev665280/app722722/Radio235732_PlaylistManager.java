/*
 * An IntentService that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents, handling queued intents one at a time on its worker thread. Each
 * step records its progress as a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static readStatus helpers let other components poll the state through any context.
 * Results go out as local broadcasts named from getActionPrefix(), carrying FILENAME, PLAYLIST_ID
 * or STATUS extras. EXPAND and SAVE work on the static currentPlaylist, which a successful LOAD or
 * EXPAND replaces. CANCEL arrives through onStartCommand on the main thread and flags the volatile
 * cancelled field and the active loader or expander.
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

public class Radio235732_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and is shared by later intents and by
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report it as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Only ever set to true, so once CANCEL is received every later LOAD or EXPAND handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio235732_PlaylistManager() {
        super("Radio235732_PlaylistManager");
    }

    /**
     * The prefix ends with a dot; setStatus and readStatus drop that last character to name the
     * preferences file, so both must derive the name the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.";
    }

    /**
     * The max age of 0 disables the staleness check in loadPlaylist, so any stored playlist is
     * accepted whatever its timestamp, unlike an intent without this extra, which gets the one-day
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(Context parentContext, String fileName) {
        Intent expandIntent = new Intent(getActionPrefix() + "action.LOAD", null, parentContext, Radio235732_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", fileName);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return expandIntent;
    }

    /**
     * This returns null when the file is stale, missing, unreadable, failed or cancelled. If
     * load() ends cancelled without an exception, the status keeps whatever value the
     * caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist loaded = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return loaded;
        try {
            // The start time is taken before load() runs, so the age is measured from when the
            // request began rather than from when reading finished.
            long startTimeMillis = System.currentTimeMillis();
            // A FileNotFoundException from load maps to NOT_FOUND below, and any other IOException
            // maps to ERROR_LOADING.
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // playlist was loaded from storage, check age
                long ageMillis = startTimeMillis - playlistLoader.timestamp;
                // a maximum age of 0 disables the check; a negative age (clock set back)
                //      counts as stale as well
                if (maxAgeMilliSecs > 0 && (ageMillis < 0l || ageMillis > maxAgeMilliSecs)) {
                    // playlist is too old so return NULL
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }
                // playlist is within maximum age, so return it
                loaded = playlistLoader.getPlaylist(this);
                // FRESH is recorded and AudioService is told about the playlist here, before
                // onHandleIntent checks for cancellation and broadcasts PLAYLIST_LOADED.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            }
            if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist with a non-empty file name. On success it records SAVED,
     * broadcasts PLAYLIST_SAVED and returns early. A rejected argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast that carries the file name, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                if (false) {
                    throw (IOException) null;
                }
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast PLAYLIST_SAVED intent to any components listening (expecting) this
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first, then persisted with commit(), which writes synchronously, so a
     * readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs =
            getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they work from any
     * component, not just this service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; setStatus only stores enum names, so
     * valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus with the error
     * status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
        // Broadcast errors include FILENAME and/or PLAYLIST_ID if available
        if (fileName != null) intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class uses this manager; the framework runs onCreate before any
        // onStartCommand or onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, so CANCEL takes
        // effect here at once instead of waiting in the queue. The intent is still passed to
        // super, which queues it, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding
        //      loading is not cancelled while the playlist status is SAVING
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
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
        if (intent == null) { return; }
        Playlist playlist;
        String action = intent.getAction();
        if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86400000 ms) when the extra is absent; intents from
            // createLoadIntent pass 0 instead.
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // Cancellation is checked after loading, whatever the result, so a cancel wins over a
            // loaded playlist and currentPlaylist stays unchanged.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast intent to any components that are listening (expecting) this
                    Intent reportIntent = new Intent();
                    reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = playlist;
                    reportIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", fileName);
                    reportIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(reportIntent);
                }
            } else {
                Intent reportIntent = new Intent();
                reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                reportIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
                reportIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(reportIntent);
            }
        } else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // FILENAME and PLAYLIST_ID are both unavailable here
                broadcastError(null, null);
                return;
            }
            // The id is kept before expansion so that error and cancel broadcasts can name the
            // playlist that was being expanded.
            String prevPlaylistId = playlist.id;
            Resources res = getResources();
            // These resource ids default to 0, which is never a valid resource id, so all four
            // extras must be supplied for getStringArray to succeed.
            int filesId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
            int authorsId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            // A missing FILENAME gives null, which passes the empty-string check; if
            // SAVE_AFTER_EXPANDING is also true, savePlaylist then rejects the null name and
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFileName)
                    && intent.getBooleanExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist originalPlaylist = playlist;
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null || res == null) {
                expandedPlaylist = null;
            } else {
                playlistExpander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    // load the resources
                    String[] albums = res.getStringArray(filesId);
                    String[] songs = res.getStringArray(titlesId);
                    String[] authors = res.getStringArray(authorsId);
                    String[] types = res.getStringArray(typesId);
                    // carry the original playlist's settings over to the expanded playlist
                    playlistExpander.creationTime = playlist.creationTime;
                    playlistExpander.expirationInterval = playlist.expirationInterval;
                    playlistExpander.trackIndex = playlist.trackIndex;
                    playlistExpander.playMode = playlist.playMode;
                    expandedPlaylist = playlistExpander.expand(albums, songs, authors, types).build();
                }
            }
            // Checked after expand() returns, so a cancel that arrives during expansion discards
            // the result and leaves currentPlaylist unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prevPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    // Broadcast intent to any components that are listening (expecting) this
                    Intent reportIntent = new Intent();
                    reportIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    reportIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    reportIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(reportIntent);
                }
                // When saving follows, the final stored status becomes SAVED or ERROR_SAVING
                // instead of EXPANDED.
                if (saveAfterExpanding) {
                    // save the expanded playlist if requested
                    savePlaylist(expandedPlaylist, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, prevPlaylistId);
                // the current playlist is not changed if expansion fails
            }
        } else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE always works on currentPlaylist; if that is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }
}
