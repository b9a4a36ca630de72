/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in shared preferences, and the static is…OrExpanding helpers read it
 * back from there, so any component with a context can poll progress. A successful load or expand
 * replaces the static current playlist, which expand and save then take as their input. So an
 * expand or save needs a load or setCurrentPlaylist before it. A cancel intent is caught in
 * onStartCommand on the main thread and flags the loader and expander, which the worker checks
 * once loading or expanding returns.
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
import com.mivorio.dev665280.app722722.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService that loads, saves, expands playlists on worker threads

public class Radio235752_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the most recent load or save; it is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Last value given to setStatus; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so once set, every later load on the same
	 * instance is reported as cancelled and every later expand returns early.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;	

	// Invokes superclass constructor and gives worker thread a name
	public Radio235752_PlaylistManager() {
		super("Radio235752_PlaylistManager");
	}
	
	// Builds an intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only tests the age when
		// cacheTimeMS is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the status persisted in shared preferences rather than the field, so they answer
	 * from any component even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
    	super.onCreate(); 
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the saving loader, so it is not marked cancelled;
    	// otherwise a pending or running load is.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
    		loader.state = LoadState.CANCELLED; // Cancel loading
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel(); // Cancel expanding
    	}
    	super.onDestroy();
    }	
    
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String filename;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoadingOrExpanding turns true as soon
				// as the request is picked up.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);					
				// Without this extra, a file older than 24 hours counts as stale; createLoadIntent
				// sends 0, which accepts a file of any age.
				long cacheTimeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				Intent msgIntent;
					
				if ((filename == null) || "".equals(filename)) {
					// Illegal arguments
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, cacheTimeMS);
					// Cancellation is judged after loadPlaylist returns, from the flag or from
					// either worker object; the expander may remain from an earlier expand intent,
					// so an earlier cancelled expand also turns this load into CANCELLED_LOADING.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())){
						if (loadedPlaylist != null) {
							// Success
							if (loadedPlaylist != null) {
								// Send broadcast to notify interested parties
								msgIntent = new Intent();
								msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(loadedPlaylist);
								msgIntent.putExtra(EXTRA_FILENAME, filename);
								msgIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);							
								broadcastManager.sendBroadcast(msgIntent);
							}
						}
						else {							
							// Failure
							msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							msgIntent.putExtra(EXTRA_STATUS, status.name());
							msgIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(msgIntent);
						}
					}
					else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				// Expansion works on the current playlist, not on a file, so it needs a prior load
				// or setCurrentPlaylist.
				final Playlist inputPlaylist = getCurrentPlaylist();
				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;
					// A missing resource id extra defaults to 0, which getStringArray cannot
					// resolve, so callers must send all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Resources res = null;
					
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null &&
							(res = getResources()) != null &&
							 (this.expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name)) != null) {					
						final String[] files = res.getStringArray(filesResId); 
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.defaultUrlPath = inputPlaylist.defaultUrlPath;
						expander.mp3UrlPrefix = inputPlaylist.mp3UrlPrefix;
						expander.mp4UrlPrefix = inputPlaylist.mp4UrlPrefix;
						expander.aacUrlPrefix = inputPlaylist.aacUrlPrefix;
						loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); // Start expanding
					}
					// A cancel during expansion shows only in the expander's own state, so it is
					// checked first and discards any built result.
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, inputPlaylistId);
					}
					else if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before it becomes the current one.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// Send broadcast to notify interested parties
						if (loadedPlaylist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						// Save?
						if (saveAfterExpanding) {
							savePlaylist(loadedPlaylist, saveTo);
						}
					}
					else {
						// Failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, inputPlaylistId);
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}  
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			// onHandleIntent handles intents in sequence, so a queued cancel would only run after
			// the current load or expand ended; catching it here, on the main thread, lets it flag
			// the work in progress.
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping also runs onDestroy, which repeats the cancellation checks on the
				// loader and expander.
				stopSelf(); // Stop service
			}
		}
		// The cancel intent is still queued by this call, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); // Call IntentService's version
	}
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";
	/**
	 * Status is persisted under this preferences name, which differs from both the action prefix
	 * and EXTRA_PREFIX.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager";
	
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";	
	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	
	final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";	
	final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
  	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  	final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, small enough for int arithmetic before it widens to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	public static String getActionPrefix() {		
		return "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.";
	}	
	
	private static final String STATUS_PREF = "STATUS";	
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise valueOf turns the enum name
	 * written by setStatus back into its constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String prefVal = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(prefVal);
		}
		return returnStatus;
	}
	
	
	// Load a playlist from file and return a Playlist object, or null for failure
	private Playlist loadPlaylist(String filename, long cacheTimeMS) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader(); 
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Only continue if loader not cancelled
				if (!loader.isCancelled() && !loader.isFailed()) { // Check for termination
					
					// Check that file is not too old
					long age = now - loader.timestamp;
					// With cacheTimeMS 86,400,000 and a file stamped 25 hours ago, age is
					// 90,000,000, above the limit, so the status becomes STALE and null is
					// returned; a stamp in the future gives a negative age and is stale too.
					if (cacheTimeMS > 0 && (age < 0 || age > cacheTimeMS)) { // Clock went back - how silly
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is stored and AudioService is told before onHandleIntent
						// broadcasts, so AudioService has the playlist first.
						newPlaylist = loader.getPlaylist(this); // Create Playlist object
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}						
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && 
			filename != null &&
			!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which is why onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist); 
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast to interested parties
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Null or empty arguments and an IOException from save all reach this branch with saved
		// still false.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
	 * returns reads the new value; mode 0 keeps the file private to the app.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Record status in shared preferences
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit(); 
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name; filename and playlist id are added
	 * only when not null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error to interested parties
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);			
	}
	
}
