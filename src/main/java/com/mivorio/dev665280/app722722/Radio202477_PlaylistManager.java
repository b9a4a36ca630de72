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
 * PLAYLIST MANAGER INTENT SERVICE.
 * <p>Loads, expands and saves playlists in a separate thread, ensuring that the application's UI thread is not blocked.</p>
 */
public class Radio202477_PlaylistManager extends IntentService {
	/**
	 * The currently-active playlist, if one exists
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * VOLATILE BECAUSE onStartCommand CANCELS THIS LOADER ON THE MAIN THREAD WHILE onHandleIntent
	 * USES IT ON THE WORKER THREAD.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * VOLATILE FOR THE SAME REASON AS loader: onStartCommand AND onDestroy CANCEL IT FROM THE MAIN
	 * THREAD.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * THESE ACTION STRINGS ARE MATCHED EXACTLY IN onHandleIntent AND onStartCommand, SO CALLERS
	 * MUST USE THE SAME TEXT.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL_PROCESS_PLAYLIST = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.CANCEL";

	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.SAVE";

	/**
	 * THESE ARE SENT ONLY THROUGH LocalBroadcastManager, SO ONLY RECEIVERS IN THIS PROCESS GET
	 * THEM.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * The filename parameter when loading or saving a playlist
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME";

	/**
	 * An extra to specify the maximum age when loading a playlist - if greater than zero,
	 * a playlist that is older than this value is not returned
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The extra name carrying the id of the playlist in broadcasts
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * THE FOUR RESOURCE ID EXTRAS MUST EACH NAME A STRING-ARRAY RESOURCE. A MISSING EXTRA READS AS
	 * 0, WHICH NAMES NO RESOURCE.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * ONLY HONOURED WHEN THE FILENAME EXTRA IS NOT EMPTY.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS";

	/**
	 * THE STATUS OF THIS PLAYLIST MANAGER SERVICE
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IF TRUE, THE USER HAS REQUESTED CANCELLATION OF CURRENT ACTION
	 */
	private volatile boolean cancelled = false;

	/**
	 * CREATE THE PLAYLIST MANAGER INTENT SERVICE
	 */
	public Radio202477_PlaylistManager() {
		// THE NAME GIVEN TO THE WORKER THREAD. ALL INTENTS RUN ON IT ONE AT A TIME, IN ARRIVAL
		// ORDER.
		super("Radio202477_PlaylistManager");
	}

	/**
	 * THIS METHOD CREATES AN INTENT THAT ASKS THE SERVICE TO LOAD A PLAYLIST
	 *
	 * @param context: THE CONTEXT USED TO CREATE THE INTENT
	 * @param filename: THE NAME OF THE FILE TO LOAD THE PLAYLIST FROM
	 * @return: AN INTENT TO LOAD THE PLAYLIST, WITH NO MAXIMUM AGE
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// CREATE A NEW INTENT FOR PLAYLIST MANAGER - ADDING FILE NAME FOR LOADING
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,  context, Radio202477_PlaylistManager.class);
		// AN EMPTY OR NULL FILENAME IS NOT REJECTED HERE. onHandleIntent TURNS IT INTO
		// ERROR_LOADING.
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 TURNS OFF THE STALE CHECK. WITHOUT THIS EXTRA, onHandleIntent WOULD DEFAULT TO ONE
		// DAY.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		// RETURN THE INTENT FOR LOADING THE PLAYLIST
		return intent;
	}

	/**
	 * THIS METHOD LOADS THE PLAYLIST FROM A FILE AND SETS THE STATUS ACCORDINGLY
	 *
	 * @param filename: THE NAME OF THE FILE TO LOAD THE PLAYLIST FROM
	 * @param maxAgeMillisecs: IF GREATER THAN ZERO, THE MAXIMUM AGE OF A PLAYLIST THAT IS STILL RETURNED
	 * @return: NULL IF THE PLAYLIST IS STALE, CANCELLED, FAILED OR AN EXCEPTION OCCURRED - OTHERWISE THE PLAYLIST OBJECT
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// INITIALIZE THE PLAYLIST LOADER TO PLAYLIST LOADER OBJECT
		loader = new Playlist.PlaylistLoader();

		// LOAD THE PLAYLIST TO PLAYLIST LOADER OBJECT
		Playlist playlist = null;
		if (loader != null) {
			// THE TIME IS TAKEN BEFORE THE FILE IS READ, SO READ TIME DOES NOT COUNT TOWARD THE
			// AGE. EXAMPLE: NOW 100000000, TIMESTAMP 10000000, AGE 90000000 > 86400000, SO THE
			// PLAYLIST IS STALE. A CANCELLED LOAD RETURNS NULL AND LEAVES THE STATUS AS THE CALLER
			// SET IT (LOADING); A FAILED ONE SETS ERROR_LOADING.
			try {
				// SET THE CURRENT SYSTEM TIME TO CURRENT TIME
				long currentTime = System.currentTimeMillis();

				// LOAD THE PLAYLIST TO PLAYLIST LOADER OBJECT
				loader.load(this, filename);

				// IF LOADING WAS CANCELLED OR FAILED
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return playlist;

				// THE AGE OF THE LOADED PLAYLIST
				long playlistAge = currentTime - loader.timestamp;

				// IF THIS PLAYLIST IS OLDER THAN MAX AGE (OR FROM THE FUTURE), IT IS STALE
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					// NO BROADCAST IS SENT HERE. onHandleIntent SENDS NOT_LOADED AND INCLUDES THIS
					// STATUS.
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// CREATE THE PLAYLIST FROM THE LOADED DATA
				playlist = loader.getPlaylist(this);

				// SET THIS PLAYLIST AS COMPLETED SUCCESSFULLY
				setStatus(PlaylistStatus.FRESH);

				// HAND THE LOADED PLAYLIST TO THE AUDIO SERVICE
				AudioService.onPlaylistLoaded(playlist);
			}
			// IF THE FILE DOES NOT EXIST
			catch (FileNotFoundException e) {
				// THIS CATCH MUST STAY BEFORE THE IOException ONE, BECAUSE FileNotFoundException
				// IS A SUBCLASS AND WOULD OTHERWISE BE REPORTED AS ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			// IF AN EXCEPTION OCCURRED - WRITE TO THE EXCEPTION TRACE
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// RETURN THE FINISHED PLAYLIST FROM PLAYLIST LOADER OBJECT
		return playlist;
	}


	/**
	 * THIS METHOD GETS THE STATUS STORED IN THE PREFERENCES
	 *
	 * @param context: TO THE CONTEXT OF THE APPLICATION
	 * @return: THE PLAYLIST STATUS FROM THIS SETTING
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// SET THE DEFAULT STATUS TO UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// GET THE SHARED PREFERENCES OF THE PLAYLIST MANAGER
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager", 0);
		// THE FILE NAME AND THE "STATUS" KEY MUST MATCH setStatus. MODE 0 IS MODE_PRIVATE. valueOf
		// THROWS IllegalArgumentException IF THE STORED TEXT IS NOT A PlaylistStatus NAME.
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		// RETURN STATUS OF THE PLAYLIST
		return status;
	}

	/**
	 * GET THE NAME PREFIX OF THE PLAYLIST MANAGER SERVICE
	 *
	 * @return: THE PLAYLIST MANAGER STRING
	 */
	public static String getPrefsName() {
		// THIS PREFIX ENDS IN A DOT, SO IT IS NOT THE SAME STRING AS THE FILE NAME THAT getStatus
		// AND setStatus USE.
		return "com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// STATIC, SO THE PLAYLIST OUTLIVES THIS SERVICE INSTANCE. THE SERVICE STOPS ITSELF WHEN
		// ITS QUEUE EMPTIES.
		currentPlaylist = playlist;
	}

	/**
	 * THIS METHOD SAVES THE PLAYLIST TO A FILE
	 *
	 * @param playlist: THE PLAYLIST INFORMATION OBJECT TO SAVE
	 * @param filename: THE FILENAME TO SAVE THE PLAYLIST AS
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// IF WE HAVE A NULL PLAYLIST - OR FILE NAME IS NULL OR EMPTY ...
		if ((playlist == null) || (filename == null) || (filename.equals(""))) {
			// SET OUR PLAYLIST AS COMPLETED WITH ERROR
			setStatus(PlaylistStatus.ERROR_SAVING);
			// THE FILENAME MAY BE NULL HERE. broadcastError THEN LEAVES THE FILENAME EXTRA OUT.
			broadcastError(filename, null);

			// RETURN RIGHT AWAY ...
			return;
		}

		// SET THE STATUS TO SAVING - ENSURE WE DON'T CANCEL ...
		setStatus(PlaylistStatus.SAVING);

		// CREATE A NEW LOADER FOR THE PLAYLIST
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// STATUS IS ALREADY SAVING, SO onDestroy WILL NOT CANCEL THIS LOADER WHILE IT WRITES.
		try {
			// WRITE THE PLAYLIST INTO THE FILE
			loader.save(this, filename);

			// SET THE STATUS TO SAVED ...
			setStatus(PlaylistStatus.SAVED);

			// BROADCAST AN INTENT TO TELL EVERYBODY ABOUT THE PLAYLIST WAS SAVED
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			// WITH THIS CATEGORY ADDED, A RECEIVER'S IntentFilter MUST ALSO LIST CATEGORY_DEFAULT
			// TO MATCH.
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}

		catch (IOException e) {
			e.printStackTrace();

			// BROADCAST A MESSAGE TO INDICATE THE ERROR
			setStatus(PlaylistStatus.ERROR_SAVING);
			// THE STATUS MUST BE SET BEFORE broadcastError, BECAUSE THE BROADCAST CARRIES
			// status.name().
			broadcastError(filename, null);
		}
	}


	/**
	 * THIS METHOD SETS THE CURRENT STATUS AND STORES IT IN THE PREFERENCES
	 *
	 * @param newStatus: THE NEW STATUS OF THIS MANAGER
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// SET THE NEW STATUS TO CURRENT STATUS
		status = newStatus;

		// SET NEW PREFERENCES TO SAVE SUCH STATUS
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager", 0);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() WRITES SYNCHRONOUSLY, SO THE STATIC getStatus CHECKS SEE THE NEW VALUE
				// AS SOON AS THIS RETURNS.
				editor.commit();
			}
		}
	}

	/**
	 * THIS METHOD SENDS THE ERROR BROADCAST WHEN THE PLAYLIST PROCESS FAILED
	 *
	 * @param filename: THE FILE NAME OF THE PLAYLIST, IF ANY
	 * @param playlistId: THE PLAYLIST IDENTIFIER, IF ANY
	 */
	private void broadcastError(String filename, String playlistId) {
		// BROADCAST THROUGH AN INTENT TO SEND THE INFORMATION
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// PUT THE CURRENT STATUS OF THIS TO BROADCAST
		broadcast.putExtra(EXTRA_STATUS, status.name());

		// IF THE FILE NAME IS NOT NULL TO ADD IN BROADCAST
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		// IF THE PLAYLIST ID IS NOT NULL TO ADD IN BROADCAST
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// SEND THE BROADCAST BY INTENT TO RECEIVERS - SOMEBODY LISTENING
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * THIS METHOD RETURNS THE CURRENT PLAYLIST
	 *
	 * @return: THE CURRENT PLAYLIST, OR NULL
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * THIS METHOD CHECKS WHETHER THE STORED STATUS IS EXPANDING
	 *
	 * @param context: THIS CONTEXT OF THE APPLICATION
	 * @return: TRUE IF THE CURRENT STATUS IS EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// READS THE STORED STATUS, NOT THE INSTANCE FIELD, SO IT WORKS WITHOUT A RUNNING SERVICE.
		// IT RETURNS WHAT setStatus LAST WROTE, EVEN IN AN EARLIER PROCESS.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * THIS METHOD CHECKS WHETHER THE STORED STATUS IS LOADING OR EXPANDING
	 *
	 * @param context: THIS CONTEXT OF THE APPLICATION
	 * @return: TRUE IF THE CURRENT STATUS IS LOADING OR EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING ALSO COUNTS AS LOADING HERE.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	/**
	 * THIS METHOD CHECKS WHETHER THE STORED STATUS IS SAVING OR EXPANDING
	 *
	 * @param context: THE CONTEXT OF THE APPLICATION
	 * @return: TRUE IF THE CURRENT STATUS IS SAVING OR EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * THIS METHOD OVERRIDES - ON INTENT SERVICE CREATED TO GET THE LOCAL BROADCAST MANAGER
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// MUST BE SET BEFORE ANY BROADCAST. onCreate ALWAYS RUNS BEFORE THE FIRST onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * THIS METHOD OVERRIDES - ON INTENT SERVICE DESTROYED TO ABORT THE RUNNING PROCESSES
	 *
	 */
	@Override
	public void onDestroy() {
		// IF WE ARE NOT SAVING A PLAYLIST, ABORT THE LOAD PROCESS ...
		if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		// IF THE PLAYLIST IS BEING EXPANDED, ABORT THE EXPANDING
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		// SAVES ARE NEVER CANCELLED, SO A FILE WRITE IN PROGRESS CAN FINISH. THE CANCEL FLAGS ARE
		// SET BEFORE SUPER STOPS THE WORKER LOOPER.
		super.onDestroy();
	}

	/**
	 * THIS METHOD OVERRIDES - ON INTENT SERVICE HANDLES THE LOAD, EXPAND, SAVE AND CANCEL ACTIONS
	 *
	 * @param intent: THE INTENT CARRYING THE ACTION AND ITS EXTRAS
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		long   maxAgeMillisecs;
		String playlistId;
		Playlist playlist = null;
		Playlist expandedPlaylist = null;

		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean shouldSaveAfterExpanding;
		Resources resources;

		// IF WE HAVE NO INTENT, ABORT PROCESSING
		if ( intent == null )
			return;

		// HANDLE THE REQUESTED ACTION
		action = intent.getAction();
		if (action != null && ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING IS STORED FIRST, SO isLoading IS TRUE EVEN BEFORE THE FILENAME IS CHECKED.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// DEFAULT MAXIMUM AGE IS ONE DAY
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

			// IF WE HAVE NO VALID FILE NAME TO LOAD A PLAYLIST FROM
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// LOAD THE PLAYLIST FROM FILE NAME
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// IF WE WERE CANCELLED, ABORT PROCESSING
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// CANCELLATION IS CHECKED BEFORE THE RESULT, SO A PLAYLIST THAT LOADED IS
					// DISCARDED IF A CANCEL ARRIVED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// BROADCAST AN INTENT TO TELL ANYONE ABOUT THE PLAYLIST
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist CHANGES ONLY ON A SUCCESSFUL LOAD. A STALE OR FAILED
						// LOAD KEEPS THE PREVIOUS ONE.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// THE PLAYLIST DIDN'T LOAD - TELL ANYONE WITH THE CURRENT STATUS
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// THE STATUS IS STALE, NOT_FOUND OR ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (action != null && ACTION_EXPAND_PLAYLIST.equals(action)) {
			// EXPAND THE CURRENT PLAYLIST WITH THE TRACKS FROM THE GIVEN RESOURCE ARRAYS
			setStatus(PlaylistStatus.EXPANDING);
			// EXPANSION ALWAYS WORKS ON currentPlaylist. THE INTENT CARRIES NO PLAYLIST.
			playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A NULL FILENAME PASSES THIS TEST. savePlaylist THEN REPORTS ERROR_SAVING.
				shouldSaveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// EXPANDING THE PLAYLIST WITH THE RESOURCES
				if (cancelled) {
					// cancelled IS NEVER RESET, SO EVERY LATER INTENT HANDLED BY THIS INSTANCE
					// ENDS HERE.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// CREATE THE NEW EXPANDER FOR THE PLAYLIST ...
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] fileArray = resources.getStringArray(filesResId);
							String[] titleArray = resources.getStringArray(titlesResId);
							String[] descriptionArray = resources.getStringArray(descriptionsResId);
							String[] trackTypeArray = resources.getStringArray(trackTypesResId);

							// THESE COPIES KEEP THE TRACK INDEX, REPEAT, SHUFFLE AND POSITION
							// ACROSS THE EXPANSION.
							expander.currentIndex = playlist.currentIndex;
							expander.repeat = playlist.repeat;
							expander.shuffle = playlist.shuffle;
							expander.position = playlist.position;
							expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}

				// IF THE PLAYLIST EXPANDING WAS CANCELLED ...
				if (expander != null && expander.isCancelled()) {
					// CHECKED AFTER expand RETURNS, SO A CANCEL SENT WHILE EXPANDING IS REPORTED
					// INSTEAD OF THE RESULT.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// NOTIFY THE SERVICE WE'VE EXPANDED A PLAYLIST
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// BROADCAST AN INTENT TO TELL ANYONE ABOUT THE NEW EXPANDED PLAYLIST ...
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// REPLACED BEFORE THE OPTIONAL SAVE, SO A LATER SAVE INTENT WRITES THE
						// EXPANDED PLAYLIST.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// IF WE NEED TO SAVE THIS PLAYLIST NOW ...
					if (shouldSaveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			}
		} else if (action != null && ACTION_SAVE_PLAYLIST.equals(action)) {
			// SAVE THE CURRENT PLAYLIST TO THE GIVEN FILE
			setStatus(PlaylistStatus.SAVING);
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A NULL currentPlaylist OR AN EMPTY FILENAME GIVES ERROR_SAVING AND AN ERROR
			// BROADCAST.
			savePlaylist(playlist, filename);
		} else if (action != null && ACTION_CANCEL_PROCESS_PLAYLIST.equals(action)) {
			// NOTHING ELSE TO DO, CANCELLATION IS HANDLED IN onStartCommand
		}
	}

	/**
	 * THIS METHOD HANDLES STARTING THIS PLAYLIST MANAGER WITH CANCEL ACTION
	 *
	 * @param intent: THE INTENT THAT STARTED THE SERVICE
	 * @param flags: THE CURRENT FLAGS TO BE USED THIS METHOD
	 * @param startId: THE CURRENT START ID TO BE USED THIS METHOD
	 * @return: THE RESULT OF THE SUPER METHOD
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// THIS RUNS ON THE MAIN THREAD AS SOON AS THE INTENT ARRIVES, SO A CANCEL REACHES THE WORK
		// THAT IS RUNNING INSTEAD OF WAITING IN THE QUEUE.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && ACTION_CANCEL_PROCESS_PLAYLIST.equals(action)) {

				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// stopSelf() WITHOUT A START ID STOPS THE SERVICE EVEN WITH INTENTS STILL QUEUED.
				stopSelf();
			}
		}

		// SUPER STILL QUEUES THE CANCEL INTENT. onHandleIntent DOES NOTHING WITH IT.
		return super.onStartCommand(intent, flags, startId);
	}
}
