/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in shared preferences under "STATUS", and reports outcomes through
 * local broadcasts. Load reads a file through Playlist.PlaylistLoader and checks its age. Expand
 * builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander. Save writes a playlist back through a new loader. The static
 * currentPlaylist is shared across instances: loads and expansions replace it, while expand and
 * save read it. A CANCEL intent is handled in onStartCommand by setting the volatile fields that
 * the worker checks, and the static helpers read the stored status so other components can ask
 * whether work is in progress.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio202483_PlaylistManager extends IntentService {

	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; EXPAND, SAVE
	 * and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to updateStatus; volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once true it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled = false;
	/**
	 * Holds whichever loader ran last, for a load or a save, so cancel and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;

    public Radio202483_PlaylistManager() {
		super("Radio202483_PlaylistManager");
	}

	/**
	 * Returns an Intent with the load action and the filename extra set.
	 * Used for starting the PlaylistManager and passing in the name of the
	 * file to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.LOAD", null, context,
				Radio202483_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the age check; onHandleIntent's 86400000 ms (24
		// hour) default applies only to LOAD intents without this extra.
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the file is read and passes the age check. If the loader reports
	 * failed without throwing, status becomes ERROR_LOADING; a cancel leaves it as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before the read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long age = now - fileLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the result is FRESH; a timestamp in the future gives a negative age
					// and STALE; a maxAge of 0 or less skips the check.
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						playlist = fileLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; the same file name is used by updateStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS")) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(result);
	}

	/**
	 * Matches the start of this class's action and broadcast names, but not the extra keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Sets the field first, then persists with commit(), which writes synchronously, so readStatus
     * in another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell a cancel from a failure.
        broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write is not cut short; otherwise a pending
        // or running load is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            boolean fileLoading = (fileLoader.isPending() || fileLoader.isRunning());
            if(fileLoading) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null) {
            boolean expandLoading = (expander.isPending() || expander.isRunning());
            if(expandLoading) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked so status queries see the
				// request as under way.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so even a loaded playlist is discarded and
					// currentPlaylist stays unchanged.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent is whatever loadPlaylist set, such as STALE or
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// unknown/unavailable playlist filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read into a local so the source stays fixed for this request.
				Playlist playlistToDelete = currentPlaylist;
				if (playlistToDelete != null) {
					String playlistId = playlistToDelete.id;
					Playlist expandedPlaylist = null;
					Resources resources = null;
					int filesRes = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRes = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test when the flag is set, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before expanding returns early without touching
					// currentPlaylist.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToDelete.id);
						return;
					} else if (playlistToDelete != null && (resources = this.getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlistToDelete.id, playlistToDelete.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] types = resources.getStringArray(typesRes);
							// Metadata is copied from the source playlist; the four arrays are
							// passed to expand, and build produces the new playlist.
							expander.artwork = playlistToDelete.artwork;
							expander.author = playlistToDelete.author;
							expander.description = playlistToDelete.description;
							expander.genre = playlistToDelete.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
					// A cancel during expansion wins over any built result.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, so a cancel reaches a job that is
            // already running; the intent still goes to super and reaches onHandleIntent, which
            // ignores it.
            if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Only success returns early; a null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast. The new loader replaces fileLoader, and
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.updateStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
}
