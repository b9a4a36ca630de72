/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * it from string-array resources, and saving it. Each step records a PlaylistStatus in
 * SharedPreferences, so the static isXxx/getStatus queries can read it from any context, and
 * reports its outcome through local broadcasts. The static currentPlaylist links the steps: a
 * successful load sets it, expand reads and then replaces it, and save writes it. An EXPAND
 * therefore needs an earlier LOAD or setCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand by setting flags that the worker thread checks between steps.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev665280.app722722.Playlist.PlaylistExpander;
import com.mivorio.dev665280.app722722.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235735_PlaylistManager extends IntentService {

    /**
     * Set only in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile. Nothing here resets it, so once set it stays true for this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Static so the playlist outlives the service instance and other components can reach it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent only through the LocalBroadcastManager, so receivers must register
     * with that manager rather than the global one.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.ERROR";


    /**
     * These keys use the prefix without the "Radio235735." segment, so they do not start with
     * getActionPrefix().
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String PREF_NAME = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Matches the start of every ACTION_ constant above, so a receiver can test an action against
     * it with startsWith.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.";
    }

    public Radio235735_PlaylistManager() {
        super("Radio235735_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check. An intent without this extra
     * instead gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235735_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale or on an I/O error. Status becomes STALE,
     * NOT_FOUND or ERROR_LOADING (also when failed), but stays unchanged on cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // Captured before load runs, so a loader timestamp later than this instant gives a
            // negative age, which counts as stale.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);

            if (playlistLoader.isCancelled())
                return null;       // Cancelled while loading?

            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;       // Did not load?
            }


            // Check that the playlist was retrieved within allowed time
            long ageMs = now - playlistLoader.timestamp;

            // Example: with maxAgeMs 86,400,000 (24 h), a timestamp taken 90,000,000 ms before now
            // gives ageMs 90,000,000, which exceeds the limit and yields STALE.
            if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }


            Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the LOADED broadcast and sets
            // currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;

        } catch (FileNotFoundException fnf) {
            // No playlist found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay ahead of
            // this one or NOT_FOUND would never be set.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the persisted value, so it works while the service is not running; it then reports the
     * last status written. Missing preferences or a missing key give UNKNOWN. valueOf accepts only
     * enum names, and setStatus writes exactly those.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs  = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty fileName skips the save and goes straight to ERROR_SAVING
     * plus an error broadcast. A successful save returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader matters because onDestroy looks at it, and onDestroy leaves
            // the loader alone while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // NB fall through to set status to ERROR_SAVING
            }
        }
        // Catch all for any unhandled error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called from another component
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which failure happened. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers reflect the last persisted status, not whether a request is actually
     * still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcaster is set before any
        // broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled by setting its state directly, but not while
        // saving. An expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null)
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;

        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one queued intent at a time in arrival
     * order, so LOAD, EXPAND and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                // When there is no current playlist, this EXPANDING value is replaced by
                // ERROR_EXPANDING in the final else branch.
                setStatus(PlaylistStatus.EXPANDING); // Even if currentPlaylist == null
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives id 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null file name can still request
                    // saving, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Do the expand stage
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the id and title here, and artist, genre, album
                            // and artwork URL are copied below, so the expanded playlist keeps the
                            // source playlist's metadata.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {

                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeCodes = res.getStringArray(trackTypesResId);

                                playlistExpander.artist = playlist.artist;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artworkUrl = playlist.artworkUrl;


                                expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypeCodes).build();

                            } else
                                expandedPlaylist = null;

                        } else
                            expandedPlaylist = null;

                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result instead of publishing it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one as currentPlaylist
                            // before receivers hear of it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs synchronously within this same intent after the EXPANDED
                        // broadcast, moving the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpansion)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after queued work, so a
        // CANCEL can reach a load or expand that is in progress on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
