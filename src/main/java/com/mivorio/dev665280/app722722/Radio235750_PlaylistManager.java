/*
 * Loads a playlist from a file, expands the last playlist from four string-array resources, and
 * saves the last playlist to a file, handling one queued intent at a time on a worker thread.
 * Results go out as local broadcasts that carry only a filename, playlist id or status name. The
 * Playlist object itself passes through the static lastPlaylist, so an expand or save works on
 * whatever the previous load or expansion left there. Each step writes its status to a private
 * SharedPreferences file, which the static getStatus helpers read back without a service instance.
 * A cancel intent is acted on in onStartCommand on the main thread, so it can reach an operation
 * that is already running.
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

public class Radio235750_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a load intent that lacks the max-age extra
	 * gets this limit.
	 */
	private static final long DEFAULT_EXPANSION_EXPIRY_MILLISECS = 1000 * 60 * 60 * 24;

	// Last loaded or expanded playlist, handed to callers statically; broadcasts only carry its id.
	private static Playlist lastPlaylist;

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio235750_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return Radio235750_PlaylistManager.lastPlaylist;
	}
	
	private LocalBroadcastManager broadcastManager; 

	// State of the current load, save or expand operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written from the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, so volatile is what makes a cancel visible to the running operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Radio235750_PlaylistManager() {
		super("Radio235750_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;				
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless status is SAVING, so a save in progress
		// is not cut off; a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy(); 
	}
	
	// Override of superclass. Called in a background thread. Never called for more than one intent at a time.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_EXPANSION_EXPIRY_MILLISECS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				} else {
					final Playlist loadedPlaylist = loadPlaylist(path, maxAgeMillis);
					// Cancellation by any route (the flag, the loader state or the expander) takes
					// precedence over a loaded result and is reported as CANCELLED_LOADING through
					// the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
						return;
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored statically before sending, so a receiver that
							// calls getLastPlaylist on receiving the id finds it.
							Radio235750_PlaylistManager.setLastPlaylist(loadedPlaylist);
							completedIntent.putExtra(EXTRA_FILENAME, path);
							completedIntent.putExtra(EXTRA_PLAYLIST_ID,	loadedPlaylist.id);
							broadcastManager.sendBroadcast(completedIntent);
						}
						return;
					} else {
						Intent completedIntent = new Intent();
						completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						completedIntent.putExtra(EXTRA_STATUS, status.name());
						completedIntent.putExtra(EXTRA_FILENAME, path);
						broadcastManager.sendBroadcast(completedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist; with none,
				// ERROR_EXPANDING is broadcast with neither filename nor id.
				final Playlist preExpansionPlaylist = getLastPlaylist();
				String preExpansionPlaylistId = null;
				if (preExpansionPlaylist != null) {
					preExpansionPlaylistId = preExpansionPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is chained only when the flag is set and the filename is not empty; a
				// missing (null) filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				Playlist postExpansionPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpansionPlaylist.id);
					return;
				} else if (preExpansionPlaylist != null) {
					Resources resources = getResources(); 
					if (resources != null) {
						// The expander is built from id and name only, so the remaining metadata
						// is copied over from the pre-expansion playlist.
						expander = new Playlist.PlaylistExpander(preExpansionPlaylist.id, preExpansionPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = preExpansionPlaylist.description;
							expander.imageUrl = preExpansionPlaylist.imageUrl;
							expander.author = preExpansionPlaylist.author;
							expander.link = preExpansionPlaylist.link;
							postExpansionPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}					
				}
				// A cancel that arrived while expand ran is seen here, and any result is dropped
				// in favour of CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpansionPlaylistId);
					return;
				} else if (postExpansionPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(postExpansionPlaylist);
					if (postExpansionPlaylist != null) {
						Intent completedIntent = new Intent();
						completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio235750_PlaylistManager.setLastPlaylist(postExpansionPlaylist);
						completedIntent.putExtra(EXTRA_PLAYLIST_ID,	postExpansionPlaylist.id);
						broadcastManager.sendBroadcast(completedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, preExpansionPlaylistId);
					return;
				}
				// The save runs in the same intent after the EXPANDED broadcast, so listeners get
				// that broadcast first and then either SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(postExpansionPlaylist, filename);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio235750_PlaylistManager.getLastPlaylist(), filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, leaving the reason in
	 * status. A cancelled load leaves status at LOADING for onHandleIntent to detect. The new
	 * loader goes into the field so that onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the time taken before loading. With a one-day limit of
					// 86,400,000 ms, a timestamp 90,000,000 ms old is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					long playlistAgeMillis = currentMillis - loader.timestamp;
					if (maxPlaylistAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING before any I/O. On an
	 * IOException it falls through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader held in the shared field; because status is SAVING,
		// onDestroy leaves this loader running.
		loader = new Playlist.PlaylistLoader(playlist); 
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status is kept both in memory and in preferences. commit writes synchronously, so the static
	 * getStatus readers see the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev665280.app722722.Radio235750.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so receivers read the failure reason from
		// EXTRA_STATUS.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * The prefix is the preferences file name used by setStatus and getStatus, followed by a dot.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev665280.app722722.Radio235750.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev665280.app722722.Radio235750.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so loads created here do not end as STALE.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235750_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
}
