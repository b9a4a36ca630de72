/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. A load reads a file and checks its age. An expand builds a new playlist from the current
 * playlist plus four string-array resources, and may save the result. A save writes the current
 * playlist. Each step records a PlaylistStatus both in the instance field and in
 * SharedPreferences, and the static query helpers read it from there. A cancel request is acted on
 * in onStartCommand on the main thread, through the volatile store, expander and cancelled fields
 * that the worker thread checks.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235756_PlaylistManager extends IntentService {
    // Intent actions
    private static final String PACKAGE_PREFIX = "com.mivorio.dev665280.app722722.";
    /**
     * Action strings share the prefix returned by getPackagePrefix. onHandleIntent compares
     * against them with equals, so an intent with any other action, or a null action, does
     * nothing.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "Radio235756.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "Radio235756.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "Radio235756.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "Radio235756.PlaylistManager.action.CANCEL";
    
    // Intent extras
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * Extra keys start with the package prefix followed by PlaylistManager.extra, without the
     * Radio235756 part that the action and broadcast strings carry.
     */
    private static final String EXTRA_MAX_AGE = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    // Intent broadcasts
    private static final String BCAST_ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "Radio235756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "Radio235756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "Radio235756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "Radio235756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_ACTION_ERROR = PACKAGE_PREFIX + "Radio235756.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the static getCurrentPlaylist and setCurrentPlaylist can reach it without an
     * instance. Besides setCurrentPlaylist, it is replaced by playlistLoaded and playlistExpanded.
     */
    private static Playlist currentPlaylist = null;
    /**
     * store, expander, status and cancelled are written on the worker thread that runs
     * onHandleIntent, and read or changed on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, by a cancel request, so every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Radio235756_PlaylistManager() {
        super("Radio235756_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The maxAge of 0 disables the freshness check in
     * loadPlaylist, whereas an intent without the extra is treated by onHandleIntent as 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // no age limit
        return intent;
    }

    /**
     * Loads a playlist from the given file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader for each call. Keeping it in the field lets onStartCommand and onDestroy
        // mark it cancelled while load runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is sampled before loading, so the age compares the stored timestamp
                // with the moment the request started.
                long curTime = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load returns without setting a status, so the status stays LOADING as
                // onHandleIntent set it. A failed load is marked ERROR_LOADING before returning.
                if (store.isFailed())
                    setStatus( PlaylistStatus.ERROR_LOADING );
                if (store.isCancelled() || store.isFailed())
                    return playlist; // playlist is null
                boolean fresh = true;
                long playlistAge = curTime - store.timestamp;
                // Example: with maxAge 86,400,000 (24 hours) and a timestamp 90,000,000 ms before
                // curTime, the age exceeds maxAge and the result is STALE. A negative age, from a
                // timestamp after curTime, also counts as stale. A maxAge of 0 or less skips the
                // check.
                if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge)))
                    fresh = false; // loaded playlist is older than requested MaxAge
                if (fresh) {
                    // Only a fresh playlist is built and handed to AudioService. A stale one
                    // leaves playlist null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
                    // status STALE.
                    playlist = store.getPlaylist(this);
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus( PlaylistStatus.STALE );
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException, which gives a
                // missing file its own NOT_FOUND status.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Get the last saved Status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that setStatus writes. It returns the status last
        // committed by any instance of the service, or UNKNOWN if none was ever stored.
        SharedPreferences sp = context.getSharedPreferences(PACKAGE_PREFIX + "Radio235756.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String statusValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * Prefix shared by the actions and broadcasts of this service.
     */
    public static String getPackagePrefix() {
        // Matches the start of every ACTION_ and BCAST_ACTION_ string, so a receiver can recognise
        // them by this prefix. The EXTRA_ keys do not start with it.
        return PACKAGE_PREFIX + "Radio235756.PlaylistManager.";
    }

    /**
     * Saves a reference to the current playlist, so this service can expand it later.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // An ACTION_EXPAND intent reads this field, so it must be set here, or left by an earlier
        // load or expand, before that intent is handled. Otherwise the expand ends in
        // ERROR_EXPANDING.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING with an error broadcast, as does an IOException from save.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus( PlaylistStatus.SAVING );
            // The store field is replaced by a loader wrapping the playlist. While status is
            // SAVING, onDestroy leaves it uncancelled so the write can finish.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus( PlaylistStatus.SAVED );
                Intent intent = new Intent();
                intent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the service is currently expanding a playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the service is currently loading or expanding a playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if the service is currently saving or expanding a playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper below uses this manager, and onHandleIntent runs only after
        // onCreate has set it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. A load still pending or running is marked
        // CANCELLED, and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending() || (store.isRunning()))) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding reports true for the whole
                // request.
                setStatus( PlaylistStatus.LOADING );
                String assetName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is 86,400,000 ms. createLoadIntent always
                // supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L); // 24 hours
                if ((assetName == null) || ("".equals(assetName))) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(assetName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(assetName, maxAge);
                    // The first else pairs with the playlist null check and the second with this
                    // cancellation check. Any of the three cancel signals wins over the load
                    // result. Otherwise a null playlist gives PLAYLIST_NOT_LOADED carrying the
                    // status loadPlaylist left.
                    if (!cancelled && ((store == null) || (!store.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
                        if (playlist != null)
                            playlistLoaded(assetName, playlist);
                        else
                            playlistNotLoaded(assetName);
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(assetName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                // This local shadows the static field. playlistExpanded later replaces the static
                // field with the expanded result, while this local still refers to the source.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                }
                else {
                    // The id is captured up front so every error broadcast below names the
                    // playlist being expanded.
                    String playlistId = currentPlaylist.id;
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename always disables the follow-up save. A null filename leaves
                    // the extra in charge, and savePlaylist then reports ERROR_SAVING.
                    boolean continueWithSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any resource
                    // is read.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and name, then
                                // receives its artist, album art, album and genre before it
                                // expands the four parallel resource arrays.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                    expander.artist = currentPlaylist.artist;
                                    expander.albumArt = currentPlaylist.albumArt;
                                    expander.album = currentPlaylist.album;
                                    expander.genre = currentPlaylist.genre;
                                    playlist = expander.expand(files,titles,descriptions,trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion is detected through the expander rather than the
                    // cancelled flag, and it takes precedence over a built playlist.
                    boolean cancelExpand = false;
                    if (expander != null) {
                        if (expander.isCancelled())
                            cancelExpand = true;
                    }
                    if (cancelExpand) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist == null) {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError(null, playlistId);
                        }
                        else {
                            setStatus( PlaylistStatus.EXPANDED );
                            // AudioService, the broadcast and the static field all receive the
                            // expanded result.
                            AudioService.onPlaylistExpanded(playlist);
                            playlistExpanded( playlist );
                            if (continueWithSave)
                                savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds; a null value ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Update the current status, and persist the value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The file name and key here must match those in getStatus.
        SharedPreferences sp = getSharedPreferences(PACKAGE_PREFIX + "Radio235756.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the value is stored before the next step of
                // onHandleIntent runs.
                edit.commit();
            }
        }
    }

    /**
     * Broadcast details of an error that occurred while loading, expanding or saving a playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure occurred, such as ERROR_LOADING or
        // CANCELLED_EXPANDING. The filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because IntentService delivers intents to onHandleIntent one
            // at a time, so a queued cancel would only run after the work it should stop.
            // onStartCommand runs on the main thread as soon as the request arrives.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again.
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast details of the expanded playlist.
     */
    private void playlistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the current one, so a later save or expand works on
            // it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast details of the loaded playlist.
     */
    private void playlistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes the current one, ready for an expand or save.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that a playlist could not be loaded.
     */
    private void playlistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status says why the load failed, for example NOT_FOUND, STALE or ERROR_LOADING as
        // set in loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
