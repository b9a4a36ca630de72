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
 * Runs LOAD, EXPAND and SAVE for Radio202475 one intent at a time on the IntentService worker
 * thread. CANCEL is acted on in onStartCommand on the main thread so it can reach work already
 * running. Status is mirrored into shared preferences so static callers can read it without the
 * instance.
 */
public class Radio202475_PlaylistManager extends IntentService {
    /**
     * The full namespace of this service's actions and broadcasts.
     */
    private static final String PREFIX = "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.";

    /**
     * The shared-preferences file, PREFIX without its final dot; changing it loses the stored
     * status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions for this service
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcasts sent from this service
     */
    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras that this service recognizes. They share a prefix without the page number.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";

    /**
     * The one playlist this manager works on. Static, so it outlives the service instance: the
     * page hands a playlist over here before SAVE or EXPAND, and reads the result back after
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current status. setStatus also stores it in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read on the worker. It is never reset, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Kept in volatile fields so CANCEL and onDestroy on the main thread can reach them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs this no-argument constructor; the name is given to the worker thread.
     */
    public Radio202475_PlaylistManager() {
        super("Radio202475_PlaylistManager");
    }

    /**
     * The namespace of this service's actions and broadcasts, with its final dot.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Get an intent that loads the given playlist file regardless of its age.
     *
     * @param context  Context object to create intent with.
     * @param filename The name of the file in internal storage to load
     * @return Intent to pass to {@link Context#startService(Intent)}
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio202475_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 86400000 ms, which is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Hands over the playlist that the next SAVE writes and the next EXPAND starts from.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The playlist last loaded, expanded or handed over, or null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The last status stored, read from the preferences; UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; only setStatus writes this key, always with a constant's name.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Whether the manager is loading or expanding the playlist, so its result will arrive by
     * broadcast. Like the other checks it reads the stored status, so it also answers after the
     * service has stopped.
     */
    static boolean isManaged(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the manager is expanding the playlist, which the page shows as a running refresh.
     */
    static boolean shouldRefresh(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the manager is saving the playlist, or expanding it (an expansion saves its result
     * itself), so the page need not ask for a save.
     */
    static boolean isSaved(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work
     * running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still queued and then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags a load or expansion still under way as cancelled. A loader is left alone while status
     * is SAVING, so a save is not cut short.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default max age is 24*60*60*1000 ms.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist plist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins even if a playlist was read; it is then not kept.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (plist != null) {
                Intent loaded = new Intent(BROADCAST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers calling getLoadedPlaylist get it.
                loadedPlaylist = plist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                broadcastManager.sendBroadcast(loaded);
            } else {
                Intent notLoaded = new Intent(BROADCAST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist handed over by the page. Without one, the error
            // carries neither filename nor id.
            Playlist plist = loadedPlaylist;
            if (plist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id defaults to 0, for which getStringArray throws, so all four extras must be
            // supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null one passes this test, but savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // Checked before any resources are read, so a cancel sent earlier skips the work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            }
            Resources resources = getResources();
            if (resources != null) {
                // Keeps the id and name; the other metadata is copied below, and the four arrays
                // replace the tracks.
                expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                expander.author = plist.author;
                expander.category = plist.category;
                expander.description = plist.description;
                expander.imageUrl = plist.imageUrl;
                expanded = expander.expand(resources.getStringArray(filesResId),
                        resources.getStringArray(titlesResId),
                        resources.getStringArray(descriptionsResId),
                        resources.getStringArray(trackTypesResId)).build();
            }
            // Checked after building because onStartCommand can cancel the expander meanwhile.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                Intent done = new Intent(BROADCAST_EXPANDED);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expanded;
                done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(done);
                // Saving follows the EXPANDED broadcast, so status ends as SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the playlist handed over by the page; without one the result is ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Reads the playlist file. Returns null when it is stale, missing or unreadable, or when the
     * loader was cancelled or failed; the status then tells which, except for a cancel, which
     * leaves it as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist plist = null;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                // A max age of 0 or less accepts any age. A negative age (saved in the future)
                // counts as stale. Example: with maxAge 86400000, a file saved 25 h ago gives
                // 90000000, which is STALE.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                plist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh loads, before the loaded broadcast.
                AudioService.onPlaylistLoaded(plist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before IOException, since FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return plist;
    }

    /**
     * Writes the playlist to the given internal file. A null playlist or a null or empty filename
     * ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy does not cancel this loader.
            playlistFile = new Playlist.PlaylistLoader(plist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent(BROADCAST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and stores it. commit writes synchronously, so the static checks see the
     * change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and, when given, the filename and playlist id.
     * setStatus must be called first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
