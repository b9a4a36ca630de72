/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist from a file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes a playlist to a file. Each job's result goes out as a LocalBroadcastManager broadcast.
 * Status is kept in a volatile field and also stored in shared preferences, so the static helpers
 * can read it from any context. EXPAND and SAVE work on the static sharedPlaylist, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled on the main thread in onStartCommand
 * and raises flags that the worker checks.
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

public class Radio235749_PlaylistManager
    extends
        IntentService
{
    /**
     * Broadcast actions are built from this prefix, and the prefix without its trailing dot also
     * names the shared-preferences file that holds the status.
     */
    private final static String ACTION_PREFIX =
        "com.mivorio.dev665280.app722722.Radio235749.PlaylistManager.";

    /**
     * Extras use their own prefix, separate from the action prefix above.
     */
    private final static String EXTRA_PREFIX =
        "com.mivorio.dev665280.app722722.PlaylistManager.";

    private final static String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    private final static String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private final static String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    private final static String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private final static String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    private final static String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";

    private final static String EXTRA_FILES_RES =
        EXTRA_PREFIX + "extra.FILES_RES_ID";

    private final static String EXTRA_TITLES_RES =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private final static String EXTRA_DESCRIPTIONS_RES =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private final static String EXTRA_TRACK_TYPES_RES =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private final static String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read on the main thread by onDestroy; volatile makes the
     * latest value visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread assigns these, and onStartCommand and onDestroy read them on the main
     * thread to cancel whatever job is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; the LOAD and EXPAND branches check it before they report a result.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays available to later EXPAND and SAVE jobs and to getCurrentPlaylist.
     */
    private static Playlist sharedPlaylist;

    public Radio235749_PlaylistManager()
    {
        super("Radio235749_PlaylistManager");
    }

    static Intent createLoadIntent( final Context context,
                                    final String filename )
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio235749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
        // maxAgeMillis > 0; a LOAD intent without this extra gets one day.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, or a missing or unreadable file. On
     * cancel the status is left unchanged; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(
        final String filename,
        final long maxAgeMillis )
    {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if ( null == loader ) {
            return p;
        }
        try {
            long t1 = System.currentTimeMillis();
            loader.load(this, filename);
            // Maybe the loader was cancelled...
            if ( loader.isCancelled() ||
                 loader.isFailed() )
            {
                if ( loader.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            // Age is the time taken before loading minus the saved timestamp. For example, with
            // maxAgeMillis 86400000 and a file stamped two days before t1, dt is 172800000, which
            // exceeds the limit, so the result is STALE; a timestamp later than t1 gives a
            // negative dt and is also STALE.
            long dt = t1 - loader.timestamp;
            if ( maxAgeMillis > 0 &&
                 (dt < 0 ||
                  dt > maxAgeMillis) )
            {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only after the status has become FRESH.
            AudioService.onPlaylistLoaded(p);
        }
        catch ( final FileNotFoundException fnfe )
        {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass of it; a missing file reports NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch ( final IOException ioe )
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(
        final Playlist playlist,
        final String filename )
    {
        // A null playlist or a null or empty filename skips to the ERROR_SAVING lines at the end.
        // A successful save returns early, so those lines run only on bad input or an IOException.
        if ( null != playlist &&
             null != filename &&
             !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one that wraps the playlist, so onStartCommand and
            // onDestroy now act on this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( null == loader ) {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bi = new Intent();
                bi.setAction(ACTION_PREFIX +
                    "broadcast.PLAYLIST_SAVED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
                return;
            }
            catch ( final IOException ioe )
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns. Mode
     * 0 is Context.MODE_PRIVATE.
     */
    private void setStatus( PlaylistStatus s )
    {
        status = s;
        SharedPreferences sp = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
            0);
        if ( null == sp ) {
            return;
        }
        SharedPreferences.Editor e = sp.edit();
        if ( null == e ) {
            return;
        }
        e.putString("STATUS", s.name());
        e.commit();
    }

    /**
     * Reads the stored value, not the field, so callers don't need the service instance. Returns
     * UNKNOWN when nothing has been stored yet. Stored strings come only from setStatus as enum
     * names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus( final ContextWrapper context )
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
            0);
        if ( null == sp ||
             !sp.contains("STATUS") )
        {
            return s;
        }
        String v = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        s = PlaylistStatus.valueOf(v);
        return s;
    }

    private void broadcastError(
        final String filename,
        final String playlistId )
    {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if ( null != filename ) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if ( null != playlistId ) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread when the intent arrives, so CANCEL takes effect while an earlier
        // job is still busy in onHandleIntent. The CANCEL intent is still passed to super and
        // queued, and onHandleIntent then ignores it.
        if ( null != intent ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( null != loader ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( null != expander ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( null == intent ) {
            return;
        }
        final String action = intent.getAction();
        if ( ACTION_LOAD.equals(action) ) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age defaults to one day (86400000 ms).
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
                86400000);
            if ( null == filename ||
                 "".equals(filename) )
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading returns, so a cancel reports CANCELLED_LOADING even if a
            // playlist was read.
            if ( cancelled ||
                 ( null != loader &&
                   loader.isCancelled() ) ||
                 ( null != expander &&
                   expander.isCancelled() ) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ( null != p ) {
                if ( null != p ) {
                    final Intent bi = new Intent();
                    bi.setAction(ACTION_PREFIX +
                        "broadcast.PLAYLIST_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // sharedPlaylist is set before the broadcast so receivers that call
                    // getCurrentPlaylist get this playlist.
                    sharedPlaylist = p;
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(bi);
                }
            }
            else {
                final Intent bi = new Intent();
                bi.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bi);
            }
        }
        else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist left by an earlier LOAD or by setCurrentPlaylist.
            Playlist p = sharedPlaylist;
            if ( null == p ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = p.id;
            // Four resource ids in a fixed order: files, titles, descriptions, track types. A
            // missing extra gives 0.
            int[] rids = new int[]{
                intent.getIntExtra(EXTRA_FILES_RES, 0),
                intent.getIntExtra(EXTRA_TITLES_RES, 0),
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0),
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0)
            };
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the filename is not empty and the extra is true. A null
            // filename takes the extra's value, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean save = ("".equals(filename) ?
                                1 == 0 :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expanded = null;
            Resources res = null;
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            }
            else if ( null != p &&
                 null != (res = getResources()) )
            {
                expander = new Playlist.PlaylistExpander(p.id,
                    p.name);
                if ( null != expander ) {
                    String[][] resArrays = new String[][]{
                        null, // filesArray
                        null, // titlesArray
                        null, // descriptionsArray
                        null  // trackTypesArray
                    };
                    for ( int i = 0; i < 4; i++ ) {
                        resArrays[i] = res.getStringArray(rids[i]);
                    }
                    // Copies the source playlist's metadata so the expanded playlist keeps its
                    // author, artwork, description and category.
                    expander.author = p.author;
                    expander.artwork = p.artwork;
                    expander.description = p.description;
                    expander.category = p.category;
                    expanded = expander.expand(resArrays[0],
                                   resArrays[1],
                                   resArrays[2],
                                   resArrays[3])
                                .build();
                }
            }
            // A cancel during expand() overrides any result it built.
            if ( ( null != expander ) &&
                 expander.isCancelled() )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if ( null != expanded ) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if ( null != expanded ) {
                    final Intent bi = new Intent();
                    bi.setAction(ACTION_PREFIX +
                        "broadcast.PLAYLIST_EXPANDED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later SAVE writes the
                    // expanded version.
                    sharedPlaylist = expanded;
                    bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(bi);
                }
                if ( save ) {
                    // Runs after the EXPANDED broadcast on the same worker thread, so a save
                    // failure still follows a successful expand.
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ( ACTION_SAVE.equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is shared; if it is null, savePlaylist reports ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        }
        else if ( ACTION_CANCEL.equals(action) ) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is not marked cancelled, so a save that is in
        // progress is left to finish.
        if ( PlaylistStatus.SAVING != status ) {
            if ( null != loader &&
                 ( loader.isRunning() ||
                   loader.isPending() ) )
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( null != expander ) {
            if ( ( expander.isRunning() ||
                   expander.isPending() ) )
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        // Like the other status helpers, this reads the stored status and so works from any
        // ContextWrapper.
        PlaylistStatus s = getStatus(context);
        return ( PlaylistStatus.LOADING == s ||
                 PlaylistStatus.EXPANDING == s );
    }

    static boolean isExpanding( final ContextWrapper context )
    {
        PlaylistStatus s = getStatus(context);
        return ( PlaylistStatus.EXPANDING == s );
    }

    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        PlaylistStatus s = getStatus(context);
        return ( PlaylistStatus.SAVING == s ||
                 PlaylistStatus.EXPANDING == s );
    }

    static void setCurrentPlaylist( final Playlist playlist ) {
        // Lets callers supply the playlist for EXPAND or SAVE without a LOAD.
        sharedPlaylist = playlist;
    }
}
