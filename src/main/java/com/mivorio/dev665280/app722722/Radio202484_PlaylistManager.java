/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a status name is stored in shared
 * preferences. onHandleIntent sends ACTION_LOAD to loadPlaylist and ACTION_SAVE to savePlaylist,
 * and expands inline for ACTION_EXPAND; it calls setStatus before each broadcast because
 * broadcasts copy the current status. The static currentPlaylist links the steps: a load or expand
 * that ends uncancelled replaces it, and expand and save read it, so they need an earlier load or
 * setCurrentPlaylist. ACTION_CANCEL is caught on the main thread in onStartCommand, which sets
 * flags the worker checks. Static helpers read the stored status, so callers can check progress
 * from any ContextWrapper without a service instance.
 */
package com.mivorio.dev665280.app722722;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio202484_PlaylistManager extends IntentService {

    /** Loads the specified playlist file */
    public static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.LOAD";
    /** Saves the current playlist to the specified location */
    public static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.SAVE";
    /** Expands the current playlist */
    public static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.EXPAND";
    /** Cancel any ongoing operation */
    public static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.CANCEL";

    /** The playlist file name */
    public static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";


    /** Extra where the maximum age (in millis) of an existing playlist file is written when sending an ACTION_LOAD intent */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** This is the extra on ACTION_EXPAND that says if playlist should be saved after expanding */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** This is the extra on ACTION_EXPAND that says what resource has audioFile filenames */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
    /** This is the extra on ACTION_EXPAND that says what resource has audioFile titles */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
    /** This is the extra on ACTION_EXPAND that says what resource has audioFile descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** This is the extra on ACTION_EXPAND that says what resource has audioFile track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Broadcast with this action when loading succeeds. Sends extras of EXTRA_PLAYLIST_ID and EXTRA_FILENAME */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when a load ends uncancelled but without a playlist, for example STALE or
     * NOT_FOUND; sends EXTRA_STATUS with the status name and EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast with this action when saving succeeds. Sends extra of EXTRA_FILENAME */
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast with this action when expanding succeeds. Sends extra of EXTRA_PLAYLIST_ID */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast with this action when an error occurs or cancel is called. Sends extras of EXTRA_STATUS, EXTRA_PLAYLIST_ID and/or EXTRA_FILENAME */
    public static final String ACTION_ERROR = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.ERROR";

	/** This is one of the extras in broadcast with action ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_EXPANDED or an ERROR */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
    /** This is one of the extras in broadcast with action ACTION_ERROR. Use readStatus to get additional info */
    public static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
    
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so no broadcast can be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Preference file holding the last status under STATUS_KEY, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Loader of the latest load or save, kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the latest ACTION_EXPAND, kept so cancel requests on the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Returns UNKNOWN when nothing has been stored; a stored string must be a PlaylistStatus
     * constant name for valueOf to accept it, which holds for values written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Helper method to get the intent that loads the given playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age is set to 0, which loadPlaylist treats as accepting a file of any age; without
        // this extra, onHandleIntent would fall back to one day.
        Intent result = new Intent(ACTION_LOAD, null, context, Radio202484_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    
    /** The current (and most recent) playlist we're working with */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets callers install a playlist for ACTION_EXPAND or ACTION_SAVE, since both read
     * currentPlaylist rather than anything in the intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;    
    }
    
    /**
     * These checks read the stored status, not the status field, so they need only a
     * ContextWrapper; error, cancelled and finished statuses all count as not busy.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus thisStatus = readStatus(context);
        if (thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;        
    }

    /**
     * EXPANDING counts as busy in both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus thisStatus = readStatus(context);
        if (thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;        
    }


    public Radio202484_PlaylistManager() {
        super("Radio202484_PlaylistManager");
    }
    
    /**
     * Cancel is handled here because onHandleIntent takes queued intents one at a time, so a
     * cancel queued there would wait behind the work it should stop. The cancel intent is still
     * passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a status before work starts and a final status before broadcasting, so
     * readStatus reflects progress throughout.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (AlarmManager.INTERVAL_DAY,
                // 86,400,000 ms) count as stale.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast with no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
                    // The loaded result is discarded if a cancel arrived or either helper reports
                    // cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // Alert the main thread that the list has been loaded
                            forwardPlaylistLoadedBroadcast(loadedPlaylist, filename);
                        } else {
                            // Inform main thread that playlist was not loaded
                            Intent data = new Intent();
                            // status here is whatever loadPlaylist last set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            data.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            data.putExtra(EXTRA_STATUS, status.name());
                            data.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(data);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion works on the static currentPlaylist; with none, the branch ends in
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String loadedId = loadedPlaylist.id;
                    // All four ids must name string array resources; each defaults to 0 when
                    // absent and is passed unchanged to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is enabled only for a non-empty filename; a null filename still reads
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    Resources res = null;
                    // A cancel that arrived before this point stops the work before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand can cancel it mid-expansion.
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    // Source URL, item limit and credentials are copied from the
                                    // loaded playlist onto the expander before expand is called.
                                    expander.playlistUrl = loadedPlaylist.playlistUrl;
                                    expander.maxItems = loadedPlaylist.maxItems;
                                    expander.userName = loadedPlaylist.userName;
                                    expander.password = loadedPlaylist.password;
                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander drops any expanded result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: status, then AudioService, then the broadcast (which also
                            // replaces currentPlaylist), then the optional save, whose SAVING and
                            // SAVED statuses overwrite EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                forwardPlaylistExpandedBroadcast(expandedPlaylist);                            
                            }
                            // No problems so now save
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Used by both ACTION_SAVE and save-after-expand. Success sets SAVED and broadcasts
     * ACTION_PLAYLIST_SAVED with the filename; an IOException sets ERROR_SAVING and broadcasts an
     * error with the filename but no playlist id.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);                    
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile, which onDestroy leaves uncancelled while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent data = new Intent();
                    data.setAction(ACTION_PLAYLIST_SAVED);
                    data.addCategory(Intent.CATEGORY_DEFAULT);
                    data.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);                    
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdior = prefs.edit();
            if (prefsEdior != null) {
                prefsEdior.putString(STATUS_KEY, newStatus.name());
                prefsEdior.commit();                        
            }

        }
    }

    /**
     * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist get
     * the playlist named by EXTRA_PLAYLIST_ID.
     */
    private void forwardPlaylistLoadedBroadcast(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent data = new Intent();
            data.setAction(ACTION_PLAYLIST_LOADED);
            data.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            data.putExtra(Radio202484_PlaylistManager.EXTRA_FILENAME, filename);
            data.putExtra(Radio202484_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(data);
        }
    }

    /**
     * Same order as the loaded broadcast: currentPlaylist becomes the expanded playlist, and then
     * only its id is sent.
     */
    private void forwardPlaylistExpandedBroadcast(Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent data = new Intent();
            data.setAction(ACTION_PLAYLIST_EXPANDED);
            data.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            data.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(data);
        }
    }

    /**
     * Sends the current status name, so setStatus must come first. Filename and id extras are
     * added only when non-null: load and save errors carry the filename, and expand errors carry
     * the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent data = new Intent();
        data.setAction(ACTION_ERROR);
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            data.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(data);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Age is
     * measured from just before the read. With a max age of 86,400,000 ms, a file modified
     * 90,000,000 ms earlier is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        // A new loader for each call, stored in playlistFile so a cancel can mark it while load
        // runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here, so it stays LOADING and null is returned;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // A negative age, from a timestamp later than now, fails the check and is
                    // treated as STALE, just like an age over the limit.
                    long ageInMillis = now - playlistFile.timestamp;
                    // If maxAge is 0 then we don't care about age
                    if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        // Playlist is good
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);                    
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                    
            }
        }
        return result;
    }

    /**
     * Every ACTION_ constant in this class starts with this prefix; the EXTRA_ keys use a
     * different prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.";
    }

}
