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
 * Load, expand and save requests run one at a time, in arrival order, on the single IntentService
 * worker thread. Only cancel is acted on earlier, in onStartCommand. Status is mirrored to shared
 * preferences so other components can query it without starting the service.
 */
public class Radio235740_PlaylistManager extends IntentService {

	// has the current playlist been cancelled?
	private volatile boolean cancelled;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread. broadcastError also reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// current playlist model
	private static Playlist currentPlaylist;

	// IO tasks that can be destroyed when the service is stopped
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Both tasks are assigned on the worker thread and cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander; 

	private LocalBroadcastManager localBroadcastManager;
	
	// name of the shared preferences used to persist the status
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235740.PlaylistManager";

	// preference key used to persist the status
	static final String PREF_KEY_STATUS = "STATUS";
	
	// common prefix for broadcast and service actions
	private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.";

	// common prefix for extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";

	// prefix for broadcast actions sent by this service
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// prefix for service actions
	private static final String SERVICE_PREFIX = ACTION_PREFIX + "action.";

	// broadcast actions
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX
	+ "PLAYLIST_SAVED";
	
	// broadcast if a playlist could not be loaded
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
	+ "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	// service actions
	static final String ACTION_LOAD_PLAYLIST_FROM_FILE = SERVICE_PREFIX
			+ "LOAD";

	static final String ACTION_CANCEL_PLAYLIST = SERVICE_PREFIX + "CANCEL";

	static final String ACTION_EXPAND_CURRENT_PLAYLIST = SERVICE_PREFIX
			+ "EXPAND";

	static final String ACTION_SAVE_CURRENT_PLAYLIST = SERVICE_PREFIX + "SAVE";

	// extras sent with an intent
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public Radio235740_PlaylistManager() {
		super(Radio235740_PlaylistManager.class.getSimpleName()); // this will
																// identify the
																// worker thread
																// in debug
																// mode
	}

	// Helper method for creating an intent that loads a playlist from a file.

	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent(ACTION_LOAD_PLAYLIST_FROM_FILE, null,
				context, Radio235740_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist, so a load started by this intent never
		// reports STALE. The one day default in onHandleIntent applies only when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	// tries to load a playlist from the specified filename.  if the file isn't found or there is
	// an error during loading then null will be returned.
	// if a non-zero maxAgeMillisecs value is passed then the playlist will be treated as stale
	// if it is older than the specified number of milliseconds and in which case null will be returned
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {

				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				// load the playlist on this thread (so we wait until it is
				// finished)
				playlistLoader.load(this, fileName);
				// If the loader was cancelled or reports an error without throwing, no playlist is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// With the default of 86,400,000 ms (one day), a playlist saved 90,000,000 ms
					// ago is STALE and null is returned. A negative age, where the saved time is
					// later than now, is also treated as stale.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// successfully loaded
						playlist = playlistLoader.getPlaylist(this);
						// The audio service is told about the new playlist here, before
						// onHandleIntent sends the PLAYLIST_LOADED broadcast.
						setStatus(PlaylistStatus.FRESH);
						
						// let the audio service know about the new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					// the loader reported an error without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// if the file isn't found then we have no playlist saved
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	// reads the current status of the service but without actually starting it
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// we want to read the persisted status but without starting
		// the service
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus constant
			// name makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// set the currently loaded playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A missing playlist or a null or empty name fails before any loader is created. The error
		// broadcast carries the file name only when it is not null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// unable to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {

			// The save runs synchronously on this thread. SAVED is set and broadcast only if no
			// IOException is thrown.
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// notify listeners we have saved the playlist
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);

			localBroadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			// unable to save playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	// store the status in shared preferences so we can retrieve it later
	// without
	// having to start the service
	private void setStatus(PlaylistStatus status) {

		// This in-memory copy is what broadcastError and onDestroy read.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				// save the new status in shared preferences
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes before returning, so the status is persisted even if the process
				// ends right after this call.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {

		// broadcast the error to any listeners
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status comes from the field, so setStatus must be called before broadcastError for the
		// broadcast to carry the right value.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Static so the playlist outlives a single service instance, since IntentService stops itself
	 * once its queue is empty.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// returns true if the playlist is currently being expanded
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read only the persisted status. They report the last value written, which
		// may be left from an earlier run.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// returns true if the playlist is currently being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// returns true if the playlist is currently being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	
	
	/*****************************************************
	 * Lifecycle methods - following are the methods associated with
	 * IntentService
	 *****************************************************/

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * On destroy cancel any on-going tasks (we want the service to stop asap
	 * so no need to wait for running tasks to finish).
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save can finish. In any other state, a
		// pending or running loader is marked cancelled. The expander is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING) {

			// let any saving complete
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST_FROM_FILE.equals(action)) {

				// load playlist from specified file
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				boolean notLoaded = false;
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {

					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked only after loading returns, because cancel arrives
					// on the main thread while the load runs. It takes priority even when a
					// playlist was returned.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// cancelled - broadcast the cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {

						if (playlist != null) {
							// notify listeners we have loaded the playlist
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, fileName);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(notifyIntent);

						}

					} else {
						// not loaded
						notLoaded = true;
					}
				} else {
					// no file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

				// Reached when loading returned null without cancellation. EXTRA_STATUS tells
				// receivers whether it was not found, stale or a load error.
				if (notLoaded) {
					// playlist not loaded
					final Intent notifyIntent = new Intent();
					notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_STATUS, status.name());
					notifyIntent.putExtra(EXTRA_FILENAME, fileName);

					localBroadcastManager.sendBroadcast(notifyIntent);
				}

			} else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				// expand current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist newPlaylist = null;
				boolean errorExpanding = false;
				// The static field is read once, so a later setCurrentPlaylist does not change the
				// base mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlist = basePlaylist;
					if (playlist != null) {

						final String playlistId = playlist.id;

						// playlist items are loaded from the arrays resources
						// passed in below
						final int filesResourceID = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						final int titlesResourceID = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResourceID = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResourceID = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						final String fileName = intent
								.getStringExtra(EXTRA_FILENAME);
						// Only an empty name turns saving off. A null name still allows it, and
						// savePlaylist then ends with ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(fileName)
								? intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, false) : false;

						if (cancelled) {
							// cancelled so don't complete expanding
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						} else if (playlist != null) {

							// get the audio items from the resources
							final String[] fileNames;
							final String[] titles;
							final String[] descriptions;
							final String[] trackTypes;
							
							final Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist
										.name);
								if (playlistExpander != null) {
									fileNames = res
											.getStringArray(filesResourceID);
									titles = res.getStringArray(titlesResourceID);
									descriptions = res
											.getStringArray(descriptionsResourceID);
									trackTypes = res
											.getStringArray(trackTypesResourceID);

									// set the loaded data on the expander
									playlistExpander.shuffle = playlist.shuffle;
									playlistExpander.repeat = playlist.repeat;
									playlistExpander.currentIndex = playlist.currentIndex;
									playlistExpander.position = playlist.position;

									newPlaylist = playlistExpander.expand(fileNames,
											titles, descriptions, trackTypes)
											.build();
								}
							}

						}

						if (playlistExpander != null && playlistExpander.isCancelled()) {
							// cancelled - broadcast the cancellation
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (newPlaylist != null) {

							// The audio service is given the expanded playlist, before
							// currentPlaylist is replaced below.
							setStatus(PlaylistStatus.EXPANDED);

							// let the audio service know the playlist
							// has been expanded
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								// notify listeners we have expanded the
								// playlist
								final Intent notifyIntent = new Intent();
								notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);

								localBroadcastManager.sendBroadcast(notifyIntent);

							}

							// Saving follows the EXPANDED broadcast, so listeners see EXPANDED
							// first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}

						} else {
							// unable to expand playlist
							errorExpanding = true;
						}
					} else {
						// unable to expand playlist
						errorExpanding = true;
					}

				} else {
					// unable to expand playlist
					errorExpanding = true;
				}

				if (errorExpanding) {

					// broadcast the error to any listeners
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, playlist is still null and the error carries no
					// id.
					broadcastError(null, playlist == null ? null : playlist.id);
				}

			} else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
				// save current playlist
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	// Called when the service is started with an intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread; in onHandleIntent it would wait behind
			// the running request. The flag is never cleared, so it affects the rest of this
			// instance's queue. stopSelf then leads to onDestroy.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// cancel any playlist action currently running
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass. onHandleIntent matches no action
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*****************************************************
	 * End of lifecycle methods
	 *****************************************************/

}
