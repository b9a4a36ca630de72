/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a
 * private SharedPreferences file, so other components can query progress through readStatus and
 * the is… helpers without a service instance. The static currentPlaylist is the shared state:
 * EXPAND and SAVE read it, and a successful load or expansion replaces it. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the volatile loader and expander while
 * the worker may still be busy with them.
 */
package com.mivorio.dev665280.app722722;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235753_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate and used for every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader of the current load or save. It is volatile because onStartCommand and onDestroy read
	 * it from the main thread to flag cancellation.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance. It is replaced by getLoadedIntent,
	 * getExpandedIntent or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in step with the preference value by setStatus; broadcastError and getFailedIntent copy
	 * its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the LOAD and EXPAND branches test it to report a cancelled
	 * status.
	 */
	private volatile boolean cancelled;

	// Actions handled by this service.
	private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check; if the extra is absent, LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.broadcast.ERROR";

	// SharedPreferences file holding the current manager status
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager";
	private static final String PREF_STATUS_NAME = "STATUS";

	public Radio235753_PlaylistManager() {
		super("Radio235753_PlaylistManager");

	}

	/**
	 * Max age 0 makes loadPlaylist skip the staleness test, so any saved file is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}

	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. A cancel
	 * leaves the status as the caller set it (LOADING); every other outcome sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;

		// Stored in the field before load starts, so a cancel arriving mid-load can reach this
		// loader.
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) { // should never be null...
			try {
				// Taken before loading, so age is measured against the moment the request began.
				long currentTime = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result; // result is always null if we get here...
				}
				if (maxAge > 0) {
					// Example: maxAge 86400000 (one day) and a file timestamp 25 hours old gives
					// 90000000, which is over the limit, so STALE. A timestamp in the future gives
					// a negative age and is also STALE.
					long loadedAge = currentTime - fileStore.timestamp;
					if ( loadedAge < 0 || loadedAge > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent checks for
				// cancellation or sends the loaded broadcast.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;

	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextSource) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextSource.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(PREF_STATUS_NAME)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;

	}

	/**
	 * Every action and broadcast string in this class begins with this prefix; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {

		return "com.mivorio.dev665280.app722722.Radio235753.PlaylistManager.";

	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast. The same happens on IOException; otherwise status becomes SAVED and
	 * ACTION_PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist saveList, String filename) {

		boolean ok = true; // assume success

		if ((saveList != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(saveList);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}

			if (ok) {
				// Send a broadcast message to any registered listeners to let them know that the playlist was saved
				setStatus(PlaylistStatus.SAVED);

				Intent messageIntent = new Intent();
				messageIntent.setAction(ACTION_PLAYLIST_SAVED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);

				return;
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_NAME, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Sends the current status, so callers must set the error status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * These helpers read the stored status, not the field, so they work from any Activity or
	 * Service context.
	 */
	static boolean isExpanding(ContextWrapper contextSource) {

		PlaylistStatus status = readStatus(contextSource);

		return (status == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(ContextWrapper contextSource) {

		PlaylistStatus status = readStatus(contextSource);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(ContextWrapper contextSource) {

		PlaylistStatus status = readStatus(contextSource);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// While a save is in progress the loader is not flagged, so destroying the service does
		// not mark that save cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isRunning() || fileStore.isPending()) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any work, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is tested before the result. A cancel that lands during loading
					// yields CANCELLED_LOADING and an error broadcast, even if a playlist was
					// read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						Intent messageIntent = getLoadedIntent(filename, result);
						if (messageIntent != null) {
							broadcastManager.sendBroadcast(messageIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null without a cancel; the status it
						// set goes out with the broadcast.
						Intent messageIntent = getFailedIntent(filename);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
				else { // filename missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// The caller must supply all four array ids. A missing extra leaves 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveToFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, toExpand.id);
						return;
					}
					else { 
						if (toExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding, so a cancel can reach it.
								// Artist, artwork, album and genre are copied from the playlist
								// being expanded.
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.artist = toExpand.artist;
									expander.artwork = toExpand.artwork;
									expander.album = toExpand.album;
									expander.genre = toExpand.genre;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}				
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Order: status, then AudioService, then the broadcast, whose builder also
						// makes the expanded list current, then the optional save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent messageIntent = getExpandedIntent(expandedPlaylist);
						if (messageIntent != null) {
							broadcastManager.sendBroadcast(messageIntent);
						}
						// Do we need to save the playlist to a file?
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFilename);
						}						
					}
					else { // expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
				else { // no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist saveList = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(saveList, filename);			
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}


	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
	 * worker is still busy. The intent is still passed to super and queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If we are loading or expanding the playlist then request cancellation
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // we won't wait for expansion or saving if the user requested a cancellation
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also replaces currentPlaylist with the expanded list as a side effect.
	 */
	private Intent getExpandedIntent(Playlist newList) {
		Intent result = null;
		if (newList != null) {
			result = new Intent();
			result.setAction(ACTION_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newList;
			result.putExtra(EXTRA_PLAYLIST_ID, newList.id);
		}
		return result;
	}

	/**
	 * Also makes the loaded playlist current as a side effect, so a later EXPAND or SAVE uses it.
	 */
	private Intent getLoadedIntent(String filename, Playlist result) {
		Intent intent = null;
		if (result != null) {
			intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		}
		return intent;
	}

	private Intent getFailedIntent(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status loadPlaylist left, for example STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

}
