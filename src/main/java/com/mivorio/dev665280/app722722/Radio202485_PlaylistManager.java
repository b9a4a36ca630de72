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
 * A service that performs background operations on playlists - loading,
 * expanding and saving them, as requested by the LOAD, EXPAND, SAVE and CANCEL
 * intent actions. Use createLoadIntent to create a load request.
 * <p/>
 * Local broadcasts are sent after each operation completes to indicate the new
 * playlist status - eg PlaylistManager.broadcast.PLAYLIST_LOADED. Extras can be
 * retrieved to get the name of the relevant file (stored with an extra with
 * key=PlaylistManager.extra.FILENAME)
 * <p/>
 * The current playlist is kept in a static field; its status is also stored in
 * the shared preferences.
 */
public class Radio202485_PlaylistManager extends IntentService {

    // Generic suffix for all actions, broadcasts and content
    private static final String BASE_SUFFIX = ".PlaylistManager";

    /*
     * STATIC methods for creating requests and reading the status
     */

    /**
     * Creates an intent with ACTION_LOAD, the filename specified in the intent
     * extra FILENAME and no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so the request reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio202485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist applies it only when
        // the limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns the intent's action prefix so that broadcasts receivers can
	 * create standard action labels
	 */
    public static String getActionPrefix() {
        // Broadcast and action labels are this prefix plus "broadcast." or "action." and a name,
        // eg prefix + "broadcast.PLAYLIST_LOADED". The extra keys do not start with this prefix.
        return ACTION_PREFIX;
    }

    /** Returns the playlist's status as stored in the shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                PLAYLIST_STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The status is stored by enum name, so renaming a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException for a value stored earlier. With no stored value the
        // result is UNKNOWN.
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /** Returns true if the playlist is currently expanding. */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean isExpanding;
        PlaylistStatus status = readStatus(wrapper);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

	/** Returns true if the playlist is currently expanding or loading. */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Radio202485_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

	/** Returns true if the playlist is currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Radio202485_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * BROADCAST definitions
     */

    /**
     * Broadcast emitted when a new playlist is loaded. Indicates the filename
     * (as extra EXTRA_FILENAME) and the playlist ID (as extra
     * EXTRA_PLAYLIST_ID). The playlist can be retrieved via the static
     * getCurrentPlaylist method.
     */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Indicates that the playlist has been expanded */
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Indicates that the playlist has been saved */
	private static final String PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Indicates that the playlist has not been loaded. Should give clients
     * enough information to recover
     */
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Indicates an error occurred other than PLAYLIST_NOT_LOADED. Should give
     * clients enough information to recover
     */
	private static final String ERROR = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.broadcast.ERROR";

    /*
     * KEY definitions (NB used within prefs, hence don't amend unless you're
     * really sure!)
     */

    /**
     * The prefs key for the status value (ie the status determines whether a
     * playlist is loading/saving/expanded etc)
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    /** The name of the preferences used when storing the status */
	private static final String PLAYLIST_STATUS_PREFERENCES_KEY = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager";

    /*
     * EXTRA definitions - keys for extra bundle items
     */
    /** They key for the playlist's filename */
	private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
    /** The maximum age in milliseconds before a file must be reloaded */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The key for the titles array of the tracks to be expanded */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The key for the file URL array of the tracks to be prepared when
     * expanding
     */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
    /** The key for the descriptions array to be used for expanding */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The key for the track types array to be used for expanding */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The status of the relevant playlist. Given in error and not-loaded
     * broadcasts and sent as a string so needs converting into a
     * PlaylistStatus (eg PlaylistStatus.valueOf(intent.getStringExtra(STATUS)))
     */
	private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
    /**
     * The ID of the current playlist. After loading and expanding, this should
     * uniquely identify a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Boolean value indicating whether to save after expanding, to the file
     * named by EXTRA_FILENAME.
     */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * ACTION definitions for actions to be requested from this intent
     */
    /**
     * Load the playlist indicated by extra FILENAME. If the file's age is
     * greater than extra MAX_AGE_MILLISECS (when positive), it will NOT be
     * loaded, the PlaylistStatus will be STALE and PLAYLIST_NOT_LOADED is
     * broadcast.
     */
	private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.action.LOAD";
    /**
     * The expands the current playlist. Needs to have EXTRA_FILES_RES_ID,
     * EXTRA_TITLES_RES_ID etc set, and will run in series with save.
     */
	private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.action.EXPAND";
    /**
     * Saves the current playlist to disk - EXTRA_FILENAME must be set, and will
     * run in series with load. Broadcasts PLAYLIST_SAVED if the save is
     * successful.
     */
	private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.action.SAVE";
    /** Cancels the current save/load/expand operation */
	private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio202485.PlaylistManager.action.CANCEL";

    /*
     * ACTION definitions for action labels sent as broadcasts to this app's
     * receivers
     */
    /** Prefix of all action and broadcast labels */
	private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio202485" + BASE_SUFFIX
            + ".";
    /** Category added when emitting a broadcast */
	private static final String CATEGORY = Intent.CATEGORY_DEFAULT;

    /*
     * INSTANCE variables
     */
    /** Indicates that cancel has been requested */
    private volatile boolean cancelled;

    /** Tracks the playlist's current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The currently loaded playlist (for quick access) */
    private static Playlist currentPlaylist;

    /** Loads and saves the playlist file */
    private volatile Playlist.PlaylistLoader store;

    /** Builds the expanded playlist */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The object used to simplify broadcasting playlist loaded/expanded/saved
     * etc events
     */
    private LocalBroadcastManager broadcaster;

    /** Default constructor */
    public Radio202485_PlaylistManager() {
        // The name labels the worker thread. onHandleIntent runs there one intent at a time, so
        // load, expand and save never overlap each other.
        super("Radio202485_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // Every operation ends in a broadcast, so broadcaster must exist before any intent is
        // handled.
        super.onCreate();
        // Get a local broadcastmanager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * store also holds the loader used by savePlaylist. The SAVING check keeps a save in progress
     * from being marked cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel a load op if it's running (unless it's saving)
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel an expand op if it's running
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Seperate method for loading playlists
     *
     * @param maxAgeMilliseconds
     *            If positive and the file is older than this (or dated in the
     *            future), the playlist is not loaded and the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader is made for each load. onStartCommand and onDestroy cancel whichever loader
        // this field holds at that moment, hence the volatile field.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Quick run of the ol' age comparison - if too old, return null
                long nowMilliseconds = System.currentTimeMillis();
                // The time is taken before the load, so time spent loading does not count towards
                // the file's age.
                store.load(this, filename);

                // Only return if not cancelled
                if (!store.isCancelled() && !store.isFailed()) {
                    // With the one-day default of 86,400,000 ms, a file modified 25 hours ago has
                    // an age of 90,000,000 ms and is STALE. A negative age means a modification
                    // time in the future, which is also STALE.
                    long age = nowMilliseconds - store.timestamp;
                    if (maxAgeMilliseconds > 0
                            && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Now load the playlist
                    Playlist playlist = store.getPlaylist(this);
                    // FRESH is stored before AudioService is told, so a status read made from that
                    // call already sees it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FNFException is more specific than IOException, catch it
                // first
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after NOT_FOUND or ERROR_LOADING, and also after a cancelled load, which
        // leaves the status at LOADING. The caller decides what to broadcast.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            // *** Load playlist
            {
                // Being asked to load a playlist
                setStatus(PlaylistStatus.LOADING);
                // A missing MAX_AGE extra means a one-day limit (24*60*60*1000 = 86,400,000 ms).
                // createLoadIntent sends 0 to disable the check.
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Get the maximum age for the playlist - defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);

                // Null and empty names are both rejected. For a null name the error broadcast
                // carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A CANCEL handled on the main thread while loadPlaylist ran is detected after
                    // it returns, through the volatile flag or the loader's state. Cancellation
                    // wins over a loaded playlist, which is then neither made current nor
                    // broadcast.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if we've been cancelled while loading the file
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Tell the receivers that nothing was loaded, and why
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(CATEGORY);
                        // status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Now all the hard work has been done, indicate to the
                        // world that we've got a new playlist
                        if (playlist != null) {
                            // Set the playlist and broadcast the change

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(CATEGORY);

                            // Update this before broadcasting
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // Receivers fetch the playlist itself through getCurrentPlaylist,
                            // which is why currentPlaylist is set before this.
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }


            } else if (ACTION_EXPAND.equals(action))
            // *** Expand the current playlist
            {
                // EXPANDING is stored before any check, so isExpanding and isLoadingOrExpanding
                // report true for the whole request, including the early error paths.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist during expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // All four resource IDs default to 0, which names no resource, and
                    // getStringArray then throws Resources.NotFoundException. EXPAND therefore
                    // needs every one of them set.
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Check if a file's to be saved after expanding
                    String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // An empty filename disables the save here. A null filename passes this test,
                    // and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // Only a cancel that arrived before this point is caught here. One arriving
                    // during the build is caught through expander.isCancelled below.
                    if (cancelled) {
                        // Cancellation was requested before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        // Get all the playlist's resource arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] fileUrls = resources
                                        .getStringArray(filesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The built playlist carries over shuffle, currentIndex,
                                // repeatMode and position from the playlist being expanded.
                                Playlist.PlaylistExpander current = expander;
                                current.shuffle = playlistToExpand.shuffle;
                                current.currentIndex = playlistToExpand.currentIndex;
                                current.repeatMode = playlistToExpand.repeatMode;
                                current.position = playlistToExpand.position;

                                playlist = current
                                        .expand(fileUrls, titles, descriptions,
                                                trackTypes).build();

                            }
                        }
                    }
                    // The cancel check comes before the result check, so a playlist built after a
                    // cancel is dropped and currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly expanded playlist, and is called before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Set the playlist and broadcast the change
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(CATEGORY);

                            // Update this before broadcasting
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // Saving afterwards moves the status on through SAVING to SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final status in that case.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to the given file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // *** Save to disk
                // Should run in series with save/load
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this request is handled, not when it
                // was sent. A null playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops the running operations and the service
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while another request is still running on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start ID stops the service even with requests still queued.
                // onDestroy then cancels any running load or expansion again.
                stopSelf();
            }
        }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Saves the current playlist under the name and location specified */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only success returns early. Null or empty input and an IOException all fall through to
        // ERROR_SAVING and the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store with the saving loader is what the SAVING check in onDestroy relies
            // on to leave a save running.
            store = new Playlist.PlaylistLoader(playlist);
            if (null == store) {
                return;
            } else {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED);
                    savedIntent.addCategory(CATEGORY);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and stores it in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError and the NOT_LOADED broadcast report this field, so setStatus must be
        // called before them.
        this.status = status;

        // Store status for future default use
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                // commit writes synchronously, so the stored value is in place before the
                // broadcast that follows a status change.
                editor.commit();
            }
        }
    }

    /**
     * Emits the error broadcast creating a limited set of extras to match the
     * available info
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(CATEGORY);
        // STATUS is always present. FILENAME and PLAYLIST_ID are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS,
                status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /** Returns the current playlist. It might have been expanded/saved. */
    static Playlist getCurrentPlaylist() {
        // A static field, so the playlist survives the service being destroyed. It is written from
        // the worker thread.
        return currentPlaylist;
    }

    /** Set the current playlist. */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
