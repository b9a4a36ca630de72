/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, and
 * reports each outcome as a local broadcast. Callers start it with ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents. A load reads the file and checks its age. An expansion extends the shared
 * current playlist with string-array resources and can then save it. A save writes the current
 * playlist. Each step writes a PlaylistStatus both to a field and to shared preferences, so static
 * helpers can read progress from outside. ACTION_CANCEL is caught in onStartCommand, which marks
 * running work cancelled instead of waiting for the intent's turn in the queue.
 */
package com.mivorio.dev665280.app722722;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio235747_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file that holds only the STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager";
	
	static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
	 * lack the Radio235747 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.";
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = null;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can mark
	 * an in-flight load cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives one service run and is shared with callers through getCurrentPlaylist
	 * and setCurrentPlaylist; successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist = null;

	public Radio235747_PlaylistManager() {
		// The name labels the worker thread; the UNKNOWN status set here is not written to
		// preferences.
		super("Radio235747_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates an intent to start this service loading the specified file, with no limit on the playlist's age.
	 * @param context The context
	 * @param fileName The name of the file to load containing a valid playlist.
	 * @return An intent to start the manager service using the load action
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235747_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent would
		// default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file.
	 * @param fileName The name of the playlist file
	 * @param maxAgeMs The number of milliseconds the playlist has to be no older than to be usable, or 0 for no limit
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMs) {
		Playlist playlist = null;
		long timeNow;
		long ageMs;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				timeNow = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load sets no status here and returns null; onHandleIntent detects
				// the cancel itself.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					ageMs = timeNow - playlistFile.timestamp;
					// Example: with maxAgeMs 86,400,000 and a file saved 90,000,000 ms earlier,
					// the status becomes STALE and null is returned. A timestamp in the future also
					// counts as stale.
					if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent updates
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; the stored text must be a PlaylistStatus
	 * name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cWrapper) {
		return (readStatus(cWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cWrapper) {
		PlaylistStatus status = readStatus(cWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cWrapper) {
		PlaylistStatus status = readStatus(cWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist or an empty or null name gives ERROR_SAVING and an error broadcast
		// without touching any file.
		if ((pl == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile != null) {
				try {
					// SAVED and the saved broadcast follow only if save returns without throwing.
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so once this returns the new status is visible to readStatus
	 * callers in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the failing status first; every caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this app's process; it must exist before
		// onHandleIntent, which sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// cancelled so it stops.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// Runs on the service's worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms, one day;
				// createLoadIntent passes 0 for no limit.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMs);
					// Any cancel source wins over the load result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist == null) {
							String action2 = BROADCAST_PLAYLIST_NOT_LOADED;
							Intent intent2 = new Intent();
							intent2.setAction(action2);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(intent2);
						} else {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, fileName);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the shared current playlist, so a load or setCurrentPlaylist
				// must come first; otherwise the status becomes ERROR_EXPANDING.
				Playlist playlist2 = getCurrentPlaylist();
				if (playlist2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so the error broadcasts below can name the playlist being expanded.
					String id1 = playlist2.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving needs the flag set and a name that is not empty; with the flag true
					// and a null name it is still set, and savePlaylist then reports ERROR_SAVING.
					if (("".equals(fileName)) || (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = true;
					}
					String [] files = new String [0];
					String [] titles = new String [0];
					String [] descriptions = new String [0];
					String [] trackTypes = new String [0];
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2.id);
						return;
					} else if (playlist2 != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
							if (playlistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's own arrays;
								// expand then receives the four resource arrays, and build gives
								// the new playlist.
								playlistExpander.files = playlist2.files;
								playlistExpander.descriptions = playlist2.descriptions;
								playlistExpander.titles = playlist2.titles;
								playlistExpander.trackTypes = playlist2.trackTypes;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over any result; a null result without a cancel
					// gives ERROR_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id1);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the EXPANDED
						// broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id1);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no current
				// playlist or no usable name.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * reaches running work at once instead of waiting behind it.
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
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again; the CANCEL intent is still
				// passed to super.onStartCommand, and onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
