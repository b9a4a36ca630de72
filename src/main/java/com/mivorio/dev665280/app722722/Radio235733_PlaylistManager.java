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
 * An {@link IntentService} for managing playlist loading, expansion and saving
 */
public class Radio235733_PlaylistManager extends IntentService {

	private static final String TAG = "Radio235733_PlaylistManager";

	private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722."
			+ "Radio235733.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * 86,400,000 ms. A LOAD intent without EXTRA_MAX_AGE gets this as its maximum age.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722."
			+ "PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This prefix has no "action." suffix, so it also starts every BROADCAST_PREFIX action name as
	 * well as every ACTION_PREFIX one.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev665280.app722722.Radio235733.PlaylistManager."; }

	private static final String PREF_FILENAME =
			"com.mivorio.dev665280.app722722.Radio235733.PlaylistManager";

    /**
     * Creates intent for loading the specified playlist
     * @param ctx Context
     * @param filename Filename for loading
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio235733_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the staleness check and parse the file
        // whatever its age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX =
			"com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Reads the status that setStatus persisted. Returns UNKNOWN when none is stored. A stored
	 * name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences =
				context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ( (preferences != null) && preferences.contains(PREF_STATUS) ) {
			String name = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/** Expander used for the most recent expansion */
	private volatile Playlist.PlaylistExpander expander = null;
	/** Set when abort requested */
	private volatile boolean cancelled = false;

	/** Loader used for the most recent load or save */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Mirrors the value last passed to setStatus. The broadcasts report this field, not the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The last playlist loaded or expanded */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;


	/**
	 * lastPlaylist is static, so it outlives this service instance. EXPAND and SAVE work on
	 * whatever it holds at the time.
	 */
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	// Convenience Test Routines
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it can be called without a reference to a running
		// service.
		PlaylistStatus status = Radio235733_PlaylistManager.readStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio235733_PlaylistManager.readStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio235733_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Radio235733_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Tell loader and expander to terminate work.  We are about to go away
		// anyway.
		if ( (status != PlaylistStatus.SAVING) &&
				(loader != null) && ( loader.isPending() || loader.isRunning() ) ) {
			// This is skipped while status is SAVING, so a save in progress is not cancelled here.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( (expander != null) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle intent. This method is invoked in the worker thread with
	 * a request to process. Only one Intent is processed at a time, but the
	 * processing happens on a worker thread that runs independently from other
	 * application logic. So, if this code takes a long time, it will hold up
	 * other requests to the same IntentService, but it will not hold up
	 * anything else. When all requests have been handled, the IntentService
	 * stops itself, so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// A missing extra means a one-day maximum age. createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
				if ( (filename != null) && !("".equals(filename)) ) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// && binds tighter than ||, so this is true if any of the three is cancelled. The
				// cancelled flag is set from onStartCommand on the main thread.
				if (cancelled || (loader != null) && (loader.isCancelled()) ||
						(expander != null) && (expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist covers stale, missing, failed and unreadable files. The status
				// sent in EXTRA_STATUS tells which one.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getLastPlaylist see the
						// new playlist.
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// An error occurred...no playlist to return
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND expands the last loaded playlist. Without one, it reports ERROR_EXPANDING
				// with no playlist id.
				final Playlist rawPlaylist = lastPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (rawPlaylist != null) {
					playlistId = rawPlaylist.id;
					// A missing id extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFile = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveFile = false;
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if ( !("".equals(outputFile)) ) {
						saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (rawPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = rawPlaylist.description;
								expander.imageUrl = rawPlaylist.imageUrl;
								expander.author = rawPlaylist.author;
								expander.link = rawPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ( (expander != null) && (expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);


						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// This runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (saveFile) {
							savePlaylist(playlist, outputFile);
						}
					} else {
						// An error occurred expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// An error occurred...rawPlaylist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null lastPlaylist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//
				// NOTE: onStartCommand() already handles ACTION_CANCEL.
				//
				; // Do nothing
			}
		}
	}

	/**
	 * The {@link IntentService} class does not handle cancelling
	 * service operations.  So, we need to implement our own
	 * {@link android.app.Service#onStartCommand(Intent, int, int)} method.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		// onStartCommand runs on the main thread. A cancel therefore takes effect while the worker
		// thread is busy, instead of waiting in the IntentService queue.
		if ( (action != null) && ACTION_CANCEL.equals(action) ) {
			// Nothing in this class resets the flag, so it stays true for this service instance.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Will terminate loading worker
			}
			if (expander != null) {
				expander.cancel(); // Will terminate expansion worker
			}
			this.stopSelf();
		}
		// The cancel intent is still queued. onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from when this load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: timestamp one hour ago with maxAge ONE_DAY gives age 3,600,000 <
				// 86,400,000, so the file is parsed. A negative age, meaning timestamp in the
				// future, counts as stale.
				long age = now - loader.timestamp;
				// If maxAge == 0, we always load whether stale or not
				if ( (maxAge > 0) && (age < 0 || age > maxAge) ) {
					// Playlist is stale - reload
					setStatus(PlaylistStatus.STALE);
					// The caller then broadcasts PLAYLIST_NOT_LOADED with status STALE.
					return null; // Return null to indicate stale
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist != null) && (filename != null) && !( "".equals(filename) ) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader while status is SAVING keeps onDestroy from cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for null or empty input and for a failed save alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Set before persisting because broadcastError reads this field.
		status = newStatus; // Set local status
		SharedPreferences preferences =
				this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the current one, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
