/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a named playlist and checks
 * its age, EXPAND builds a fuller playlist from the loaded one plus four string-array resources,
 * and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers. Each step also reports its outcome by local broadcast. The last
 * loaded or expanded playlist lives in a static field shared across service instances. CANCEL
 * arrives through onStartCommand on the main thread and flags the running task instead of waiting
 * in the queue.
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

public class Radio235741_PlaylistManager extends IntentService {
	
	/**
	 * Static initialisation runs in textual order, so this is set before the action constants
	 * below that use it.
	 */
	static final String PREFIX = getActionPrefix();
	static final String LOAD  = PREFIX + "action.LOAD";
	static final String SAVE = PREFIX + "action.SAVE";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String CANCEL = PREFIX + "action.CANCEL";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Shared preferences file that holds the status
	private static final String PREFS_NAME = "com.mivorio.dev665280.app722722.Radio235741.PlaylistManager";
	
	// Extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.mivorio.dev665280.app722722.PlaylistManager.";
	
	/**
	 * Keys for intent extras, used both in requests to this service and in the broadcasts it
	 * sends.
	 */
	final static String STATUS_EXTENDED_DATA = EXTRA_PREFIX + "extra.STATUS";
	final static String FILENAME_EXTENDED_DATA = EXTRA_PREFIX + "extra.FILENAME";
	final static String PLAYLIST_ID_EXTENDED_DATA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String MAX_AGE_MILLISECS_EXTENDED_DATA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String FILES_RES_ID_EXTENDED_DATA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String TITLES_RES_ID_EXTENDED_DATA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String DESCRIPTIONS_RES_ID_EXTENDED_DATA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String TRACK_TYPES_RES_ID_EXTENDED_DATA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String SAVE_AFTER_EXPANDING_EXTENDED_DATA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Last playlist produced by LOAD or EXPAND, or installed by setLoadedPlaylist; it is static,
	 * so it outlives a destroyed service instance and is what SAVE and EXPAND act on.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Current loader, also used for saving; volatile because onStartCommand and onDestroy flag it
	 * from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Radio235741_PlaylistManager() {
		super("Radio235741_PlaylistManager");
	}
	
	/**
     * Read the status from shared preferences
     * This is called by other components to read the status of playlist loading
     * 
     * @param context Context wrapper
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Defaults to UNKNOWN when nothing is stored; a stored name that matches no enum constant
    	// makes valueOf throw IllegalArgumentException.
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return readStatus;
    }
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist requested this
	 * way is accepted however old its file is.
	 */
	static Intent createLoadIntent(Context context, String docName) {
        Intent msgIntent = new Intent(LOAD, null, context, Radio235741_PlaylistManager.class);
        msgIntent.putExtra(FILENAME_EXTENDED_DATA, docName);
        msgIntent.putExtra(MAX_AGE_MILLISECS_EXTENDED_DATA, 0L);
        return msgIntent;
    }
	
	public static String getActionPrefix() {
		return "com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes with commit, which stores synchronously, so a readStatus call right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While saving, ioTask holds the save task, so it is left to finish and only an
		// in-progress load is flagged cancelled.
		if (status != PlaylistStatus.SAVING) {
		    // Just cancel loading
			if (ioTask != null && (ioTask.isPending() || ioTask.isRunning())) {
				ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel any expansion
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one at a time; a queued
			// CANCEL would only be seen after a long load had finished.
			if (CANCEL.equals(action)) {
				cancelled = true;
				
				// Stop any loading
				if (ioTask != null) {
					ioTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				// Stop any expansion
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
				final String docName = intent.getStringExtra(FILENAME_EXTENDED_DATA);
				// One day unless the intent says otherwise
				long maxAgeMilliSecs = 86400000L;
				
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTENDED_DATA, maxAgeMilliSecs);
                
                // A null or empty name skips loading and ends in ERROR_LOADING below.
                if (docName != null && !"".equals(docName)) {
                	Playlist playlist = null;

                	// Try to load playlist
                	playlist = loadPlaylist(docName, maxAgeMilliSecs);
                	
                	// Checked after loadPlaylist returns, so a cancellation overrides whatever
                	// status loadPlaylist set.
                	if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(docName, null);
                        return;
                	}

                	if (playlist != null) {
                		if (playlist != null) {
        					// Broadcast an intent to indicate that the load playlist has completed
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(PLAYLIST_LOADED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					loadedPlaylist = playlist;
        					broadcastIntent.putExtra(FILENAME_EXTENDED_DATA, docName);
        					broadcastIntent.putExtra(PLAYLIST_ID_EXTENDED_DATA, playlist.id);
        					broadcastManager.sendBroadcast(broadcastIntent);
        				}
        				
        				return;
                	}

                    // Not found or error.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_EXTENDED_DATA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTENDED_DATA, docName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;

                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(docName, null);
			} else if (EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);

			    String partialPlsId = null;
			    Playlist playlist = null;
			    // Snapshot of the static playlist, so a change to it during expansion does not
			    // affect this run.
			    Playlist basePlaylist = loadedPlaylist;
			    if (basePlaylist != null) {
			        partialPlsId = basePlaylist.id;
			        // Each ID must name a string-array resource; a missing extra becomes 0.
			        int filesId = intent.getIntExtra(FILES_RES_ID_EXTENDED_DATA, 0);
			        int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTENDED_DATA, 0);
			        int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTENDED_DATA, 0);
			        int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTENDED_DATA, 0);
			        String filename = intent.getStringExtra(FILENAME_EXTENDED_DATA);
			        // A null filename still passes this test, and savePlaylist then reports
			        // ERROR_SAVING.
			        boolean saveAfterExpanding = !"".equals(filename) &&
			        		intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTENDED_DATA, false);

			        // A CANCEL that arrived before expansion started ends here without building
			        // anything.
			        if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, basePlaylist.id);
	                    return;
	                } else if (basePlaylist != null) {
			            Resources resources = getResources();
			            if (resources != null) {
			                expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
			                if (expandTask != null) {
			                    String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
			                    // The expander copies the base playlist's metadata; only the track
			                    // lists come from the resources.
			                    expandTask.title = basePlaylist.title;
                                expandTask.author = basePlaylist.author;
                                expandTask.description = basePlaylist.description;
                                expandTask.artUrl = basePlaylist.artUrl;
                                playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
			                }
			            }
			        }

			        // If expanding was cancelled, report it
			        if (expandTask != null && expandTask.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlsId);
                        return;
			        }

			        if (playlist != null) {
			            // On success the audio service is told first, then the static playlist is
			            // replaced and PLAYLIST_EXPANDED sent, and only after that is the file
			            // written.
			            setStatus(PlaylistStatus.EXPANDED);
		                // Notify the audio service about the expanded playlist
		                AudioService.onPlaylistExpanded(playlist);
			            if (playlist != null) {
		                    // Broadcast an intent to indicate that the expansion has completed
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    loadedPlaylist = playlist;
		                    broadcastIntent.putExtra(PLAYLIST_ID_EXTENDED_DATA, playlist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }
			            
			            if (saveAfterExpanding) {
			                savePlaylist(playlist, filename);
			            }
			        } else {
			            // Error
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, partialPlsId);
			        }
			    } else {
			        // Error
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, partialPlsId);
			    }
			} else if (SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
                // Save loaded playlist
                String filename = intent.getStringExtra(FILENAME_EXTENDED_DATA);
                // Saves whatever playlist is static at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL.equals(action)) {
			    // Handled in onStartCommand
            }
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeded and, for a positive max age, the file is
	 * no older than that; other paths return null with the status set, except a cancel, which
	 * leaves the status to the caller.
	 */
	private Playlist loadPlaylist(String docName, long maxAgeMilliSecs) {
		ioTask = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (ioTask != null) {
			try {
				// Taken before loading, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				
				ioTask.load(this, docName);
				
				if (ioTask.isCancelled() || ioTask.isFailed()) {
					// A cancelled load sets no status here; the caller reports the cancellation.
					if (!ioTask.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long lastModified = ioTask.timestamp;
				if (maxAgeMilliSecs > 0L) {
					// For example, now 10,000, timestamp 4,000 and max age 5,000 give an age of
					// 6,000, above the limit, so STALE is set and null returned.
					long ageMilliSecs = now - lastModified;
					// A negative age means the clock changed; treat it as stale too
					if (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// Get the loaded playlist
				playlist = ioTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Send playlist to audio service
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND instead of a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
	    // Rejects a null playlist or a null or empty filename before ioTask is touched.
	    if (playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            // Error
            return;
	    }
	    setStatus(PlaylistStatus.SAVING);
	    // Replaces ioTask, which is why onDestroy skips the load cancel while the status is
	    // SAVING.
	    ioTask = new Playlist.PlaylistLoader(playlist);
	    if (ioTask != null) {
            try {
                ioTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an intent to indicate that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTENDED_DATA, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	    // Reached when save throws IOException.
	    setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Sends the current status name, so callers set the status first; filename and playlist ID
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an intent to indicate that a playlist error has occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio235741_PlaylistManager.STATUS_EXTENDED_DATA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio235741_PlaylistManager.FILENAME_EXTENDED_DATA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio235741_PlaylistManager.PLAYLIST_ID_EXTENDED_DATA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the latest setStatus call from any instance
        // of this service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expansion can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Built from getActionPrefix directly, giving the same prefix as the other actions.
	 */
	static final String EXPAND = Radio235741_PlaylistManager.getActionPrefix() + "action.EXPAND";
}
