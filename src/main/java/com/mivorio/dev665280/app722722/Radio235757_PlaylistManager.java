package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev665280.app722722.Playlist.PlaylistExpander;
import com.mivorio.dev665280.app722722.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Playlist manager service that runs in a background thread to load and
 * save playlists and to expand track data held in resource arrays into
 * playlists using {@link PlaylistExpander}.</p>
 * <p>Use {@link #createLoadIntent(Context, String)} to generate an
 * {@link Intent} for a {@link Context#startService(Intent)} call that loads a
 * playlist. Any in progress load or expand operation is cancelled by issuing
 * a {@code startService()} with the action {@link #ACTION_CANCEL}.</p>
 * <p>Once started the service will send a local broadcast back to any components
 * listening for the following action Strings:<br/>
 *     {@link #ACTION_PLAYLIST_LOADED}<br/>
 *     {@link #ACTION_PLAYLIST_EXPANDED}<br/>
 *     {@link #ACTION_PLAYLIST_SAVED}<br/>
 *     {@link #ACTION_PLAYLIST_NOT_LOADED}<br/>
 *     {@link #ACTION_PLAYLIST_ERROR}<br/>
 * On receiving this broadcast, broadcast receivers can access the loaded or
 * expanded playlist by means of the {@link #getCurrentPlaylist()} method.</p>
 * <p>On restoring an activity check the values of the boolean methods
 * {@link #isExpanding(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)}
 * and {@link #isSavingOrExpanding(ContextWrapper)} to see which operation, if any,
 * is in progress.</p>
 */
public class Radio235757_PlaylistManager extends IntentService {

    /**
     * The loader and expander are replaced on the worker thread for each operation. They are also
     * read from onStartCommand and onDestroy on the main thread, so they are volatile to keep the
     * newest instance visible to the cancel path.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by an ACTION_CANCEL start command and never reset here. After one cancel, every
     * later load or expand handled by this instance ends as cancelled until the service is
     * destroyed.
     */
    private volatile boolean cancelled;
    /**
     * This mirrors the last status written to shared preferences. Broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so receivers can fetch the result through getCurrentPlaylist() after the service
     * stops. It is shared by every instance and is the input for the expand and save actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of the action Strings.
     */
    private static final String ACTION_BASE = "com.mivorio.dev665280.app722722.Radio235757.PlaylistManager.";

    /**
     * Prefix of the extra keys.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev665280.app722722.PlaylistManager.";

    /**
     * Action String indicating that a playlist load request has been issued and
     * the service is running.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";

    /**
     * Action String indicating that a playlist save request has been issued and
     * the service is running.
     */
    private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";

    /**
     * Action String indicating that a playlist expansion request has been issued and
     * the service is running.
     */
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";

    /**
     * Action String indicating that a playlist expansion or load request should be
     * cancelled.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Action String broadcast when a playlist load operation has completed.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * Action String broadcast when a playlist save operation has completed.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * Action String broadcast when a playlist expansion operation has completed.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action String broadcast when a load operation finishes without a playlist,
     * e.g. the playlist file does not exist or is stale.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action String broadcast when a playlist operation has errored or was
     * cancelled.
     */
    private static final String ACTION_PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * {@link String} extra holding the name of the playlist file.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";

    /**
     * {@link String} extra holding the name of the status of the operation.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    /**
     * {@link String} extra holding the id of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

    /**
     * Resource id of the array holding the file names of the tracks.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";

    /**
     * Resource id of the array holding the titles of the tracks.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";

    /**
     * Resource id of the array holding the descriptions of the tracks.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the array holding the types of the tracks.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * {@link Boolean} holding a flag to indicate whether the manager
     * should save the playlist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age in milliseconds of a playlist, used to determine staleness of a
     * playlist file.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Default constructor
     */
    public Radio235757_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio235757_PlaylistManager");
    }
    
    /**
     * Create an intent to start a playlist load.
     * Creates an intent associated with the {@link #ACTION_LOAD_PLAYLIST} to
     * issue to {@link Context#startService(Intent)} to start a new load request.
     * @param context an instance of the current context
     * @param filename The name of the file to load
     * @return the instance of the intent with appropriate action and extra data
     * set.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it. The max age of 0 turns
        // off the stale check, which onHandleIntent would otherwise default to one day.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Radio235757_PlaylistManager.class);

        // file to load
        intent.putExtra(EXTRA_FILENAME, filename);
        // switch off stale check
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Check if a playlist expand operation is running in the background.
     * @param context instance of the context to check
     * @return {@code true} if an expand operation is running in the
     * background.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from preferences, which keep their last value after the service
        // stops.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist load or expand operation is running in the background.
     * @param context instance of the context to check
     * @return {@code true} if a load or expand operation is running in the
     * background.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist save or expand operation is running in the background.
     * @param context instance of the context to check
     * @return {@code true} if a save or expand operation is running in the
     * background.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current status of the manager as recorded in the shared
     * preferences. This method is best suited to activity restart events when
     * the activity needs to know what the manager is doing.
     * @param context instance of the context to check
     * @return one of the statuses in the enum {@link PlaylistStatus}
     * to indicate what stage the current load or save operation is at, if any.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key as setStatus. Renaming either in only one place
        // leaves the two out of step.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev665280.app722722.Radio235757.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the current playlist manager action prefix.
     * In case you need to know what the playlist manager prefixes its broadcast
     * events with.
     * @return The string prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Set the current playlist, the most recently loaded or expanded one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current loaded or expanded playlist
     * @return an instance of the last loaded or expanded playlist known to the
     * manager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Method to save playlist.
     * @param playlist The Playlist data to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // check we have data to save
        if(playlist != null && filename != null && !"".equals(filename)) {
            // update manager status before saving
            setStatus(PlaylistStatus.SAVING);

            // A fresh loader wraps the playlist for each save and replaces the loader from any
            // earlier load. A cancel arriving now therefore marks this save loader.
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    // SAVED is persisted before the saved broadcast, so a receiver calling
                    // getStatus sees SAVED.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(ACTION_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A failed write reports ERROR_SAVING with the filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, a null filename and an empty filename all end here, and no file is
            // touched.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status of the manager
     * Records the status to share preferences where it can be accessed by
     * other components e.g. activities which need to know if a manager
     * is busy.
     * @param status one of the enum statuses to indicate to other components
     * what the manager is doing.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status  = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665280.app722722.Radio235757.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Send an action status broadcast to indicate that an error has occurred.
     * @param filename the string of the file on which the operation was being
     * attempted.
     * @param playlistId playlist id if it is known
     */
    private void broadcastError(String filename, String playlistId) {
        // Error broadcasts carry the status name, so receivers can tell a cancel from a failure
        // and see which operation it was.
        Intent error = new Intent();
        error.setAction(ACTION_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent and
        // savePlaylist broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is not cancelled on destroy. Only a pending or running loader
        // outside SAVING is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the current status is.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
   
    /**
     * Initiate one of the following operations:
     * <ol><li>PlaylistLoader load operation</li>
     * <li>PlaylistLoader save operation</li>
     * <li>PlaylistExpander expand operation</li>
     * </ol>
     * The operation to run is determined by the Action called in the Intent
     * passed in to this method.
     * @param intent the intent determining the action to carry out and any extras
     *        to use in executing that action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time in arrival order. A
        // queued cancel would only reach here after earlier work, so the real cancel is done in
        // onStartCommand.
        if(intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding is true as soon
                // as the request is picked up.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, files older than one day count as stale.
                // createLoadIntent passes 0 to turn the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);

                // Checked after loading returns, so a cancel during the load discards any
                // playlist. Because the flag is never cleared, later loads on this instance also
                // end here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                } else if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist() get this
                    // playlist.
                    setCurrentPlaylist(playlist);
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist
                // call.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                // All four ids are needed. A missing extra gives 0, which getStringArray rejects
                // with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;
                // This flag is only checked before expanding. A cancel during expansion shows up
                // through expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if(currentPlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // setup expander with fixed arrays of track data
                        expander = new PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carries over the metadata that the expander constructor does not
                            // take.
                            expander.artistId = currentPlaylist.artistId;
                            expander.expiryDate = currentPlaylist.expiryDate;
                            expander.lentDate = currentPlaylist.lentDate;
                            expander.location = currentPlaylist.location;
                            playlist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion drops the built playlist and reports the id captured
                // before expanding.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It becomes current only
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING and SAVED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. A null playlist or filename ends as ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancelling here
            // reaches the operation already running on the worker thread instead of waiting behind
            // it.
            if(action != null && ACTION_CANCEL.equals(action)) {
                // set cancelled flag to interrupt currently running operation
                cancelled = true;
                // The loader is cancelled by setting its state, the expander through cancel().
                if(loader != null)
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // stop self
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from file and output it as a Playlist object.
     * @param filename name of file to load from
     * @param maxAge maximum age in milliseconds of the file, 0 or less to
     * switch off the stale check
     * @return the loaded file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // Example: a maxAge of one day (86,400,000 ms) and a file stamped 25 hours ago
                    // gives an age of 90,000,000, which is stale. A future timestamp gives a
                    // negative age and is also stale. A maxAge of 0 or less skips the check.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        // file not loaded due to staleness
                        // the returned playlist will be null as getPlaylist() was not executed
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // FRESH is set and AudioService notified on the worker thread, before
                    // onHandleIntent sends the loaded broadcast.
                    playlist = loader.getPlaylist(this);
                    // notify status
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
