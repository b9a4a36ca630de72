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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio235730_PlaylistManager extends IntentService {
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Current playlist
	private static Playlist currentPlaylist;
	// Playlist storage
	private volatile Playlist.PlaylistLoader storage;
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	// Cancelled state
	private volatile boolean cancelled;
	// Custom actions
	private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.LOAD";
	// Custom actions
	private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.SAVE";
	// Custom actions
	private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.EXPAND";
	// Custom actions
	private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.CANCEL";
	// Intent extra data keys
	private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	// Intent extra data keys
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Intent extra data keys
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	// Intent extra data keys
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	// Intent extra data keys
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Intent extra data keys
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Intent extra data keys
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
	// Intent extra data keys
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Preferences file name
	private static final String PREFERENCES = "com.mivorio.dev665280.app722722.Radio235730.PlaylistManager";
	// Preference Keys
	private static final String PREF_STATUS = "STATUS";
	// Custom broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
	// Custom broadcasts
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
	// Custom broadcasts
	private static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
	// Custom broadcasts
	private static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
	// Custom broadcasts
	private static final String BROADCAST_ERROR = ".broadcast.ERROR";
	// Custom Intent extra data
	private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";

	/**
	 * Creates an intent to load a playlist
	 * 
	 * @param context
	 *            application context
	 * @param fileName
	 *            name of file to load
	 * @return intent
	 */

	static Intent createLoadIntent(Context context, String fileName) {
		// Max age 0 turns off the age check in loadPlaylist, so a cached file of any age is
		// accepted. Without this extra, onHandleIntent falls back to one day (86400000 ms = 24 *
		// 60 * 60 * 1000).
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio235730_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads a playlist from cache, if it exists and is not too old
	 * 
	 * @param fileName
	 *            name of file to load
	 * @param maxAgeMilliSeconds
	 *            max age allowed before forcing a refresh
	 * @return playlist or null
	 */

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist thePlaylist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				// On cancel or failure this returns null; a failure sets ERROR_LOADING. onHandleIntent
				// then reports the cancel, or sends NOT_LOADED with that status.
				if (storage.isCancelled() || storage.isFailed()) {
					// Cancelled or error
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// loaded
					long age = now - storage.timestamp;
					if (maxAgeMilliSeconds > 0) {
						// A negative age means the stored timestamp is later than now, for example
						// after a clock change, and it is treated as stale. For example, a max age
						// of 60000 with a cache 90000 ms old returns null with STALE.
						if (age < 0 || age > maxAgeMilliSeconds) {
							// cached playlist is too old
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The status becomes FRESH only once a playlist was actually read from
					// storage.
					thePlaylist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(thePlaylist);
				}
			} catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Reads status from preferences
	 * 
	 * @param from
	 * @return status as enum
	 */

	static PlaylistStatus readStatus(ContextWrapper from) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = from.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws on a name that is not a constant. That holds here because only
				// setStatus writes this key, and it always writes an enum name.
				theStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}

	/**
	 * Prefix of this service's broadcast actions
	 * 
	 * @return package prefix
	 */

	public static String getPackagePrefix() {
		// Broadcast actions are PREFERENCES plus ".broadcast.X", so receivers build them as this
		// prefix plus "broadcast.X".
		return PREFERENCES + ".";
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves to given filename
	 * 
	 * @param playList
	 * @param fileName
	 */

	private void savePlaylist(Playlist playList, String fileName) {
		// A null or empty file name is rejected before any storage object is created.
		if (playList == null || fileName == null || "".equals(fileName)) {
			// error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is recorded first so that onDestroy leaves a save in progress alone.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playList);
		if (storage != null) {
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PREFERENCES + BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// broadcast error to all listeners
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Saves status in preferences
	 * 
	 * @param status
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the is...() checks in other components see the
				// new status at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts error
	 * 
	 * @param fileName
	 *            filename or null
	 * @param playlistId
	 *            id of playlist or null
	 */

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PREFERENCES + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries whichever status was set just before this call, so callers must set it
		// first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return current loaded playlist
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if we are in expand state
	 */

	static boolean isExpanding(ContextWrapper from) {
		// These checks read the persisted status, so they work without a running service instance.
		PlaylistStatus theStatus = readStatus(from);
		return theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if we are in load or expand state
	 */

	static boolean isLoadingOrExpanding(ContextWrapper from) {
		PlaylistStatus theStatus = readStatus(from);
		return theStatus == PlaylistStatus.LOADING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if we are in save or expand state
	 */

	static boolean isSavingOrExpanding(ContextWrapper from) {
		PlaylistStatus theStatus = readStatus(from);
		return theStatus == PlaylistStatus.SAVING
				|| theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Radio235730_PlaylistManager() {
		super("Radio235730_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcastManager must exist before any intent is handled; every status broadcast uses
		// it.
		super.onCreate();
		// initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled; only a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loading, so a load that finished still reports
					// as cancelled once a cancel arrived.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							// Ok
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PREFERENCES
										+ BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers
								// calling getCurrentPlaylist see it.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// no playList loaded
							Intent broadcast = new Intent();
							broadcast.setAction(PREFERENCES
									+ BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// first check if we have a current playlist in memory
				Playlist currentPlaylistInstance = currentPlaylist;
				String playListId = null;
				boolean saveAfterExpanding = false;
				if (currentPlaylistInstance != null) {
					playListId = currentPlaylistInstance.id;
					// All four resource ids must be supplied; each defaults to 0 and is passed
					// straight to getStringArray.
					final int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing file name (null) passes this check; savePlaylist later rejects it
					// with ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Expand resources list
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
						return;
					} else {
						if (currentPlaylistInstance != null) {
							// merge it into resource and create playList
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										currentPlaylistInstance.id,
										currentPlaylistInstance.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResourceId);
									String[] titles = resources
											.getStringArray(titlesResourceId);
									String[] descriptions = resources
											.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResourceId);
									// Metadata is taken from the loaded playlist so that the
									// expanded playlist keeps it.
									expander.details = currentPlaylistInstance.details;
									expander.options = currentPlaylistInstance.options;
									expander.extras = currentPlaylistInstance.extras;
									expander.settings = currentPlaylistInstance.settings;
									expandedPlaylist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (currentPlaylistInstance != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PREFERENCES
										+ BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before EXPANDED
								// is broadcast.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// A save runs after the EXPANDED broadcast, so listeners get EXPANDED
							// and then SAVED or ERROR.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playListId);
						}
					}
				} else {
					// Expanding needs a playlist already loaded or set in memory.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylistInstance = currentPlaylist;
				// Save it to storage with required filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylistInstance, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Not needed, it's in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because intents queue on one worker thread, and a CANCEL in the
		// queue would only run after the job it should stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is read by the worker thread and stays set for the rest of this
				// instance.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
