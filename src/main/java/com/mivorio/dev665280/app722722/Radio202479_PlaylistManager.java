/*
 * Loads, expands and saves a playlist in the background, handling one queued intent at a time and
 * reporting each outcome as a local broadcast. onHandleIntent dispatches on the action: load reads
 * a file through Playlist.PlaylistLoader and rejects it when older than a max age, expand builds a
 * fuller playlist from four string-array resources through Playlist.PlaylistExpander, and save
 * writes the current playlist. Progress is kept both in a volatile field and in a private
 * SharedPreferences entry "STATUS", which the static query methods read from other components. The
 * loaded or expanded playlist lives in a static field shared with callers, and a cancel intent
 * handled in onStartCommand stops work that is already running.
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

public class Radio202479_PlaylistManager extends IntentService {
   /**
    * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which lacks the
    * Radio202479 segment, so senders must use these constants rather than build keys by hand.
    */
   private static final String ACTION_PREFIX =
         "com.mivorio.dev665280.app722722.Radio202479.PlaylistManager.";
   
   private static final String EXTRA_PREFIX =
         "com.mivorio.dev665280.app722722.PlaylistManager.";
   
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   
   public Radio202479_PlaylistManager() {
      super(Radio202479_PlaylistManager.class.getSimpleName());
   }
   
   /**
    * The max age is set to 0L, which loadPlaylist treats as no limit, so the file is accepted
    * whatever its save time; leaving the extra out would give the one-day default instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio202479_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }
   
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
   
   /**
    * Volatile because onStartCommand and onDestroy read these on the main thread while
    * onHandleIntent writes them on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the loader of the current load or save so a cancel can reach it; each load or save
    * replaces it.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;
   
   /**
    * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; a
    * successful load or expand replaces it, and the expand and save actions read it.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Returns null on a cancelled or failed read, a stale file, a missing file or an I/O
    * error. A failed read sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null) {
         try {
            // The time is taken before reading, so the age also counts the time the read itself
            // takes.
            long now = System.currentTimeMillis();

            // The file and its save time are read first, so a stale file is rejected before its
            // tracks are built.
            loader.load(this, fileName);
            if(loader.isCancelled() || loader.isFailed()) {
               // A cancelled read returns without changing the status, leaving LOADING for
               // onHandleIntent to turn into CANCELLED_LOADING.
               if(loader.isFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return null;
            }
            long age = now - loader.timestamp;
            // A maxAge of zero or less turns the check off, and a negative age, meaning the save
            // time is later than now, counts as stale. For example, with maxAge 86400000 a file
            // saved 90000000 ms ago gives age 90000000, which is above the limit, so the result is
            // STALE.
            if(maxAge > 0 && (age < 0 || age > maxAge)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Let the audio service know about the new playlist
            AudioService.onPlaylistLoaded(playlist);
         } catch(FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Reads the stored status rather than the field, so any component holding a context can query
    * it, including when the service is not running; it returns UNKNOWN when no status was ever
    * stored.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev665280.app722722.Radio202479.PlaylistManager",
            Context.MODE_PRIVATE);
      if((prefs != null) && prefs.contains("STATUS")) {
         // valueOf needs an exact constant name, and setStatus stores status.name() to match it.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * This and the next two checks derive from getStatus, so they reflect the last status written,
    * even one left by an earlier instance.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * commit() writes synchronously, so the stored status is in place before any broadcast that
    * follows, and a receiver calling getStatus sees it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev665280.app722722.Radio202479.PlaylistManager",
            Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
      // broadcast, and no save is tried.
      if(playlist == null ||
            filename == null ||
            "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Wrapping the playlist in a loader makes it the one onStartCommand would mark cancelled,
         // while onDestroy leaves it alone as long as the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if(loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Every error broadcast carries the current status name so receivers can tell the kinds of
    * failure apart; the filename and playlist id are added only when known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // onCreate runs before any intent is handled, so every broadcast finds the manager set.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A load still pending or running is marked cancelled, but a save is left to finish.
      if((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if((expander != null) &&
            (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      Resources resources;
      if(intent != null) {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            // Load playlist action
            // Retrieve task args
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            
            // Load the playlist
            if((filename == null) || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAge);
               
               // A cancel wins over a result: a playlist that was read is dropped and
               // CANCELLED_LOADING is broadcast.
               if(cancelled ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if(playlist != null) {
                  // Notify any listeners
                  if(playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is stored before the broadcast goes out, so receivers calling
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  // Notify any listeners of failure
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         } else if(ACTION_EXPAND.equals(action)) {
            // Expand playlist action
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist left by an earlier load or expand; with none, the
            // else branch reports ERROR_EXPANDING with neither filename nor id.
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
               String playlistId = playlist.id;
               // A missing extra gives id 0, which getStringArray cannot resolve to an array.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename disables saving. A null filename with the flag set still
               // reaches savePlaylist, which ends in ERROR_SAVING after the expanded broadcast.
               final boolean saveAfterExpanding = ("".equals(filename) ?
                     false :
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               Playlist expanded = null;
               // A cancel that arrived before this intent stops the work here, before any
               // resources are read.
               if(cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               } else if((resources = getResources()) != null) {
                  // The new expander replaces the field so that onStartCommand can cancel this
                  // run. The original's metadata is copied onto the expander so the expanded
                  // playlist keeps it.
                  expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  
                  if(expander != null) {
                     final String[] files = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descResId);
                     final String[] trackTypes = resources.getStringArray(trackTypesResId);
                     expander.description = playlist.description;
                     expander.author = playlist.author;
                     expander.imageUrl = playlist.imageUrl;
                     expander.copyright = playlist.copyright;
                     expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
               // This is checked after building because onStartCommand can cancel the expander
               // while expand runs.
               if((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if(expanded != null) {
                  // The status then moves EXPANDED, then SAVING and SAVED or ERROR_SAVING if
                  // saving follows, and AudioService learns of the result before any broadcast.
                  setStatus(PlaylistStatus.EXPANDED);

                  // Let the audio service know the playlist expanded
                  AudioService.onPlaylistExpanded(expanded);
                  
                  // Notify any listeners
                  if(expanded != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the loaded one, so later save intents write
                     // the expanded version.
                     currentPlaylist = expanded;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                     
                  if(saveAfterExpanding) {
                     savePlaylist(expanded, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if(ACTION_SAVE.equals(action)) {
            // Save playlist action
            setStatus(PlaylistStatus.SAVING);
            
            // savePlaylist sets SAVING again and rejects a null current playlist or filename with
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,
                  intent.getStringExtra(EXTRA_FILENAME));
         } else if(ACTION_CANCEL.equals(action)) {
            // Cancel action, it should be sufficient to set the cancelled
            // flag in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each intent arrives, before it is queued, so a cancel
      // reaches running work at once instead of waiting its turn. The flag is never cleared, so
      // any later load or expand handled by this instance also ends as cancelled.
      if(intent != null) {
         if(ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel loader/expander and stop the service
            cancelled = true;
            if(loader != null) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
