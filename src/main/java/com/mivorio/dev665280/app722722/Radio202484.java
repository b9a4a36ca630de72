/*
 * Drives a playlist screen of radio and audio items: it builds or loads the playlist, shows it in
 * a RecyclerView through PlaylistAdapter, and sends play, pause, stop and mode commands to a bound
 * AudioService. Loading and expansion run in Radio202484_PlaylistManager, whose results come back
 * as local broadcasts that replace the shared playlist field and push it to the service. onStart
 * binds AudioService and AudioCacheService and registers four receivers; onStop saves, unbinds and
 * unregisters them. Track info goes through dialog 3, which starts a lookup task, then dialog 2,
 * which shows the fields that lookup filled.
 */
package com.mivorio.dev665280.app722722;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the adapter's track click and context
 * menu listener. Each of these paths reads the shared playlist and audioService fields, and both
 * can be null until loading finishes and the service connects, so handlers check them before use.
 */
public class Radio202484 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // MivorioLib global settings
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable hands
     * it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Toolbar info
    private int toolbarColor;
    /**
     * Recomputed by applyToolbarTheme from textColor and the toolbar theme's tint, so the start
     * value only stands until the call at the end of onCreate.
     */
    private int toolbarTextColor = -536870913;
    /**
     * -1 marks it unset; onCreate replaces it with AppInfo.getAppNameResId, and both share paths
     * pass it to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    // General app info
    private String statusText;
    // Audio Service
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and nulls it, so repeated starts never
     * register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes bindService's return value in onStart and is also set by cacheConnection; onStop and a
     * disconnect clear it. It guards unbindService so that call follows a bind that succeeded.
     */
    private boolean audioCacheBound;
    /**
     * Null until cacheConnection connects. Most cache actions below test it and otherwise start
     * AudioCacheService with an explicit intent that carries the uri.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    // Activity state
    private CacheSyncTask loadTask;
    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the scroll view in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 whenever a
     * new lookup opens the dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; onPrepareDialog hides the heading,
     * divider and text of any one that is null or empty, except the title, which falls back to a
     * placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a parcelable, and a non-null value
     * after recreation counts as restoring track info in onCreate, which forces a fresh playlist
     * load.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it; it is set to null as soon as a result is delivered.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose lookup reported an error; isNewHtml compares against it so that
     * uri is not looked up again. Volatile so a value written by the error callback is visible to
     * the thread that reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the manager service instead of being
     * built in place. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework requests a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean configChanging;
    // Activity views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // only set when menu item exists
    /**
     * Remembers that the refresh spinner should run when expansion began before the options menu
     * existed; onCreateOptionsMenu replays it once refreshMenuItem is found. Saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from Playlist.isExpandable when a
     * manager run is in progress at creation, and to true when onCreate starts a load.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be open. It is saved across recreation and cleared by the
     * dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    // Static info
    private Playlist playlist;
    private CacheRequest cacheTask;
    // Player controls
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily with findViewById and cached. trackTitleView and seekBar
     * are set back to null in onStop, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Sound type code waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for
     * none; pendingPermissionType beside it holds the playlist row. Both are reset to -1 whenever
     * the permission flow ends, granted or not.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    // Audio activity info
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and its text is replaced for each later message,
     * instead of building a new Toast per call.
     */
    private Toast toast = null;
    // Player controls info
    private int textColor = -536870913;
    // Activity info
    private boolean serviceBound = false;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarted marks that bindService
     * was already called, so onStart and playTrack do not bind again before the connection
     * arrives. onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;
    /**
     * The three sound flags start false and gate both the context menu entries and the matching
     * handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share entry of the row context menu; showShareAction decides whether the
     * toolbar share item stays in the options menu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped by progressBlinker on every run to alternate the time view between visible and
     * invisible.
     */
    private boolean progressVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; task
     * callbacks use it to open and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 when absent. It is reset to -1 after
     * the first attempt to play it, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text from one item. Non-empty album, artist and year are joined in that
     * order with ", " inside parentheses. Example: title "Song", no album, artist "Band",
     * year "1999" give "Song (Band, 1999)"; a shareable uri follows after a space. Without a
     * title only the uri is used. A non-empty result goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String formatted = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // Holds the item's year, the third and last part of the parenthesised list.
                String shoutcast = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                formatted = title;
                if (hasAlbum || hasArtist || hasShoutcast) { // need track info
                    formatted = title + " (";

                    if (hasAlbum) {
                        formatted += album;
                        if (hasArtist) {
                            formatted += ", ";
                            formatted += artist;
                        }
                        if (hasShoutcast) {
                            formatted += ", ";
                            formatted += shoutcast;
                        }
                    } else if (hasArtist) {
                        formatted += artist;
                        if (hasShoutcast) {
                            formatted += ", ";
                            formatted += shoutcast;
                        }
                    } else if (hasShoutcast) {
                        formatted += shoutcast;
                    }

                    formatted += ")";
                }
                // Only items whose isRemote is true get their uri appended, after a space; a local
                // item's share text stays title and details alone.
                if (audioItem.isRemote()) {
                    if (formatted.length() > 0) {
                        formatted += " ";
                    }
                    formatted += audioItem.uri;
                }
            } else {
                // No title, so fall back to the file name
                String fileName = audioItem.uri;
                // Without a title the uri alone is used, with no parentheses and no remote check;
                // an empty uri leaves the result empty.
                if (fileName != null && fileName.length() > 0) {
                    formatted = audioItem.uri;
                }
            }
        }

        // Returns "" instead of a bare format string so callers can test the length and substitute
        // the app-name text.
        return formatted.length() == 0 ? "" : getString(R.string.listening_to, formatted);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can read it.
     * With WRITE_EXTERNAL_STORAGE already granted the sound is set at once; otherwise the
     * permission is requested, behind a rationale dialog when the platform advises one. The type
     * doubles as the permission request code.
     */
    private void ensureStoragePermissionThenSet(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted. See if we have to show a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is the request code, matching cases 1 to 3
                                    // in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio202484.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining ends the flow, so the pending pair is cleared and
                                    // no later result can act on it.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type codes 1 to 3 map to the RingtoneManager constants; any other code sets nothing
            // but still clears the pending pair.
            switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 when track info must be restored and one day
     * otherwise; the outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.LOAD", null, this, Radio202484_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202484_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the main thread discards the progress dialog, fills
     * the fields and opens dialog 2 scrolled to the top. Callers include task callbacks, so the
     * dialog work is posted rather than run inline.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // All the data should be here, so no progress dialog necessary. Open the dialog from the main thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of just hiding it,
                    // so the activity does not restore it on recreation.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the fields shown by dialog 2. A null stream or the shared StreamInfo.empty()
     * instance, compared by identity, means a plain file: title only, no listener block.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) { // no stream, just file
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // The item title and the song title are separated by a blank line: title "Radio X"
            // with song "Tune" gives "Radio X", two separators, then "Tune".
            String newline = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline, current and unique listeners, peak, max and bitrate.
            // status 0 counts as offline, any other value as online.
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        // No tags are read for streams here, so artist, album and year are cleared and their rows
        // hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which can be a different
     * object, then stores its name under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns only when the
                // value is stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, stored under REPEAT_MODE; the service is
     * told through setRepeatMode instead of a field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
    private void updateServicePlaylist(Playlist newList) {
        // Without a service or a list nothing is handed over.
        if (audioService != null && newList != null) {
            Playlist preservedList = audioService.getPlaylist();
            if (preservedList != null) {
                Playlist.prepare();
                // When the service's list is not the activity's current one, it is replaced only
                // by a list that isSamePlaylist says is the same; for any other list the method
                // returns and the service keeps what it plays.
                if (!preservedList.matches((Object)playlist)) {
                    if (!preservedList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Carries the service's position over: its index is kept if it still points at
                    // the playing item, otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: service at index 4 playing a
                    // track the new list holds at 2 gives 2.
                    int track = preservedList.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(preservedList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newList.indexOf(audioItem);
                            if (track == -1) {
                                track = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // check for a failure condition before setting currentTrack
                    if (newList.isValidIndex(track)) {
                        newList.setCurrentIndex(track);
                    }
                }
                // Reached whether or not matches held, so the new list takes the service's
                // playback state whenever the service had a list.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // 3 is the same player type this activity sends in every PLAYER_TYPE extra.
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that reconciles the cache service's per-uri records with the playlist and
     * the player, and returns whether it changed any record. It reads the outer fields through
     * activity, which has to be set before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio202484 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // shouldRemove, from isCacheEnabled, must be true for a downloaded flag to
                // survive; clearQueued, from isAutoDownloadEnabled, lets QUEUED records be sent
                // back to downloadWithDefaults.
                boolean shouldRemove = CacheSettings.isCacheEnabled();
                boolean clearQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // pass early and returns what changed so far.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded keeps the flag only when caching is
                                // on and its file exists; otherwise the flag is cleared. A record
                                // in DOWNLOADED state without the flag regains it if the file
                                // exists, else drops to NONE.
                                if (item.downloaded) {
                                    if (!(shouldRemove && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldRemove && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Example: auto-download on, state QUEUED and a downloadable
                                // non-live item, so the download is requested again. A PLAYING or
                                // STREAMING record on a row that is not the current track of a
                                // playing list becomes STOPPED.
                                if (clearQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !thisIsCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's record then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            // This runs whether or not the uri has a download record.
                            if (playingThisPlaylist && thisIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else { // no audioService to check which playlist is playing
                    // With no service only the downloaded flag and DOWNLOADED state are
                    // reconciled, by the same rules; the continue statements skip rows that need
                    // no change so they do not set dataChanged.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (shouldRemove && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (shouldRemove && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) { // we only care if data changed and the list is valid
            Boolean dataChanged = (Boolean)result;
            // The whole list is redrawn only when a change was recorded and the pass was not
            // cancelled.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays this screen's
     * list; every other case shows play. Example: the service playing another screen's list leaves
     * play visible.
     */
    private void updateControls(boolean playing) {
        boolean value = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (value) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (value) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the uri that last failed, so dialog 3 shows the item's stored data
     * instead of retrying that stream.
     */
    private boolean isNewHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * Stores the request, shows why write access is needed, and on OK opens the system
     * write-settings screen with request code 50; onActivityResult resumes from the stored pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                },
                 new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored and shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * color -1 means take the text colour from the toolbar theme when the attribute resolves;
     * otherwise textColor keeps its last value. toolbarTextColor then becomes the theme's tint of
     * that colour, while the icons and texts below use textColor itself.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = color;
        }
        toolbarTextColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and paints its pixels in the given colour.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone-capable device for ringtones; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // constants, so only those reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index current in the activity's list, then gives that list to the service and
     * starts its play action with the index. Nothing is sent when the adapter has no item there or
     * no service is connected, though the list index is still updated.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
            startService(intent);
            // Clear the cached view reference, the state has changed so a stale reference is not wanted.
            trackTitleView = null;
            // Before the first connection the same intent is used to bind, and onServiceConnected
            // refreshes the UI; once bound the refresh runs now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, because statusText is saved
     * across recreation and compared against no_track by the Stopped handling.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            id = R.string.ringtone;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            id = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            id = R.string.alarm_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Returns "radio_event": the fixed type lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Builds a playlist descriptor with the resource path, the current shuffle mode, repeat OFF
     * and this class name as id, stores it as the manager's current list, then asks the manager to
     * expand the four resource arrays and save the result. Completion arrives as PLAYLIST_EXPANDED
     * or ERROR, which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio202484_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio202484/radio_playlist_722722_665280_202484";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Using the class name as id gives every list built by this screen the same id.
        expander.id = getClass().getName();
        Radio202484_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202484_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202484_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202484_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202484_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202484_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner now, or defers it until the options menu exists.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only hands it the current list,
     * restores the saved scroll row, and then makes at most one autoplay attempt once both the
     * list and the service exist. Returns at once without a RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Set up playlist view adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202484));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own private file, the one savePlaybackState writes; 0
        // is used when no row was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // A row from the intent wins over autoPlayOnStart. Playback starts only if the service
            // is stopped, or paused on a different playlist, so a list already playing or paused
            // here is not restarted. autoPlayTrack is cleared even when nothing starts.
            if (autoPlayTrack >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean alreadyPlaying = audioService.isStopped();
                boolean playThisPlaylist = audioService.isPaused() && !sameService;
                if (alreadyPlaying || playThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                return;
            } else {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean alreadyPlaying = audioService.isStopped();
                boolean playThisPlaylist = audioService.isPaused() && !sameService;
                if (alreadyPlaying || playThisPlaylist) {
                    playTrack(0);
                }
            }
            // Consumes the start request whether or not playback began.
            autoPlayOnStart = false;
        }
    }

    /**
     * Mode settings live in this named file, apart from the activity preferences that hold the
     * scroll row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: the activity's list, then the service's mode, then SEQUENTIAL. Example: no list
     * yet and a bound service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Runs only once the layout manager exists. A -1 from findFirstCompletelyVisibleItemPosition,
     * when no row is fully visible, is stored as 0 so the restore scrolls to the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a list exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check the receivers and controls rely on: true only with a service, a list, and
     * isSamePlaylist between them.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { // probably a wifi only device
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item the request is
     * recorded in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any deferred request, so a later menu build does not
     * restart the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only when the service plays this screen's list. The title is
     * set only while trackTitleView is null, which is after playTrack or onStop cleared it. While
     * playing, progressRunnable is posted one second out and then reposts itself.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // getPosition gives -1 when there is no position, shown as 0:00.
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself is published through
     * setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.action.SAVE", null, this, Radio202484_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202484_playlist.json");
        Radio202484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // TrackClickListener interface
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, the same check
            // setRingtoneFromItem repeats before sending.
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share menu item
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // End playlist view stuff

    // AudioActivity overrides

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202484_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // End AudioActivity overrides

    // Service connections
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect: take the service from the binder's serviceRef, refresh the UI, blink the
            // time if paused on this list, then reconcile lists by adopting the service's list
            // when it is the same non-empty playlist or handing ours over when it has none. The
            // pending autoplay attempt comes last.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Steps below test audioService for null before using it.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                if (savedPlaylist != null && savedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(savedPlaylist)) {
                        // The service's own object replaces ours, so both share one list and the
                        // adapter shows the service's current index and state.
                        playlist = savedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist); // null or empty so set a new one
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay here uses the same service-state check as refreshPlaylistView. Both
                // paths consume the same flags, so only the first to run with a playlist can
                // start playback.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Every connect selects audio_cache.dat with switchFile and then calls loadAndMerge
            // with this screen's Radio202484_cache.dat, in that order.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio202484_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // cacheTask is dropped along with the connection.
            cacheTask = null;
        }
    };

    // Blinker
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view: shown when progressVisible is true, hidden otherwise,
            // and then the flag inverts, so successive runs blink it. The Paused state starts the
            // blinker; onStop and the other states stop it and leave the view visible.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    // Player UI update runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Shows the service position on the seek bar and time text and reposts itself every
            // 1000 ms while the service plays; once it stops playing the chain ends. Without a
            // seek bar only the time text changes, and the repost goes through currentTimeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Application

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into contentAdLayout, the same container onCreate fills.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used. The grant is re-checked instead of
        // trusting resultCode: with it the storage step continues for the stored type and row,
        // without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureStoragePermissionThenSet, and
        // pendingPermissionType supplies the row. A denied or empty result sets nothing. The pair
        // is cleared afterwards, for codes handed to super as well.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: inflate the controls stub, wire the buttons, set up the list, restore saved
        // state, read the launch extras, then obtain the playlist from resources, from the
        // manager, or by waiting on a manager already at work.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio202484_activity_title);
        // Controls come from radio_controls inflated into the music_controls stub; if inflation
        // yields no view the stub is hidden.
        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            controlsView.setInflatedId(-1);
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        // Find the controls and set click handlers.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        // Restore instance state
        boolean restoringTrackInfo = false;
        // Restoring: showingTrackInfo or a pending item means a track info dialog comes back,
        // which below forces a playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key is spelled LastBad7Html here and in onSaveInstanceState; the two must stay
            // identical.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Replays the saved status into the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to play; fromNotification suppresses autoplay on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification; // if first launch and not coming from a notification, autoplay on start

        // When the manager is idle the list is decided here: a non-expandable list is built from
        // the four resource arrays and shown at once; an expandable one is loaded from the saved
        // file with max age 24 * 60 * 60000 = 86,400,000 ms, one day, or 0 while restoring track
        // info.
        if (!Radio202484_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio202484_track_types, R.array.Radio202484_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio202484/radio_playlist_722722_665280_202484";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio202484_track_files, R.array.Radio202484_track_titles, R.array.Radio202484_track_descriptions,
                        R.array.Radio202484_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loaded.shuffleMode = shuffleMode;
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            } else {
                needRefresh = true;
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(24 * 60 * 60000L);
                }
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy a fresh start only sets the flags, both to the same
                // value through the chained assignment; the list arrives through the playlist
                // receiver.
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Radio202484_track_types, R.array.Radio202484_track_files);
            }
            // Shows the spinner for an expansion already under way.
            if (Radio202484_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Set the activity to use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme colour until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the info layout, kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops the
        // lookup. Other ids go to super.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing either way clears showingTrackInfo, so recreation does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With a running task, cancel interrupts it, clears the lookup state and
                    // discards the dialog; with none, the cancel changes nothing here.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll row and playback state are saved on every pause, whatever route leaves the
        // screen.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change, after this pause.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background with an expandable list, the manager's stored status decides:
        // EXPANDED starts a new expansion and SAVED a load of up to one day old; any other status
        // waits for the running work to report.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio202484_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);
            } // else wait for an expansion to finish or an error to occur
        } // else static playlist
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancel any running tasks
        if (currentTask != null) {
            // Cancelled with interruption so a pending result does not reopen a dialog on this
            // destroyed activity; audioService is dropped here because onStop only unbinds.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save track info task
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The info strings are saved unconditionally, so a restored dialog 2 has its text even
        // though no lookup runs again.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds the player with a START action and player type 3 unless bound or binding, binds
        // the cache service, registers the four local receivers that are not yet registered, then
        // refreshes the playback UI.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // Hook up service to activity
                Intent playlistIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
                playlistIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                bindService(playlistIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!audioCacheBound) {
            // bindService's return becomes audioCacheBound, so a failed bind is attempted again on
            // the next onStart.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        // Uses audioService as left from the last connection; on a first start it is still null
        // and the refresh happens in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Stops the blink and leaves the time visible, saves an expandable list unless the manager
        // is already saving or expanding, cancels loadTask, unbinds both services, unregisters the
        // four receivers, drops cached views and stops the spinner.
        super.onStop();
        if (currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (playlistExpandable && !Radio202484_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // serviceStarted alone also unbinds, because bindService was already called even if the
        // connection never arrived.
        if (serviceBound || serviceStarted) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping trackTitleView lets the next refreshPlaybackUi look it up and set the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background leaves the controls unpainted; the foreground value, -1 included, goes
        // to applyToolbarTheme, where -1 selects the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For 2 it copies the trackInfo* strings
        // into the views; for 3 it starts the lookup whose result removes it and opens dialog 2.
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            // Views are filled only while showingTrackInfo is true.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows a placeholder instead of hiding the row.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description share one pattern:
                    // heading, divider and text are shown together with the text, or all set to
                    // GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post so it runs after the new text
                            // is laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            // Live streams use StreamInfoTask2 unless their uri last failed; assets use
            // AssetInfoTask on an opened file descriptor; other files use StreamInfoTask. Each
            // task is stored in currentTask so the dialog's cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.ResolveListener streamListener = new StreamInfoTask2.ResolveListener() {
                            @Override
                            public void onResolved(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failed url so the next request for it goes straight
                                // to the item's stored data.
                                lastBadHtml = url;
                                // The failure reaches onResolved as StreamInfo.empty().
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        currentTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        // No new data, so show what the item already has
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    // Streams return here and never reach the file lookups below.
                    return;
                }
                pendingItem = item;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        // The tags give title, artist, album and year (none when they could not be
                        // read); a file has no stream status, and the description is the item's.
                        final String trackTitle = trackInfo != null ? trackInfo.title : null;
                        final String trackArtist = trackInfo != null ? trackInfo.artist : null;
                        final String trackAlbum = trackInfo != null ? trackInfo.album : null;
                        final String trackYear = trackInfo != null ? trackInfo.year : null;
                        final String trackShoutcast = "";
                        final String trackDescription = item.description;
                        // Lookup state is cleared on the callback's thread; the fields the dialog
                        // reads are set on the main thread inside the post.
                        currentTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // A title read from the tags wins, else the item's own title
                                // stays. Example: tags without a title on an item titled "Intro"
                                // show "Intro".
                                if (trackTitle != null && trackTitle.length() > 0) {
                                    trackInfoTitle = trackTitle;
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoArtist = trackArtist;
                                trackInfoAlbum = trackAlbum;
                                trackInfoYear = trackYear;
                                trackInfoShoutcast = trackShoutcast;
                                trackInfoDescription = trackDescription;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets open relative to the playlist folder when one is set: folder "a"
                        // and file "b.mp3" open "a/b.mp3"; with no folder "b.mp3" opens directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                currentTask = fileTask;
                fileTask.execute(new String[] { item.uri });
            } else {
                // Posting to the queue because this may be called before onStart().
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when allowed and removed otherwise; refresh stays only
        // when needRefresh, and a deferred spinner starts as soon as its item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Configure share action
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Configure refresh action
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            // A null refreshMenuItem makes updateRefreshMenu defer again instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled return true; the shuffle cases change the mode without setting
        // it, so super still sees those items.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
            handled = true;
            // goto_current_track only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;
        // Refresh saves the scroll row first, then re-expands the list from resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // Share text prefers the service's now playing text, unless empty or the no_track
            // placeholder, plus the uri of a remote playing item; without a service track it is
            // built from the list's current item; with neither it names the app. Example: now
            // playing "Tune" on a remote item gives listening_to("Tune"), a space, then the uri.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                    title = "";
                } else {
                    title = getString(R.string.listening_to, title);
                }
                text = title;
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += playingItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        default:
            // Do nothing
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) { // allow super classes to react, e.g. Home action
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes straight to super before any group is dispatched.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id is the row, as set in
        // onCreateTrackContextMenu.
        int id = item.getGroupId();
        switch (id) {
        case 6: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Streams and files both set pendingItem and open dialog 3; onPrepareDialog
                    // picks the lookup by item type.
                    if (!audioItem.type.isLiveStream()) { // if not stream
                        pendingItem = audioItem;
                        showDialog(3);
                    } else {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
        }
        case 1: {
            // Write-settings access is checked first, then the storage permission, then the sound
            // is set; groups 2 and 3 follow the same chain with their own type code.
            if (canSetRingtone) {
                if (canWriteSettings()) { // need to check every time because the user can change it in Settings
                    ensureStoragePermissionThenSet(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        }
        case 2: {
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    ensureStoragePermissionThenSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        }
        case 3: {
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    ensureStoragePermissionThenSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        }
        case 4: {
            Intent intent = null;

            // A row's share text is built from that row's item, not from what is playing.
            if (canShare) {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null) {
                        String text = buildNowPlayingText(item1);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        // Downloads the row and arms a play intent for when it completes: the PendingIntent
        // targets AudioService's PLAY action with the row, player type, playlist id, manager
        // prefix, optional title and a second PendingIntent that reloads the saved playlist file.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // PendingIntent matching ignores extras, and without an update flag an existing
                    // match is reused with its old extras. A fresh request code per download keeps one
                    // track index from replacing another.
                    int requestCode = IdGenerator.next();
                    Playlist stableList = playlist;
                    String title = audioItem.title;
                    Intent playItemIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                    playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                    playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    if (stableList != null) {
                        playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", stableList.id);
                    }
                    playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio202484_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                    }
                    Intent playlistIntent = Radio202484_PlaylistManager.createLoadIntent(this, "Radio202484_playlist.json");
                    // The reload intent also gets its own fresh request code, for the same
                    // matching reason.
                    playItemIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));
                    // FLAG_IMMUTABLE means holders cannot fill in or change these extras when they
                    // send the intent.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playItemIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playPendingIntent != null) {
                        // With the cache bound the call goes direct; otherwise a DOWNLOAD intent
                        // carries the uri and the play intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true); // queues download and sets autoPlay intent
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Plain download without autoplay, with the same direct-or-intent choice as group 11.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadWithDefaults(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        // Groups 14 and 15 both play the row.
        case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the row is the current track of the list the service
            // plays, so a menu on another row never touches the playing track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Rewinds the current track and its saved progress to 0. For any other row only the
        // progress is reset, which needs the cache service. The list is redrawn only if one of
        // these ran.
        case 18:
            boolean stopped = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0); // reset playing audio item to start of track
                    }
                    stopped = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(index), 0); // always reset non-playing items to start of track
                    stopped = true;
                }
                if (stopped) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file, directly or through a DELETE intent that starts the cache
        // service.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent removeIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        startService(removeIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Each group that breaks returns true here, even when its guards let nothing happen.
        return true;
    }
    // End menu stuff

    // Click handlers
    @Override
    public void onClick(View view) {
        // Play hands our list to the service and plays its current index, or 0 without a list.
        // Prev and next go to the service only when it plays this list; otherwise they just move
        // the list's own current index and redraw, without starting playback.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getPlaylistMode's fallback order.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // list or mode counts as OFF. Example: pressing once from OFF gives ONE_TRACK with
                // the repeating_current_song toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }
    }
    // End click handlers

    // Broadcast receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the activity's list with
     * repeat OFF and the current shuffle mode, is reconciled with the service and redrawn;
     * NOT_LOADED falls back to expansion; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    // Computed against the old list before it is replaced; a service with no list
                    // counts as the same, so it receives the new list below.
                    playingSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Repeat mode is reset to OFF on each load, whatever setRepeatMode stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist startPlaylist = Radio202484_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null) {
                    playlist = startPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (playingSamePlaylist) {
                        // audioService is non-null here because playingSamePlaylist can only be
                        // true when a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports it did not load a list, expansion builds one from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = false;
                if (audioService != null) {
                    playingSamePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio202484_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev665280.app722722.Radio202484.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not declare.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress(); // stop spinning if we were expanding
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores each broadcast while the service plays another list. STATE_CHANGED sets buttons,
     * blink, time and title by state and then redraws the list; POSITION_CHANGED moves the seek
     * bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String saved = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(saved);
                switch (state) {
                // Paused brings back the play button and starts the time blinking.
                case Paused:
                    updateControls(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                // Preparing takes the title from the service, shows pause, and resets a steady
                // time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updateControls(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Stopped resets the seek bar and time, shows play, and blanks any title other
                // than no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00"); // reset the time
                    updateControls(false);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // the list shows the playback state, so redraw it when the state changes
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted into the time text whether or
                // not a seek bar exists.
                boolean handled = false;
                int pos = 0;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    handled = true;
                }
                if (!handled) {
                    pos = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                }
                setTimeText(TimeFormatter.format(pos));
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, real text is blanked
                // when the current status is not no_track, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
