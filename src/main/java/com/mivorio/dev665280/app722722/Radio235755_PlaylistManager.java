/*
 * Runs playlist load, expand and save requests as an IntentService, one at a time on its worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the status field and in private shared preferences, so the static helpers can read
 * progress from any context without a service reference. The static loadedPlaylist links the
 * actions: a successful load sets it, expand reads it and replaces it with the expanded copy, and
 * save writes it out. Cancel requests are caught in onStartCommand on the calling thread, which
 * flags the running loader or expander instead of waiting in the queue.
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

public class Radio235755_PlaylistManager extends IntentService {
    /**
     * Names the shared-preferences file that holds the status; this value plus a dot also forms
     * the key, action and broadcast prefixes below.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev665280.app722722.Radio235755.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String KEY_PREFIX = PREFERENCES_NAME + ".";
    private static final String ACTION_PREFIX = KEY_PREFIX;
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix, which is not derived from PREFERENCES_NAME, so changing the
     * preference name leaves the extra keys unchanged.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast sent by the PlaylistManager when the playlist is loaded.
     * <p/>
     * The identifier of the loaded playlist is provided with
     * EXTRA_PLAYLIST_ID, as well as the filename with EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast sent by the PlaylistManager when expansion is successfully
     * concluded.
     * <p/>
     * The identifier of the expanded playlist is provided with
     * EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast sent by the PlaylistManager when the playlist is saved.
     * <p/>
     * The filename under which was saved is provided with EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast sent by the PlaylistManager when the playlist could not be
     * loaded for some reason.
     * <p/>
     * The status, along with the filename, is provided as extra.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent by the PlaylistManager when an operation fails or is
     * cancelled.
     * <p/>
     * The status is provided with EXTRA_STATUS, along with EXTRA_FILENAME
     * and EXTRA_PLAYLIST_ID when known.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate; all broadcasts go through it, so they reach only receivers registered with
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast send its current name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and save, and kept afterwards so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand, and checked after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist loadedPlaylist;

    public Radio235755_PlaylistManager() {
        super("Radio235755_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; without this extra, onHandleIntent would use a one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio235755_PlaylistManager.ACTION_LOAD, null, context,
                Radio235755_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when it was read and is fresh enough; otherwise returns null.
     * Stale, missing, unreadable and failed files set their own status, but a cancelled loader
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the computed age also includes the time
                // spent reading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAgeMillis
                // 5,000 the playlist is STALE, and with 0 the check is skipped and it is FRESH. A
                // timestamp later than now gives a negative age, which is also STALE.
                final long age = now - loader.timestamp;
                /*
                 * Check staleness
                 */
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status written by setStatus, or UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets other classes replace the shared playlist that expand and save act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader built around the given playlist. A null playlist or a null or
     * empty filename skips saving and goes straight to ERROR_SAVING with an error broadcast. An
     * IOException from save does the same, while success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, final String targetFilename) {
        boolean saveError = true;
        if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            saveError = false;
            if (loader != null) {
                try {
                    loader.save(this, targetFilename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, targetFilename);
                    broadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
            }
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
        }
    }

    /**
     * Updates the field and the stored copy; commit writes synchronously, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status; filename and playlist id are added only
     * when not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read shared preferences, not the field, so they work without a service instance
     * and still report the last stored status after the service has ended.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Stop a running load unless a save is in progress, and stop a
         * running expansion.
         */
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel or a cancelled loader or
                    // expander wins over any result. The load is reported as CANCELLED_LOADING
                    // even when a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        /*
                         * Loading was cancelled
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name because the local variable of the same
                            // name shadows the static field.
                            Radio235755_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the playlist check, so a missing playlist moves
                // straight from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to the static field does not affect
                // this expansion.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an explicit empty string turns saving off; a missing filename keeps the
                    // flag set, and savePlaylist then reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copied from the source playlist, so expand and build start from
                                // its folder, extra, url and count as well as its id and name.
                                expander.folder = playlist.folder;
                                expander.extra = playlist.extra;
                                expander.url = playlist.url;
                                expander.count = playlist.count;
                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any expanded result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success AudioService is told first, then the expanded playlist
                        // replaces loadedPlaylist and is broadcast, and only after that is it
                        // saved when requested, so SAVED follows the EXPANDED broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status becomes SAVING before savePlaylist checks its inputs.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancellation is handled in onStartCommand().
                 */
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
        // After flagging the work, the service asks to stop; the cancel intent is still passed to
        // super and queued, where onHandleIntent ignores it.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
