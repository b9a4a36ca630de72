/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts carrying the filename, playlist id or status
 * name. Each request records a PlaylistStatus in the status field and in private shared
 * preferences, so other components can poll it through the static getStatus helpers. A successful
 * load or expand replaces the static currentPlaylist and notifies AudioService, and SAVE writes
 * whatever currentPlaylist holds at that moment. Cancellation arrives through onStartCommand on
 * the main thread, which flags the running loader or expander while the worker is busy and then
 * stops the service.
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

public class Radio235748_PlaylistManager extends IntentService {

	/////////////////////////////////////
	// Constants
	/////////////////////////////////////
	private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.";
	
    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand,
     * before the intent is queued.
     */
    private static final String ACTION_LOAD		  = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND	  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE		  = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL	  = ACTION_PREFIX + "action.CANCEL";
 
    /**
     * Local broadcasts sent to listeners, all with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED
     * also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR	        = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_FINISHED_LOAD = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_FINISHED_EXPAND = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_FINISHED_SAVE = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_FINISHED_LOAD_UNAVAILABLE = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
	private static final String EXTRA_FILENAME           = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of the string arrays read by EXPAND; a missing extra reads as 0 and is passed
	 * unchanged to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID       = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID      = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID       = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Staleness limit for LOAD; zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file and key that persist the last status name, so getStatus can read it without
	 * a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235748.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/////////////////////////////////////
	// Data
	/////////////////////////////////////
	
	private static Playlist currentPlaylist;
	
	// Only used by this service
	private volatile PlaylistStatus status                = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader       = null;
	private volatile Playlist.PlaylistExpander expander   = null;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after their work, so a
	 * late cancel still discards the result.
	 */
	private volatile boolean cancelled = false;
	
	// Used by wrapping methods to broadcast status changes.  Initiated by onCreate.
	private LocalBroadcastManager broadcaster;
	
	/////////////////////////////////////
	// Public Construction
	/////////////////////////////////////
    public Radio235748_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio235748_PlaylistManager.class.getSimpleName());
    }
    
	/////////////////////////////////////
	// Static Methods
	/////////////////////////////////////
    
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent to this service; a max age of 0 skips the staleness check, so the file's
        // stored timestamp is ignored.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio235748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
	
	/**
	 * Returns the playlist in aFilename, or null when the load is cancelled or fails, the file is
	 * missing or the data is stale. Each outcome except cancellation is recorded through
	 * setStatus. The loader goes into the field first, so onStartCommand or onDestroy can cancel
	 * it mid-load.
	 */
	private Playlist loadPlaylist(String aFilename, long aStaleMillis)
	{
        Playlist p = null;
    
		// Taken before loading, so time spent reading the file doesn't count toward the age.
		long now = System.currentTimeMillis();
				
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
		{
			return null;
		}

		try {
			loader.load(this, aFilename);
			
			// A failed load sets ERROR_LOADING; a cancelled one leaves the status as the caller set it.
			// onHandleIntent then decides between a cancel report and an unavailable broadcast.
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;  // Never loaded.  Should just fall out.
			}
			
			// Cannot load from future.
			long lastUpload = loader.timestamp;
			long age = now - lastUpload;
			// Example: with aStaleMillis 86400000 (one day), a file saved 90000000 ms ago gives an
			// age above the limit, so the method returns STALE and null. A future timestamp gives
			// a negative age and is also treated as stale.
			if (aStaleMillis > 0 && (age < 0 || age > aStaleMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			p = loader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent makes the playlist current and broadcasts
			// it.
			AudioService.onPlaylistLoaded(p);
		} 
		catch (FileNotFoundException e)
		{
			// This catch must precede the IOException catch, its superclass, so that a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}
    
	/**
	 * Reads the persisted value rather than the instance field, so any component can call it while
	 * the service is not running. With nothing stored it returns UNKNOWN. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String current = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(current);
		}
		return ret;
	}
	
	/////////////////////////////////////
	// Public Static Methods
	/////////////////////////////////////
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Replaces the playlist that SAVE writes and that EXPAND uses as its source.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
	/////////////////////////////////////
	// Internal Volatile Methods
	/////////////////////////////////////
	
	// TODO: Decide, do we really need to track this?  Manager state should be handled by the Playlist and Activities that manage the data.
	
	private void setStatus(PlaylistStatus s)
	{
		// TODO Add timer tracking here.
		status = s;
		// commit writes synchronously, so a getStatus read made after this returns sees the new
		// name.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editCurrent = prefs.edit();
			if (editCurrent != null)
			{
				editCurrent.putString(PREF_STATUS, s.name());				
				editCurrent.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so every caller sets the status first; a null filename or
	 * playlist name is simply left out.
	 */
	private void broadcastError(String filename, String playlistName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistName != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		}
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * Writes p through a loader that wraps it and broadcasts PLAYLIST_SAVED on success. Null or
	 * empty input, or an IOException, sets ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || filename.equals(""))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so a CANCEL can reach it; onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_FINISHED_SAVE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}		          
		
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/////////////////////////////////////
	// Public Volatile Methods
	/////////////////////////////////////
	
	static boolean isExpanding(ContextWrapper c) { return getStatus(c) == PlaylistStatus.EXPANDING; }
	/**
	 * These read the persisted status, so they answer for any caller and not just this service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) { PlaylistStatus curr = getStatus(c); return (curr == PlaylistStatus.LOADING || curr == PlaylistStatus.EXPANDING); }
	static boolean isSavingOrExpanding(ContextWrapper c) { PlaylistStatus curr = getStatus(c); return (curr == PlaylistStatus.SAVING || curr == PlaylistStatus.EXPANDING);}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/////////////////////////////////////
	// Methods
	/////////////////////////////////////
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must exist before onHandleIntent broadcasts; IntentService calls onCreate before it
    	// delivers any intent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A pending or running loader is marked cancelled unless a save is in progress, so a save
    	// is left to finish while a load stops. The expander is cancelled either way.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	{
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order. Each action first
	 * sets a starting status and ends with a result broadcast. EXPAND with saving may add a second
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day in milliseconds.
	        	long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	
	        	// A missing or empty name fails here, before any loader is created.
	        	if (filename == null || filename.equals(""))
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	Playlist p = loadPlaylist(filename, max_age);
	        	
	        	// Checked after loading because a cancel can arrive while loadPlaylist runs.
	        	// Cancellation overrides any result and replaces whatever status loadPlaylist set.
	        	if (cancelled 
	        			|| (loader != null && loader.isCancelled())
	        			|| (expander != null && expander.isCancelled()))
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	else
	        	{
	        		if (p != null) {
		        		if (p != null)
		        		{
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_FINISHED_LOAD);
		        			// This is how we signal the listeners that we are processing.
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Published only after the cancel check, so a cancelled load never
		        			// replaces the current playlist.
		        			currentPlaylist = p;
		        			broadcast.putExtra(EXTRA_FILENAME, filename);
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
		        			broadcaster.sendBroadcast(broadcast);
		        		}
	        		}
	        		else {
	        			// Broadcast an error so the UI can clean up that everything is not good.
	        			Intent broadcast = new Intent();
	        			broadcast.setAction(BROADCAST_FINISHED_LOAD_UNAVAILABLE);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
	        			// ERROR_LOADING.
	        			broadcast.putExtra(EXTRA_STATUS,status.name());
	        			broadcast.putExtra(EXTRA_FILENAME,filename);
	        			broadcaster.sendBroadcast(broadcast);
	        		}
	        		return;
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	Playlist p = null;
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// Snapshot of the static playlist; it supplies the id, name and metadata even if
	        	// currentPlaylist is replaced meanwhile.
	        	final Playlist defaultPlaylist = currentPlaylist;
	        	
	        	if (defaultPlaylist == null)
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	
	        	final String playlistId = defaultPlaylist.id;
	        	
	        	int filesRes   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesRes  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descsRes   = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
	        	int typesRes   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Example: with the flag set and no filename extra, filename is null and
	        	// "".equals(null) is false, so saving is requested. savePlaylist then sets
	        	// ERROR_SAVING.
	        	final boolean saveIfSuccess = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        		if (cancelled)
	        		{
	        			p = null;
	        			
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, defaultPlaylist.id);
	        			return;
	        		}
	        		else if (defaultPlaylist != null)
	        		{
			        	Resources r = getResources();
			        	
			        	if (r != null)
			        	{
			        		// Keep a reference to the expander so it can be cancelled.
							expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
							if (expander != null)
							{
					        	// The four arrays are passed in parallel to expand, and the source
					        	// playlist's metadata is copied onto the expander before build.
					        	String[] files     = r.getStringArray(filesRes);
				        		String[] titles    = r.getStringArray(titlesRes);
				        		String[] descs     = r.getStringArray(descsRes);
				        		String[] trackType = r.getStringArray(typesRes);      	
				        		expander.description = defaultPlaylist.description;
				        		expander.notes = defaultPlaylist.notes;
				        		expander.subtitle = defaultPlaylist.subtitle;
				        		expander.credits = defaultPlaylist.credits;
				        		p = expander.expand(files, titles, descs, trackType).build();
							}
			        	}
	        		}
	        	
	        	// A cancel during expand discards the result before it is published or saved.
	        	if (expander != null && expander.isCancelled())
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	        		return;
	        	}
	        	
	        	if (p != null) {
		        	// AudioService receives the new playlist before listeners are told and before
		        	// any save.
		        	setStatus(PlaylistStatus.EXPANDED);
		        	// AudioService receives the expanded playlist p.
		        	AudioService.onPlaylistExpanded(p);
		        	
		        	if (p != null)
		        	{
			        	Intent broadcast = new Intent();
			        	broadcast.setAction(BROADCAST_FINISHED_EXPAND);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = p;
			        	broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
			        	broadcaster.sendBroadcast(broadcast);
		        	}
		        	
		        	if (saveIfSuccess)
		        	{
		        		// Runs within this same call, after the EXPANDED broadcast, so listeners
		        		// may also receive PLAYLIST_SAVED or an error, and the status moves on
		        		// through SAVING.
		        		savePlaylist(p, filename);
		        	}
		        	return;
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	        		return;
	        	}	        	
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// Writes whatever currentPlaylist holds now, including one set through
	        	// setCurrentPlaylist.
	        	savePlaylist(currentPlaylist, filename);
	        	return;
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	
	        }
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is still busy with an earlier intent. Every intent is still passed
	 * to super for queuing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
	        	if (loader != null)
	        	{
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	// Requests the service stop, which leads to onDestroy.
	        	stopSelf();
			}
		}		        	
		return super.onStartCommand(intent, flags, startId);
	}
}
