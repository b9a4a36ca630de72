/*
 * A background service that loads a playlist file, expands the loaded playlist from string-array
 * resources and saves playlists, handling one intent at a time on its worker thread. Callers start
 * it with action intents such as the one from createLoadIntent, and listen for local broadcasts
 * that report loaded, not loaded, expanded, saved or error outcomes. Each step records progress
 * through setStatus, which also stores the status name in private shared preferences so the static
 * getStatus helpers can read it from elsewhere. Load, expand and save share the static
 * loadedPlaylist, so expand and save act on whatever the last load or expansion left there. A
 * cancel intent is handled on the calling thread in onStartCommand by setting flags that the
 * worker checks between steps.
 */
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

public class Radio202478_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status name under STATUS_KEY; setStatus writes it and
     * getStatus reads it back.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev665280.app722722.Radio202478.PlaylistManager";
    
    private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which lacks the Radio202478 segment found in the action
     * prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";
    
    /**
     * loads a playlist from a playlist file
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                                ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
                                ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum accepted age of a saved playlist in milliseconds. onHandleIntent uses one day when
     * the extra is absent, and zero or a negative value turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * expands the loaded playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * string array resources
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * These resource id extras read as 0 when absent, and expansion passes each of them to
     * getStringArray, so all four must be supplied.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    private static final String
        BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Carries the status name in the not-loaded and error broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a cancel intent and read by the worker. Nothing here resets it, so
     * it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced on every load and every save; onStartCommand and onDestroy reach the running loader
     * or expander through these fields to cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives a single service instance. It is set by the loaded and expanded
     * broadcasts and by setLoadedPlaylist, and it is the input for expand and save.
     */
    private static Playlist loadedPlaylist; 
    
    public Radio202478_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name the worker thread.
        super(Radio202478_PlaylistManager.class.getSimpleName());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set here before any intent is handled, because every broadcast method goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                // get the file name from the intent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // createLoadIntent always puts 0 here, which skips the age check, so the one-day
                // default only applies to intents built elsewhere.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    
                Playlist playlist = null;
                
                // A null or empty name sets ERROR_LOADING and sends an error broadcast that has no
                // file name extra.
                if (fileName != null && !"".equals(fileName)) { 
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Checked after the load returns, so a cancel that arrives mid-load discards the
                // result. An expander left cancelled by an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // notify that we've loaded the playlist
                if (playlist != null) {
                    // A null playlist covers not found, stale, failed and cancelled-loader cases;
                    // the not-loaded broadcast carries the status that loadPlaylist recorded, so
                    // receivers can tell which.
                    broadcastPlaylistLoaded(fileName, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever the last load or expansion stored; when none exists, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion requires an earlier load; without one the service sets ERROR_EXPANDING
                // and sends an error with neither file name nor playlist id.
                Playlist basePlaylist = loadedPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null file name passes this test, so a requested save with no name reaches
                // savePlaylist, which rejects it and reports ERROR_SAVING.
                boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                
                // A cancel that arrived before expansion begins stops here without touching
                // resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that a cancel intent on the main
                        // thread can reach it.
                        expander = new PlaylistExpander(playlistId, basePlaylist.name);
                        if (expander != null) {
                            // get the tracks from the string array resources
                            String[] baseFiles = resources.getStringArray(filesResId);
                            String[] baseTitles = resources.getStringArray(titlesResId);
                            String[] baseDescriptions = resources.getStringArray(descriptionsResId);
                            String[] baseTrackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The expander takes its source locations from the loaded playlist
                            // rather than from the intent.
                            expander.baseUrl = basePlaylist.baseUrl;
                            expander.filesPath = basePlaylist.filesPath;
                            expander.titlesPath = basePlaylist.titlesPath;
                            expander.descriptionsPath = basePlaylist.descriptionsPath;
                            
                            // expand the playlist
                            expandedPlaylist = expander.expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes)
                                    .build();
                        }
                    }
                }
                
                // Catches a cancel that arrived while expand was running; its result is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                
                // Order matters: AudioService gets the playlist first, then the broadcast also
                // replaces loadedPlaylist, and only then is the optional save started.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService, the broadcast and loadedPlaylist all get the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // notify that the playlist has been expanded
                    broadcastPlaylistExpanded(expandedPlaylist);
                    
                    // Saving after the broadcast means receivers see the expanded playlist before
                    // any saved or save-error broadcast follows.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread while the worker may still be busy, so cancellation takes effect
     * mid-task. The cancel intent is still queued by super, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // we have a custom OnStartCommand in order to handle the cancel action outside of the
        // main handling thread
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While the status is SAVING, the loader is the one writing the file and is left alone; the
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // unless we're saving, mark a loader that hasn't finished as CANCELLED
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // cancel the expander
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist or null. Every null path except cancellation records a status,
     * either ERROR_LOADING, STALE or NOT_FOUND; a cancelled load leaves LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured against the time the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    // if cancelled or error
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                
                // Example with a one-day limit of 86,400,000: now = 100,000,000 and timestamp =
                // 10,000,000 give an age of 90,000,000, which is over the limit, so the status
                // becomes STALE. A negative age, meaning a timestamp in the future, is treated as
                // stale too.
                long ageMillis = now - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // build a playlist from the loaded data
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // tell the audio service about the loaded playlist
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Requires a non-null playlist and a non-empty file name. Every path that does not return
     * after a successful save falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while the save runs, a cancel or onDestroy sees this
            // saver rather than the earlier loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * commit writes synchronously, so the new status can be read through getStatus as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Reads the persisted status, so it reflects the last step recorded by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        Radio202478_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio202478_PlaylistManager.ACTION_LOAD, null, context, Radio202478_PlaylistManager.class);
        intent.putExtra(Radio202478_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Radio202478_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Also makes the expanded playlist the shared loaded one, so a later save or expand uses it;
     * playlist must not be null.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stores the playlist before sending, so a receiver that calls getLoadedPlaylist sees it.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at send time, which loadPlaylist has already set.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null, and then its extra is left out; the status name is always
     * included.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
