/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the active playlist in a static field and writing each status change to private shared
 * preferences so other components can read it through getStatus. LOAD reads a file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources plus the current
 * playlist's metadata, and SAVE writes the current playlist. Each outcome is sent as a local
 * broadcast that carries the filename, the playlist id or the status name. EXPAND and SAVE act on
 * whatever playlist an earlier LOAD or setCurrentPlaylist left.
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
 * Playlist Manager
 * Handles loading, expanding and saving of playlists.
 */
public class Radio202482_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so a playlist set by one service instance remains visible to getCurrentPlaylist
     * after that instance is destroyed.
     */
    private static Playlist currentPlaylist;
	
	public Radio202482_PlaylistManager() {
        super("Radio202482_PlaylistManager");
	}

    /**
     * Builds every action and broadcast name; with its trailing dot removed, it also names the
     * preferences file.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.";
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The trailing dot is stripped exactly as in setStatus, so both methods use the same
        // preferences file.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // setStatus stores name(), so valueOf turns it back into the same constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted; LOAD intents without this extra fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio202482_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
        playlistIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened
                // to long.
                long defaultMaxAgeMs = 24 * 60 * 60 * 1000;
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMs);
				if (filename != null && !"".equals(filename)) {
					final Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel wins even when a playlist
					// came back; expander may still hold one from an earlier EXPAND in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
					else if (currentPlaylist != null) {
	                    if (currentPlaylist != null) {
	                        Intent statusIntent = new Intent();
	                        statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The playlist is stored before the broadcast, so a receiver that
	                        // calls getCurrentPlaylist gets the new one.
	                        setCurrentPlaylist(currentPlaylist);
	                        statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
	                        statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
	                        broadcastManager.sendBroadcast(statusIntent);
	                    }
					}
					else {  // currentPlaylist == null
						// Notify result has failed
	                    Intent statusIntent = new Intent();
	                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries the status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING
	                    // and so on), so receivers can tell why nothing loaded.
	                    statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
	                    statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
	                    broadcastManager.sendBroadcast(statusIntent);
					}
				}
				else {  // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
		            final int filesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String playlistFilename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
		            // A null filename passes this test, but savePlaylist then rejects it and
		            // broadcasts ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
			            if (resources != null) {
	                        // Kept in the field so onStartCommand or onDestroy can cancel it while
	                        // expand runs.
	                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				            if (expander != null) {
								String[] audioFiles   = resources.getStringArray(filesResId);
                                String[] titles       = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes   = resources.getStringArray(trackTypesResId);
								// expand playlist
                                expander.artist  = currentPlaylist.artist;
                                expander.genre   = currentPlaylist.genre;
								expander.album   = currentPlaylist.album;
								expander.artwork = currentPlaylist.artwork;
			                    expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
							}
			            }
                    }
		            // Checked after building so a cancel during expand wins over the result.
		            if (expander != null && expander.isCancelled()) {
                        // playlist expand has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
			        }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the current playlist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, so status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    }
                    else {  // expandedPlaylist == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {  // currentPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist ends in ERROR_SAVING and an error
				// broadcast.
				Playlist playlistToSave = getCurrentPlaylist();
		        String playlistFilename = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, playlistFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
        // Cancel a running load, but not a save
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // State is set directly; loadPlaylist and the LOAD branch see it through isCancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
     * expander while onHandleIntent is still busy with earlier work. The intent is still passed to
     * super, and onHandleIntent ignores it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Stays true for the rest of this instance, so a later LOAD in the same instance
				// reports CANCELLED_LOADING.
				this.cancelled = true;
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

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value once this returns.
                prefsEditor.commit();
            }
        }
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so load time does not add to the playlist's age.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {   // don't process if cancelled or failed
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms ago gives age
                    // 90,000,000, which exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future makes the age negative and is also STALE unless
                    // maxAge <= 0.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        loadedPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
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

		return loadedPlaylist;
	}
	
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING; only success returns early with a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    	    // This replaces the loader field, so onDestroy then sees the save's loader; the SAVING
    	    // status keeps onDestroy from cancelling it.
    	    loader = new Playlist.PlaylistLoader(playlist);
    	    if (loader == null) {
    	        return;
    	    }
	        try {
	            loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);
                return;
	        } catch (IOException e) {
                e.printStackTrace();
	        }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name with the filename or playlist id only when they are non-null,
     * so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }
}
