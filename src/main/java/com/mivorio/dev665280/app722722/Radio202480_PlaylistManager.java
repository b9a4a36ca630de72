/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader and applies an age
 * limit. EXPAND builds a new playlist from four string-array resources plus the metadata of the
 * currently loaded playlist. SAVE writes the loaded playlist to a file. Every step records its
 * PlaylistStatus both in a volatile field and in shared preferences, so static helpers such as
 * isLoading can read progress without a service instance, and the static loadedPlaylist carries a
 * LOAD result into later EXPAND and SAVE requests.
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

public class Radio202480_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last status written by setStatus and is read by broadcastError and onDestroy; it
	 * is volatile because onDestroy runs on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio202480.PlaylistManager";
	public static final String PREFIX = "com.mivorio.dev665280.app722722.Radio202480.PlaylistManager.";
	// extras use a prefix without the "Radio202480." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";
	public static final  String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, onHandleIntent uses one day; a value of 0 or below turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader of the current LOAD or SAVE and is replaced by each one; onStartCommand and
	 * onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is static, so it outlives one service instance and is shared by every instance; EXPAND
	 * and SAVE take their input from it.
	 */
	private static Playlist loadedPlaylist;

	public Radio202480_PlaylistManager() {
		super("Radio202480_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so the file is accepted whatever its timestamp, unlike an intent that
	 * omits the extra and gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio202480_PlaylistManager.ACTION_LOAD, null, context,
				Radio202480_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A cancel leaves the status as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			Playlist result = null;
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long ageMilliSecs = currentTime - playlistFile.timestamp;
					// Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms
					// before currentTime, the age exceeds the limit and the status becomes STALE
					// with a null result; a timestamp in the future also counts as stale unless
					// the check is off.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						// No file age check (0), or file younger than file age check
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		
		return result;
	}
	
	/**
	 * The field is set first, then the preference is written with commit(), which writes
	 * synchronously, so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The receiver gets the current status name, so callers must call setStatus before this; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper applicationContext) {
		return readStatus(applicationContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving as well as loading, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Set by a CANCEL intent; while it is true, LOAD and EXPAND requests on this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
    @Override
    public void onCreate() {
    	super.onCreate();
        // Created here so it exists before the first onHandleIntent call uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// stop the playlist loader, unless we're saving a playlist:
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			// The loader is cancelled by assigning its state directly, which the running load is
			// expected to observe.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// When the last update of the playlist file was done more than x milliseconds ago,
				// it is considered stale.
				final long maxFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				
				// A missing or empty filename skips loading and reports ERROR_LOADING through an
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
					// Cancellation is checked after the load returns, so a cancel during the load
					// overrides FRESH or STALE with CANCELLED_LOADING; a cancelled expander left
					// from an earlier EXPAND also counts.
					if (cancelled || ((playlistFile != null && (playlistFile.isCancelled()))
							|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getLoadedPlaylist get the new one.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// The status carried here is the one loadPlaylist set: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from an earlier LOAD or setLoadedPlaylist; when it is
				// null, the request ends with ERROR_EXPANDING and an error broadcast carrying no
				// ids.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an unknown id such as the default 0, and
					// nothing here catches it.
					final int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(expandedFilename);
					Playlist result = null;
					
					// A cancel received before expansion starts returns at once without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								// The expander gets the loaded playlist's id and name, and the
								// lines below copy its other metadata, so the result keeps the
								// same identity.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesStringArrayResId);
									final String[] titles = resources.getStringArray(titlesStringArrayResId);
									final String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
									final String[] trackTypes = resources.getStringArray(trackTypesStringArrayResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;
									result = expander.expand(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards any
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told before the broadcast, and loadedPlaylist is
							// then replaced, so a later SAVE writes the expanded playlist.
							AudioService.onPlaylistExpanded(result);
							
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// The save runs after the EXPANDED broadcast, on the same worker
							// thread, so the status moves from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(result, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds now; if it is null or the filename is empty,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// no code needed: onStartCommand() takes care of it
			}
		}
	}	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader and
	 * expander of the job already running on the worker thread. The CANCEL intent is still passed
	 * to super, which queues it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces playlistFile with a loader wrapping the playlist; while the status is SAVING,
	 * onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Set only when save returns without an IOException, and then followed by the
					// SAVED broadcast.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
