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

public class Radio235731_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev665280.app722722.Radio235731.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";

	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235731.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";


	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";


	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any file that loads is accepted;
	 * without this extra the handler would default to 24 hours (86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public Radio235731_PlaylistManager() {
		super("Radio235731_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive one at a time on the worker thread, so a LOAD queued behind an EXPAND
		// only starts after the expansion has finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING through BROADCAST_ERROR rather than as
					// NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra carries whatever loadPlaylist left, for example
						// NOT_FOUND or STALE, so receivers can tell why nothing was loaded.
						final Intent broadcastNotLoadedIntent = new Intent();
						broadcastNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotLoadedIntent
								.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoadedIntent
								.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastNotLoadedIntent);
					} else {
						final Intent broadcastLoadedIntent = new Intent();
						broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read the static once into a local, so a concurrent setCurrentPlaylist can't swap
				// the base playlist partway through expansion.
				final Playlist basePlaylist = currentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = basePlaylist.id;

				// All four resource ids must be supplied by the caller, because a missing extra
				// falls back to 0, which is not a valid resource id for getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final boolean saveAfterExpanding;
				final String filenameWhereToSave = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving even if the flag is set; a null filename
				// leaves the flag as sent, and savePlaylist then reports ERROR_SAVING.
				if ("".equals(filenameWhereToSave)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				final Playlist expandedPlaylist;
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.name);

						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander copies the base playlist's file layout settings, so
							// relative files in the new entries resolve the same way as the base
							// playlist's.
							final Playlist.PlaylistExpander expander = playlistExpander;
							expander.filesAreRelativeToBaseUrl = basePlaylist.filesAreRelativeToBaseUrl;
							expander.filesFormat = basePlaylist.filesFormat;
							expander.baseDir = basePlaylist.baseDir;
							expander.baseFilename = basePlaylist.baseFilename;
							expandedPlaylist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						} else {
							expandedPlaylist = null;
						}

					}
				} else {
					expandedPlaylist = null;
				}

				// Cancellation takes priority over a result, so a playlist built after cancel() is
				// discarded and currentPlaylist keeps the base playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastLoadedIntent = new Intent();
						broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before it is broadcast,
						// and before it is saved, so receivers that call getCurrentPlaylist see
						// the new one.
						currentPlaylist = expandedPlaylist;
						broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastLoadedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filenameWhereToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever LOAD or EXPAND last stored; when it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	// Loads the playlist and sets the status; a positive max age rejects files older than that as stale
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Kept in a field rather than a local, so onStartCommand and onDestroy can mark this
		// loader CANCELLED while load() runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}

		Playlist playlist = null;
		PlaylistStatus errorStatus;
		try {
			// The age is measured from when loading began. With a 24 h limit, a file modified 2 h
			// before gives age 7,200,000 ≤ 86,400,000 and is FRESH; one modified 30 h before gives
			// 108,000,000 and is STALE; a timestamp later than the start gives a negative age and
			// is also STALE.
			final long loadStartTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled open returns null and leaves the status as the caller set it; a failed
			// one sets ERROR_LOADING.
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				errorStatus = playlistFile.isFailed() ? PlaylistStatus.ERROR_LOADING : null;
			} else {
				final long lastModified = playlistFile.timestamp;
				final long age = loadStartTime - lastModified;
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					errorStatus = null;
				} else {
					errorStatus = PlaylistStatus.STALE;
				}

			}

		} catch (FileNotFoundException e) {
			// A missing file gets its own status, NOT_FOUND, separate from other I/O failures,
			// which become ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;

		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		if (errorStatus != null) {
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context, not only from the service
	 * instance; a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus status;
		final SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filenameWhereToSave) {
		boolean success;
		if (playlist != null && filenameWhereToSave != null
				&& !"".equals(filenameWhereToSave)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist to write; onDestroy leaves
			// it uncancelled while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filenameWhereToSave);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastSavedIntent = new Intent();
			broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastSavedIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastSavedIntent.putExtra(EXTRA_FILENAME, filenameWhereToSave);
			broadcastManager.sendBroadcast(broadcastSavedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameWhereToSave, null);
		}
	}

	/**
	 * Updates the in-memory field that broadcastError reads, so every error path calls this first.
	 * commit() writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value before the matching broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences statusPrefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(PREF_STATUS, status.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are attached only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastErrorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL intent is handled here, on the main thread, because in onHandleIntent it would
		// wait behind the very work it is meant to stop; it is still passed to super, so it also
		// reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the service stopping does not interrupt a file
		// being written.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
		    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
}
