/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome by local broadcast, and keeps the latest playlist in a static field. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving queries work without an instance. LOAD reads a file through
 * PlaylistLoader, EXPAND rebuilds the current playlist from string-array resources through
 * PlaylistExpander and may chain into a save, and SAVE writes the current playlist. CANCEL is
 * caught in onStartCommand on the main thread.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235734_PlaylistManager extends IntentService {
		
	/**
	 * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist. It is
	 * replaced after a successful load or expand, and it is read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * reach in to cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile com.mivorio.dev665280.app722722.Playlist.PlaylistExpander playlistExpander = null;	
	private volatile com.mivorio.dev665280.app722722.Playlist.PlaylistLoader playlistLoader = null;
	/**
	 * Set in onCreate, and every broadcast goes through it, so nothing can send before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so for the rest of this instance's
	 * life every LOAD reports CANCELLED_LOADING and every EXPAND stops before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile com.mivorio.dev665280.app722722.PlaylistStatus status = com.mivorio.dev665280.app722722.PlaylistStatus.UNKNOWN;
	
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235734.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
		
	public Radio235734_PlaylistManager() {
		super(Radio235734_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds a LOAD request. A max age of 0 turns off the freshness test in loadPlaylist, so any
	 * readable file is accepted; without this extra, onHandleIntent would use a one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent returnValue = new Intent(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.class);
		
		returnValue.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
		returnValue.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return returnValue;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
	 * cancel with no exception, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist returnValue = null;
		this.playlistLoader = new com.mivorio.dev665280.app722722.Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null) {
			try { 
				// The time is taken before the read, so age is measured from when loading began.
				// With the one-day default (86,400,000 ms) and a file modified two days earlier,
				// fileAge is 172,800,000, which is greater than the maximum, so the status becomes
				// STALE and null is returned.
				final long now = System.currentTimeMillis();
						
				this.playlistLoader.load(this, filename);
				
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					final long fileLastModified = this.playlistLoader.timestamp;
			
					final long fileAge = now - fileLastModified;
					// A zero or negative maximum skips the age test. A negative age, from a
					// timestamp later than now, fails the test whenever a positive maximum is set.
					if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
						returnValue = this.playlistLoader.getPlaylist(this);
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						com.mivorio.dev665280.app722722.AudioService.onPlaylistLoaded(returnValue);
					}
					else {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.STALE);
					}
				}
				else if (this.playlistLoader.isFailed()) {
					this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnValue;
	}
		
	/**
	 * Reads the persisted status and gives UNKNOWN when nothing has been written. A stored name
	 * that isn't a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static com.mivorio.dev665280.app722722.PlaylistStatus readStatus(final ContextWrapper ctx) {
		com.mivorio.dev665280.app722722.PlaylistStatus returnValue = com.mivorio.dev665280.app722722.PlaylistStatus.UNKNOWN;
		
		// This must use the same preferences name and key as setStatus, or the static queries
		// would never see updates.
		final SharedPreferences prefs = ctx.getSharedPreferences(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.PREFS_KEY_STATUS))) {
			final String statusString = prefs.getString(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.PREFS_KEY_STATUS, com.mivorio.dev665280.app722722.PlaylistStatus.UNKNOWN.name());
			returnValue = com.mivorio.dev665280.app722722.PlaylistStatus.valueOf(statusString);
		}
		
		return returnValue;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix, and onHandleIntent and
	 * onStartCommand match actions the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist and broadcasts PLAYLIST_SAVED with
	 * the filename on success. A null playlist, a null or empty filename, or an IOException all
	 * end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves it alone while the
			// status is SAVING.
			this.playlistLoader = new com.mivorio.dev665280.app722722.Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.SAVED);
					
					final Intent resultIntent = new Intent();
					resultIntent.setAction(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
					
					this.broadcastManager.sendBroadcast(resultIntent);
					
					// Returning here keeps the error path below from running after a successful
					// save.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Updates both the field and the preferences. commit is synchronous, so readStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		
		final SharedPreferences prefs = this.getSharedPreferences(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name lets receivers tell which stage failed or was cancelled. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(resultIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		final com.mivorio.dev665280.app722722.PlaylistStatus currentStatus = com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.readStatus(ctx);
		return (currentStatus == com.mivorio.dev665280.app722722.PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final com.mivorio.dev665280.app722722.PlaylistStatus currentStatus = com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.readStatus(ctx);
		return (currentStatus == com.mivorio.dev665280.app722722.PlaylistStatus.LOADING) ||
				(currentStatus == com.mivorio.dev665280.app722722.PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as well as SAVING.
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final com.mivorio.dev665280.app722722.PlaylistStatus currentStatus = com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.readStatus(ctx);
		return (currentStatus == com.mivorio.dev665280.app722722.PlaylistStatus.SAVING) ||
			(currentStatus == com.mivorio.dev665280.app722722.PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is not marked cancelled. Only a
		// pending or running load gets that state.
		if (this.status != com.mivorio.dev665280.app722722.PlaylistStatus.SAVING) {
			if ((this.playlistLoader != null) &&
					(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = com.mivorio.dev665280.app722722.Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action =  intent.getAction();
			
			// The status becomes LOADING before the filename is checked, so readStatus reports
			// loading for the whole request.
			if ((com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
				// One day is the default when the sender gives no max age; createLoadIntent always
				// sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING on the error broadcast rather than as
					// PLAYLIST_NOT_LOADED.
					if (this.cancelled || 
							((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) ||
								((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", this.status.name());
						resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
						
						this.broadcastManager.sendBroadcast(resultIntent);
					}
					else {
						if (loadedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist = loadedPlaylist;
							resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							
							this.broadcastManager.sendBroadcast(resultIntent);					
						}
					}
				}
			}
			else if ((com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.EXPANDING);
				// This local snapshot keeps a setCurrentPlaylist call from another thread from
				// changing which playlist is expanded and reported partway through.
				final Playlist currentPlaylistCopy = com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				if (currentPlaylistCopy != null) {
					playlistId = currentPlaylistCopy.id;
					// The resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so all four extras
					// must be sent.
					final int filesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist gets null and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this request started stops it here, before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistCopy.id);
						return;
					}
					else if (currentPlaylistCopy != null) {
						final Resources resources = this.getResources();
						
						if (resources != null) {
							this.playlistExpander = new com.mivorio.dev665280.app722722.Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
							
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built from only id and name, so the remaining
								// metadata is copied over before expand.
								this.playlistExpander.description = currentPlaylistCopy.description;
								this.playlistExpander.author = currentPlaylistCopy.author;
								this.playlistExpander.category = currentPlaylistCopy.category;
								this.playlistExpander.imageUrl = currentPlaylistCopy.imageUrl;
								
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expand takes precedence over any result it produced.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field gets
						// the same one just below.
						com.mivorio.dev665280.app722722.AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist = expandedPlaylist;
							resultIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							this.broadcastManager.sendBroadcast(resultIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor id.
					this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ((com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(com.mivorio.dev665280.app722722.PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.currentPlaylist, filename);
			}
			else if ((com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches a load or expand already running on the worker thread instead of waiting
			// behind it.
			if ((com.mivorio.dev665280.app722722.Radio235734_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = com.mivorio.dev665280.app722722.Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running expander and
				// any load that isn't saving.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
