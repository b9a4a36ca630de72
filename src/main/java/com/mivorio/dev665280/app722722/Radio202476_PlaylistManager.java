/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND runs the shared
 * playlist through a PlaylistExpander with four string-array resources, and SAVE writes the shared
 * playlist to a file. Intents are handled one at a time on the worker thread, while CANCEL is
 * caught in onStartCommand on the main thread so it can stop work already in progress. Each stage
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static checks can
 * answer without a service instance. Results reach other components through local broadcasts and
 * the static sharedPlaylist slot.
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

public class Radio202476_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance; a loaded or expanded playlist is stored here
     * before its broadcast, and EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set in onCreate; every broadcast goes through it, so it must exist before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL in onStartCommand and never cleared, so once set, any later LOAD or EXPAND
     * handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This and the two fields below are volatile because the worker thread assigns them while
     * onStartCommand and onDestroy on the main thread read them to cancel work.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader of the most recent load or save; onDestroy uses the status to tell which
     * kind it is.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * In-memory copy of the status; broadcasts report this value, while the persisted copy serves
     * the static readers.
     */
    private volatile PlaylistStatus status;
    
    public Radio202476_PlaylistManager() {
        super("Radio202476_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD intent for the given file with a maximum age of 0, which turns off the
     * staleness check in loadPlaylist because that check runs only for positive ages.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.LOAD", null, context, Radio202476_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on failure, on a stale file, or when the loader reports cancelled or failed. Only
     * a cancel leaves the status untouched.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist read = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before loading, so the file's age is measured from when the
                // load began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, s);
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    if (this.playlistStore.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A positive maximum age rejects files older than that (or dated in the future).
                final long n2 = currentTimeMillis - this.playlistStore.timestamp;
                // For example, with n = 86400000 a file stamped one hour earlier gives n2 =
                // 3600000 and passes, while one stamped 25 hours earlier gives n2 = 90000000 and
                // is STALE.
                if (n > 0L && (n2 < 0L || n2 > n)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist succeeds. If the load throws, the status
                // becomes NOT_FOUND or ERROR_LOADING.
                read = this.playlistStore.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before the caller checks for cancellation, so it
                // hears of a load even when the caller then discards it.
                AudioService.onPlaylistLoaded(read);
                return read;
            }
            catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here and return null after recording their status.
            this.setStatus(failure);
        }
        return read;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored; the stored
     * text must be a PlaylistStatus name for valueOf to accept it. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Radio202476_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
    
    /**
     * Updates the field and writes the name with commit, which blocks until stored, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getSharedPlaylist() {
        return Radio202476_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * This and the two checks below read the persisted status, not the field, so they work from
     * any ContextWrapper without a handle to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Shared prefix of the action, broadcast and preferences names used here; extra keys use a
     * shorter form without the Radio202476 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before handling any intent, so the manager is ready for the
        // first broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled, except while SAVING, because
        // savePlaylist reuses playlistStore and a loader that is writing a file keeps its state.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander that is still pending or running is cancelled as well.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before any check, so isLoadingOrExpanding reports true for the
            // whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age is 86400000 ms, which is 24 hours; intents from
            // createLoadIntent carry 0 instead.
            final long maxAge = intent.getLongExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty filename skips loading and ends as ERROR_LOADING.
            if (stringExtra != null && !"".equals(stringExtra)) {
                final Playlist playlist = this.loadPlaylist(stringExtra, maxAge);
                // The result is dropped if CANCEL arrived, the loader was cancelled, or an expander
                // was cancelled. That case reports CANCELLED_LOADING.
                if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The slot is filled before sending, so a receiver that calls
                            // getSharedPlaylist finds this playlist.
                            Radio202476_PlaylistManager.sharedPlaylist = playlist;
                            intent2.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // The status here is whatever loadPlaylist set (STALE, NOT_FOUND,
                    // ERROR_LOADING).
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                    return;
                }
                // Cancellation wins even when the load itself produced a playlist, which is then
                // dropped without a PLAYLIST_LOADED broadcast.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(stringExtra, null);
            return;
        }
        if ("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs a playlist already in sharedPlaylist; without one it ends at
            // ERROR_EXPANDING with neither filename nor id.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist sharedPlaylist = Radio202476_PlaylistManager.sharedPlaylist;
            if (sharedPlaylist != null) {
                final String id = sharedPlaylist.id;
                boolean saveAfterExpanding = false;
                // Each of the four resource ids defaults to 0 when absent; every one must name a
                // string-array resource for getStringArray to succeed.
                final int intExtra = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME");
                // Saving is requested only with the flag set and a filename other than ""; a null
                // filename passes this test but savePlaylist then reports ERROR_SAVING.
                if (!"".equals(stringExtra2) && intent.getBooleanExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist2;
                // A CANCEL that arrived before this intent ran stops here, before any expansion
                // work.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, sharedPlaylist.id);
                    return;
                }
                else if (sharedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in the field so a CANCEL or onDestroy on the main thread can cancel
                        // it during expansion.
                        this.expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
                        if (this.expander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistExpander expander = this.expander;
                            // The expander starts from the current playlist's files, descriptions,
                            // titles and track types; expand then takes the resource arrays in the
                            // order files, titles, descriptions, track types, and build yields the
                            // new playlist.
                            expander.files = sharedPlaylist.files;
                            expander.descriptions = sharedPlaylist.descriptions;
                            expander.titles = sharedPlaylist.titles;
                            expander.trackTypes = sharedPlaylist.trackTypes;
                            playlist2 = expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                        else {
                            playlist2 = null;
                        }
                    }
                    else {
                        playlist2 = null;
                    }
                }
                else {
                    playlist2 = null;
                }
                // Checked after expand returns, so a cancel during expansion discards its result
                // and reports CANCELLED_EXPANDING with the old playlist's id.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, id);
                    return;
                }
                if (playlist2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. The shared slot
                    // is replaced by the expanded one just before the broadcast.
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Radio202476_PlaylistManager.sharedPlaylist = playlist2;
                        intent4.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    // With saving requested the status moves on from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist2, stringExtra2);
                        return;
                    }
                }
                else {
                    // A null result from any branch above, such as missing resources, ends here.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, id);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
            return;
        }
        if ("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever sharedPlaylist holds; a null playlist or a null or empty
            // filename ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Radio202476_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancelling is handled in onStartCommand.
        "com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.CANCEL".equals(action);
    }
    
    /**
     * onStartCommand runs on the main thread before the intent joins the worker queue, so CANCEL
     * takes effect while an earlier intent is still being handled rather than after it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // CANCEL sets the flag, cancels the active loader and expander at once, then stops the
        // service.
        if (intent != null && "com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
    
    /**
     * Saves through a new PlaylistLoader wrapping the playlist, which replaces playlistStore, so
     * onDestroy sees a save loader while the status is SAVING.
     */
    private void savePlaylist(final Playlist collection, final String s) {
        if (collection != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(collection);
            if (this.playlistStore == null) {
                return;
            }
            try {
                // An IOException from the write is printed and falls through to ERROR_SAVING
                // below.
                this.playlistStore.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    /**
     * Reports the current status field, so each caller sets its error status first; the filename
     * and playlist id are added only when not null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665280.app722722.Radio202476.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
