/*
 * Runs playlist jobs for load, expand and save intents one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the status field and also in SharedPreferences, so the static readStatus and is* helpers can
 * query progress without a reference to the service. A successful load or expand stores its result
 * in the static loadedPlaylist, and EXPAND and SAVE act on that copy, so a load or a
 * setLoadedPlaylist call must come first. A CANCEL intent is acted on in onStartCommand on the
 * main thread, which flags the running loader or builder; onHandleIntent checks those flags after
 * the work returns.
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

public class Radio235739_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file: since the prefix ends in a dot, substring(0,
     * lastIndexOf('.')) only drops that final dot.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.";
    /**
     * Unlike ACTION_PREFIX this lacks the Radio235739 segment, so extra keys must be built from
     * this prefix for senders and receivers to match.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * written by successful loads and expands and by setLoadedPlaylist, and read by EXPAND, SAVE
     * and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so any later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save job so onStartCommand and onDestroy, which run on another
     * thread, can flag it; replaced on each load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put this
     * value in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio235739_PlaylistManager() {
        super("Radio235739_PlaylistManager");
    }

    /**
     * An intent built elsewhere without the max-age extra gets onHandleIntent's one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads synchronously and returns a playlist only when the load succeeded, was not cancelled
     * and passed the age check; otherwise it returns null and the status says why (NOT_FOUND,
     * ERROR_LOADING or STALE), except on a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the age is measured against the moment loading began.
                long loadIfModifiedSinceMillis = System.currentTimeMillis(); // obtain current time in millis
                loader.load(this, fileName);
                // On a cancel the status stays LOADING; onHandleIntent checks the cancel flags
                // afterwards.
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled: leave the status unchanged; failed: ERROR_LOADING
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else { // loaded
                    // Must compute the timestamp diff and verify that we're using
                    // valid playlist data below the maximum age in milliseconds
                    long playlistAgeMillis = loadIfModifiedSinceMillis - loader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms older than the
                    // start time, the age exceeds the limit and the playlist is STALE; a timestamp
                    // later than the start gives a negative age and is STALE too.
                    if ((maxAgeMillis > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // looks good
                        // AudioService is told of the playlist here, before onHandleIntent stores
                        // it in loadedPlaylist and broadcasts it.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // inform AudioService of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; the
                // reverse order would report every missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus from the same preferences file; Enum.valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers seed the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING; on success it broadcasts PLAYLIST_SAVED and returns early, so the error path
     * runs only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy leaves this loader alone while the status is SAVING, so an in-progress
            // save runs to completion.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // notify listeners that the playlist was saved
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // setStatus runs first so the error broadcast carries ERROR_SAVING in its status extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously and returns after the write, so readStatus sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_PLAYLIST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted value, so they reflect the last status written by any
     * instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // Must be set before onHandleIntent runs, since every result path sends through it.
        super.onCreate();
        // Local broadcasts notify listeners of playlist status changes
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there is anything pending, cancel it (a pending save is not cancelled)
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before reading extras so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is dropped if a cancel arrived meanwhile.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // get this playlist.
                            loadedPlaylist = playlist;
                            playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel.
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, ERROR_LOADING or STALE.
                            playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Reads the static field once so the null check and the expansion use the same
                // playlist.
                Playlist cachedPlaylist = loadedPlaylist;
                if (cachedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = cachedPlaylist.id;
                    // An absent extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four resource ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This flag is checked once before expanding; a cancel arriving during
                    // expansion is caught by the builder check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (cachedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the cached id and name, and the cached
                            // metadata is copied so the expanded playlist keeps it.
                            builder = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.name);
                            if (builder != null) {
                                String[] newFiles = res.getStringArray(filesResId);
                                String[] newTitles = res.getStringArray(titlesResId);
                                String[] newDescriptions = res.getStringArray(descriptionsResId);
                                String[] newTrackTypes = res.getStringArray(trackTypesResId);
                                builder.description = cachedPlaylist.description;
                                builder.category = cachedPlaylist.category;
                                builder.author = cachedPlaylist.author;
                                builder.imageUrl = cachedPlaylist.imageUrl;
                                playlist = builder.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion discards its result and leaves loadedPlaylist as it
                    // was.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The order is: EXPANDED, AudioService notified, loadedPlaylist
                            // replaced and broadcast, then the optional save, which moves the
                            // status on to SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playlistExpandedBroadcast = new Intent();
                                playlistExpandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist cachedPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running job
     * without waiting behind it; the CANCEL intent is still passed to super and queued, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // If there is anything pending, cancel it
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
