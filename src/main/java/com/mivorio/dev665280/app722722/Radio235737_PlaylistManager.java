/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers start it with an action
 * intent, onHandleIntent handles each job on the worker thread, and results go out as local
 * broadcasts. The last loaded or expanded playlist lives in a static field.
 * broadcastPlaylistLoaded and broadcastPlaylistExpanded set it just before broadcasting, and
 * EXPAND and SAVE read it. Every step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static status queries can read it from any component. A CANCEL intent
 * is handled on the main thread in onStartCommand, which flags the running loader or expander; the
 * worker checks those flags once its load or expansion returns.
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
 * Playlist Manager.
 *
 * Handles background tasks of loading, saving and expanding playlists on request using Intents.
 *
 * Acts as a static repository for the current playlist - any client can get the current loaded or expanded
 * playlist.
 */
public class Radio235737_PlaylistManager extends IntentService {

    /**
     * Also serves as the shared preferences file name used by setStatus and getStatus, so changing
     * it makes getStatus miss a status stored under the old name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio235737.PlaylistManager";
    /**
     * Extra keys use a prefix without the Radio235737 segment of ACTION_PREFIX, so they cannot be
     * built from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";

    /**
     * The trailing dot lets clients build or match names, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED" equals BROADCAST_PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /* Actions that the PlaylistManager service can take */
    // Load a specific Playlist from data stored on the file system
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    // Save the current Playlist to data stored on the file system
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    // Expand the current Playlist with the items held in string array resources
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    // Attempt to cancel whatever actions are currently in process
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /* Intent parameters */
    // Parameter that defines the name of the playlist source file stored in the file system
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // Parameter that determines whether the playlist should be saved immediately after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Resource ids of the string arrays that make up the expanded items:
    // EXTRA_FILES_RES_ID
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // EXTRA_TITLES_RES_ID
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    // EXTRA_DESCRIPTIONS_RES_ID
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // EXTRA_TRACK_TYPES_RES_ID
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // If greater than zero, a stored playlist older than this number of milliseconds is treated as
    // stale when loading.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /* Broadcast intents */
    // Broadcast sent to indicate a new playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    // Broadcast sent to indicate a playlist has not been loaded (for whatever reason).
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast sent to indicate a new playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    // Broadcast sent to indicate a playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    // Broadcast sent on errors, with the status and optional filename and playlist id.
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Carries status.name() in not-loaded and error broadcasts, as text rather than an enum.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Carries Playlist.id in the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preferences key under which the current status is stored
    private static final String PREFERENCE_STATUS = "STATUS";

    // The current loaded/expanded playlist.
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Broadcasts copy its name, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader used for the current load or save, and the current expander
    private volatile Playlist.PlaylistLoader storage = null;
    /**
     * Volatile since onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them. Each new job replaces the reference, but the last one stays in place
     * afterwards.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only onStartCommand writes this, setting it to true. The worker reads it before expanding
     * and after loading.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Radio235737_PlaylistManager() {
        super("Radio235737_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist, so a stored playlist
     * of any age loads. A LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235737_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
     * save jobs do not overlap. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends here with ERROR_LOADING. The error broadcast omits
                // the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns
                // null in every case except FRESH.
                Playlist pl = loadPlaylist(filename, maxAgeInMilliSeconds);

                // Success requires that no cancel reached the service flag, the loader or the
                // expander, which may be left over from an earlier EXPAND. A null result is
                // reported as not-loaded, carrying the status loadPlaylist set, e.g. STALE.
                if (!cancelled &&
                    (storage == null || !storage.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (pl != null)
                        broadcastPlaylistLoaded(filename, pl);
                    else
                        broadcastPlaylistNotLoaded(filename);
                    return;
                }
                // Reached when a cancel arrived, even if the load itself finished. Status becomes
                // CANCELLED_LOADING and no loaded broadcast is sent.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist cannot swap the source partway
                // through the expansion.
                final Playlist cpl = currentPlaylist;
                if (cpl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist pl = null;
                final String plid = cpl.id;
                // A missing resource id defaults to 0, which is passed to getStringArray as is.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cpl.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // Copies id, name and the metadata fields from the current playlist, so
                        // the expanded playlist keeps them; the four string arrays supply the
                        // items.
                        expander = new Playlist.PlaylistExpander(cpl.id, cpl.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.artist = cpl.artist;
                            expander.artworkUrl = cpl.artworkUrl;
                            expander.album = cpl.album;
                            expander.description = cpl.description;
                            pl = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked first, so a cancel during expansion wins even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    return;
                }
                else if (pl != null) {
                    // Order: AudioService is told first, then the broadcast (which also makes pl
                    // current), then the optional save of pl. A failed save leaves the expanded
                    // broadcast sent but sets ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);

                    if (pl != null)
                        broadcastPlaylistExpanded(pl);

                    if (saveAfterExpanding)
                        savePlaylist(pl, filename);
                    return;
                }

                // Reached when getResources returned null or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier job is still on the worker. The CANCEL intent is still queued
     * afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only if the load neither failed nor was cancelled and the playlist is
     * fresh enough. Age is measured from a time taken before the load. Example: with a max of
     * 86400000 and a timestamp 90000000 ms before now, the age of 90000000 exceeds the max, giving
     * STALE. A timestamp in the future gives a negative age and is also STALE. A max of 0 or less
     * skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSeconds) {
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                final long now = System.currentTimeMillis();

                storage.load(this, filename);
                if (storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancel returns null without changing status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (storage.isCancelled() || storage.isFailed())
                    return null;

                final long age = now - storage.timestamp;

                if (maxAgeInMilliSeconds > 0 && (age < 0 || age > maxAgeInMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                final Playlist pl = storage.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent checks for a
                // cancel and broadcasts.
                AudioService.onPlaylistLoaded(pl);

                return pl;
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException. A
                // missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }



    /**
     * Every path that does not end in SAVED sets ERROR_SAVING and broadcasts an error with the
     * filename: a null playlist, a null or empty filename, or an IOException from save. While
     * status is SAVING, onDestroy leaves this loader running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences copy. commit writes synchronously, so getStatus
     * called from another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so no service instance is needed. It
     * returns the last value any setStatus stored, or UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            retVal = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

        return retVal;
    }

    /**
     * Like the two helpers below, this is a single getStatus read compared against in-progress
     * states.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets this
     * playlist. playlist must be non-null, since its id is read.
     */
    private void broadcastPlaylistLoaded(final String playlistFilename, final Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND or ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(final String playlistFilename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this replaces currentPlaylist before sending.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(final String playlistFilename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included. Filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String plid) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (plid != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, plid);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and shared by all callers in the process, and not tied to a running service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code choose the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /**
     * When the service is destroyed, cancels a pending or running loader unless status is SAVING,
     * and cancels any pending or running expander, so a job still on the worker stops early.
     */
    @Override
    public void onDestroy() {

        // Don't interrupt a save in progress.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
}
