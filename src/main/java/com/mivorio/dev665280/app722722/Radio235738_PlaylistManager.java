/*
 * Runs playlist work on the IntentService worker thread. Load intents read a stored playlist file
 * and check its age, expand intents build a larger playlist from the current one plus four
 * string-array resources, and save intents write the current playlist to a file. Each step records
 * a PlaylistStatus both in the status field and in shared preferences, where the static readStatus
 * helpers poll it, and reports its outcome as a local broadcast. The static currentPlaylist links
 * the actions: a successful load or expand sets it, and expand and save take it as input. Cancel
 * is handled on the main thread in onStartCommand by flagging the loader and expander.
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

public class Radio235738_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread. playlistStore holds the loader of the latest load or
   * save.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance. A successful load or expand replaces it, and
   * expand and save read it as their starting playlist.
   */
  private static Playlist currentPlaylist;


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  public static String getPreferencePrefix() {
    return "com.mivorio.dev665280.app722722.Radio235738.PlaylistManager.";
  }

  protected static final String ACTION_BASE =  "com.mivorio.dev665280.app722722.Radio235738.PlaylistManager.action.";
  public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
  public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

  protected static final String EXTRA_BASE = "com.mivorio.dev665280.app722722.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_BASE +  "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID =  EXTRA_BASE + "PLAYLIST_ID";
  public static final String EXTRA_STATUS =  EXTRA_BASE + "STATUS";
  public static final String EXTRA_FILES_RES_ID =  EXTRA_BASE + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =  EXTRA_BASE + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_BASE + "TRACK_TYPES_RES_ID";


  /**
   * Results go only through LocalBroadcastManager, so receivers must register with the local
   * manager to get them.
   */
  protected static final String BROADCAST_BASE =  "com.mivorio.dev665280.app722722.Radio235738.PlaylistManager.broadcast.";
  public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";



  /**
   * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
   * loadPlaylist, while an intent without the extra gets the 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio235738_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing. On cancel
   * the status is left as the caller set it; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist result = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return result;
    }

    try {
      // The clock is read before the load, so the age is measured from when loading began.
      final long now = System.currentTimeMillis();
      playlistStore.load(this, filename);

      if (playlistStore.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (playlistStore.isCancelled() || playlistStore.isFailed()) {
        return result;
      }

      // Worked example: with maxAge 86,400,000 ms (24 hours) and a timestamp 90,000,000 ms before
      // now, the age exceeds maxAge and STALE is set. A timestamp in the future gives a negative
      // age and is also stale. A maxAge of 0 or less skips the check.
      final long playlistAge = now - playlistStore.timestamp;
      if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      result = playlistStore.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist here, before onHandleIntent updates currentPlaylist and
      // before its cancellation check.
      AudioService.onPlaylistLoaded(result);

    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }


  /**
   * Returns the status last written by setStatus to the same preferences file, or UNKNOWN when
   * none is stored yet. It takes any ContextWrapper, so code outside the service can check
   * progress.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

    final SharedPreferences playlistManagerSettings = context.getSharedPreferences("com.mivorio.dev665280.app722722.Radio235738.PlaylistManager", Context.MODE_PRIVATE);
    if (playlistManagerSettings != null && playlistManagerSettings.contains("STATUS")) {
      readStatus = PlaylistStatus.valueOf(playlistManagerSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return readStatus;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus readStatus = readStatus(context);
    return PlaylistStatus.LOADING == readStatus || PlaylistStatus.EXPANDING == readStatus;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus readStatus = readStatus(context);
    return PlaylistStatus.SAVING == readStatus || PlaylistStatus.EXPANDING == readStatus;
  }


  public Radio235738_PlaylistManager() {
    super("Radio235738_PlaylistManager");
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while onHandleIntent is still busy. The worker checks the flag and the loader state after the
   * load, and the expander is told to stop. super.onStartCommand still queues the cancel intent,
   * and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }

    }

    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public void onDestroy() {

    // While saving, the loader holds the playlist being written, so it is not marked cancelled. In
    // any other status, a pending or running load is.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first, so readStatus reports the load while it runs.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra this is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent supplies
        // 0, which disables the age check.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        // A null or empty name fails before any loader is created. The error broadcast carries
        // ERROR_LOADING, and no filename extra when the name is null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAge);

        // Cancellation is checked after the load and overrides any status loadPlaylist set, FRESH
        // included.
        if (cancelled ||
        (playlistStore != null && playlistStore.isCancelled()) ||
        (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The not-loaded broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
        // or ERROR_LOADING, so receivers can tell why nothing loaded.
        if (playlist == null) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        return;
      }

      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the playlist of the last successful load or expand. With none,
        // control falls to ERROR_EXPANDING with neither filename nor id in the broadcast.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          Playlist playlist = null;
          String filename = null;
          boolean saveAfterExpanding = false;
          final String basePlaylistId = basePlaylist.id;

          final int filesAssetId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesAssetId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsAssetId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesAssetId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename leaves saveAfterExpanding false. savePlaylist separately rejects a
          // null or empty name and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else {
            final Resources resources = getResources();
            if (resources != null) {
              // The expander gets the base playlist's id and name, and then its description,
              // category, author and image URL. The four arrays are passed in the order files,
              // titles, descriptions, track types.
              playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
              if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesAssetId);
                final String[] titles = resources.getStringArray(titlesAssetId);
                final String[] descriptions = resources.getStringArray(descriptionsAssetId);
                final String[] playlistTypes = resources.getStringArray(trackTypesAssetId);
                playlistExpander.description = basePlaylist.description;
                playlistExpander.category = basePlaylist.category;
                playlistExpander.author = basePlaylist.author;
                playlistExpander.imageUrl = basePlaylist.imageUrl;
                playlist = playlistExpander.expand(files, titles, descriptions, playlistTypes).build();
              }
            }
          }

          // The expander may be cancelled from onStartCommand or onDestroy while expand runs. That
          // outcome takes precedence over a built playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist. currentPlaylist is replaced only after this call.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          return;
        }

        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      }

      if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      // The wrapping loader is kept in playlistStore, so onDestroy sees it and, with status
      // SAVING, leaves it alone.
      playlistStore = new Playlist.PlaylistLoader(playlist);

      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        // SAVED and its broadcast follow only a save that returned without an IOException. The
        // return skips the error path below.
        setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;

      } catch (final IOException e) {
        e.printStackTrace();
        // fallthrough
      }
    }

    // Reached for a null playlist, a null or empty filename, or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the status is in preferences before the caller broadcasts it.
   * The field keeps the same value for broadcastError and the not-loaded broadcast to read.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;

    final SharedPreferences playlistSettings = getSharedPreferences("com.mivorio.dev665280.app722722.Radio235738.PlaylistManager", Context.MODE_PRIVATE);
    if (playlistSettings != null) {
      final SharedPreferences.Editor editor = playlistSettings.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }


  /**
   * Sends the current status in EXTRA_STATUS, so callers must set the status first. The filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
