/*
 * Handles load, expand and save requests for a playlist on the service's worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static helpers can
 * report progress from any ContextWrapper. A loaded or expanded playlist is kept in a static field
 * that expand and save then read, so a load or setCurrentPlaylist must come before them. Cancel
 * requests skip the queue in onStartCommand and flag whichever loader or expander is running.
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

public class Radio235746_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.ERROR";
	private static final String SHARED_PREFS = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it is shared by every instance of the service and keeps its value after the
	 * service is destroyed; it changes only on a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent; volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Radio235746_PlaylistManager() {
        super("Radio235746_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created by savePlaylist, so it is left
		// alone. Otherwise a loader that is still running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent calls are queued,
			// and a cancel placed behind a running load or expand would only run after it
			// finished. super still queues the intent, but onHandleIntent matches no action for it
			// and does nothing.
			if (ACTION_CANCEL.equals(action)) {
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
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a 24-hour limit (86400000 ms). createLoadIntent always
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel can arrive while loadPlaylist is blocked, so the flag and both
					// workers are checked. A cancelled load reports CANCELLED_LOADING even if a
					// playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only on success, so a failed or stale load keeps the previous
							// playlist as current.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The playlist to expand comes from the static field and not from the intent, so
				// it needs an earlier load or setCurrentPlaylist.
				final Playlist pl = Radio235746_PlaylistManager.getCurrentPlaylist();
				if (pl == null) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					final String playlistId = pl.id;
					// All four array ids must be supplied. An absent extra yields 0, which is not
					// a valid resource id, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test. For example,
					// null with the flag true gives true, and savePlaylist then rejects the null
					// name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					} else {
						playlist = null;
						if (pl == null) {
							playlist = null;
						} else {
							Resources resources = getResources();
							if (resources == null) {
								playlist = null;
							} else {
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander == null) {
									playlist = null;
								} else {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = pl.description;
									expander.album = pl.album;
									expander.artist = pl.artist;
									expander.imageUrl = pl.imageUrl;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel that arrives mid-expansion throws
					// the result away even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (playlist != null) {
							// When saveAfterExpanding is set, savePlaylist then moves the status
							// on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio235746_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
    }

	/**
	 * Makes a new loader and keeps it in the field so cancels reach it, then loads the file and
	 * accepts the result only if it is fresh enough. Every other path returns null and leaves the
	 * reason in the status. A load that was cancelled but did not fail leaves the status at
	 * LOADING, and the caller turns that into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			playlist = null;
		} else {
			try {
				// The time is read before the load, so time spent loading is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the 24-hour default, a file stamped 25 hours earlier has an age of
					// 90000000, which is above 86400000, so it is STALE. A timestamp ahead of the
					// clock gives a negative age and is also treated as stale.
					final long ageMillisecs = now - loader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name skips writing and goes straight to ERROR_SAVING with
	 * an error broadcast. A failed write does the same after printing the stack trace.
	 */
	private void savePlaylist(final Playlist pl, final String fileName) {
		boolean saved;
		if (pl == null || fileName == null || "".equals(fileName)) {
			saved = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader from any earlier load. Because the status is now SAVING,
			// onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					saved = false;
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	static void setCurrentPlaylist(final Playlist pl) {
    	currentPlaylist = pl;
    }

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the persisted value, so it shows the last setStatus call of any instance, even one no
     * longer running. It returns UNKNOWN until a status has been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers set the error status before broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(KEY_STATUS, status.name());
        		// commit writes synchronously, so readStatus sees the new value as soon as
        		// setStatus returns.
        		editor.commit();
        	}
    	}
    }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The max age is 0, so loads started through this intent never come back STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio235746_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This prefix starts every ACTION_ and BROADCAST_ string, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.";
	}

}
