/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService and keeps cached
 * files through a bound AudioCacheService. onCreate either builds the playlist from resource
 * arrays or asks Radio235739_PlaylistManager to load or expand it; results return as local
 * broadcasts that swap in the new playlist and reconcile it with the service's copy. onStart binds
 * both services and registers the receivers and onStop undoes this, so the service fields are
 * usable only in between. Service broadcasts keep the title, time, buttons and pause blinking
 * current, and the track context menu adds info, share and sound-setting actions.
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
 * Receives clicks from the control buttons and, through the PlaylistAdapter listener interfaces,
 * taps and long-press menus on track rows; refreshAdapter creates the adapter with this activity
 * passed as both listeners.
 */
public class Radio235739 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * -1 marks the value as not yet set, so onCreate fills it only once per instance; both share
     * actions pass it to AppInfo.getAppName when they build fallback text.
     */
    int accentColor = -1;

    // File saving and settings permissions
    private static final int REQ_RINGTONE = 1;
    /**
     * These codes double as permission request codes and as selectors: startRingtoneAction and
     * onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager ringtone, notification and
     * alarm types.
     */
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a stored sound action when the user returns.
     */
    private static final int REQ_CHANGE_SETTINGS = 50;
    /**
     * Both are -1 when no sound action waits for permission. The second value holds the track
     * index chosen in the context menu, which startRingtoneAction and onRequestPermissionsResult
     * pass to setAsSound as its trackIndex; both are reset after every outcome, including denial
     * and a cancelled dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Name of the shared preferences file behind getPrefs, which keeps the shuffle and repeat
     * modes; the list scroll position and playback state go instead to the activity's own
     * getPreferences file in savePlaybackState.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev665280.app722722.AudioActivity";

    // Playlist and dialog data
    private Playlist playlist;

    // Data needed for track info dialog
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog; they are a separate namespace from the
     * request codes, so DLG_TRACK_INFO sharing the value 2 with REQ_NOTIFICATION causes no clash.
     */
    private static final int DLG_ANALYZING_TRACK = 3;
    /**
     * Item whose info is being looked up: set before showDialog(DLG_ANALYZING_TRACK), read by
     * onPrepareDialog to start the lookup, saved under "GettingTrackInfo" so a rotation mid-lookup
     * starts it again, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * openTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose lookup reported an error; isNewHtml compares against it so
     * the same station is not queried again, and it survives rotation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's contents: captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each newly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections, written by applyTrackInfo and read by onPrepareDialog; a
     * null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog should show content; onPrepareDialog fills the views only when it
     * is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Service connection
    private AudioService audioService;
    /**
     * Each receiver is created and registered with the LocalBroadcastManager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep a second start from
     * registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained first thing in onCreate because onStart and onStop use it for every registration.
     */
    private LocalBroadcastManager broadcastManager;

    // UI stuff
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it and refreshAdapter scrolls it
     * back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setTimeText and setTrackTitle; trackTitleView is set back to null in
     * onStop and playTrack, and syncPlaybackUi sets the title only while it is null, so a null
     * view means the title needs refreshing.
     */
    private TextView timeCurrentView, trackTitleView;
    /**
     * Looked up only when a Stopped state broadcast arrives and nulled in onStop; the progress
     * code checks it for null and then updates the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Background colour from onToolbarSwatchReady, applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Text and icon colours; applyToolbarColor replaces the starting value with the toolbar
     * theme's text colour, or with an explicit colour from the swatch.
     */
    private int currentColor = 0xDFFFFFFF, tintedColor = 0xDFFFFFFF;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind request still in flight is also released.
     */
    private boolean serviceBound=false, serviceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm context menu entries; with a flag false the
     * entry is not added and its group in onContextItemSelected breaks out without acting.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * Gate for the share entry in the track context menu and for acting on it.
     */
    private boolean shareAllowed = true;
    /**
     * When true the share options item is pinned to the toolbar with its icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the next blinkRunnable run will apply; it flips on every run so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so work posted here runs on that
     * thread's looper; lookup callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable says the playlist comes through the playlist manager rather than straight
     * from resources, and is kept across rotation. autoPlayPending asks for track 0 to play once
     * the service is ready; it is set only on a fresh start that did not come from a notification
     * and is cleared after one attempt.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * Whether the options menu keeps its refresh item; derived from the resource arrays for
     * expandable playlists and restored from the saved state on rotation.
     */
    private boolean needRefresh;
    /**
     * Null whenever the menu has no refresh item; both progress helpers check it before touching
     * the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested while the menu item did not exist yet, so
     * onCreateOptionsMenu can start the spinner when the item appears.
     */
    private boolean progressWhenReady;

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the start intent's AUTOPLAY_TRACK_KEY extra, -1 when none; refreshAdapter
     * or onServiceConnected plays it at most once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    // For caching
    private CacheSyncTask cacheTask;
    /**
     * Bound cache service, null until cacheServiceConnection connects. Context menu cache actions
     * call it directly when present and otherwise send intents that start the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from a successful bindService call in onStart until onStop unbinds or the connection
     * drops.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheRequest;

    /**
     * Builds the share text for one item. With a title, the known details follow in parentheses:
     * title "Song", artist "A", year "99" gives "Song (A, 99)". A shareable item then gets a space
     * and its URI appended. Without a title the URI alone is used, and a null item gives "".
     * A non-empty result is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumPhrase = "";
        boolean hasAlbum = false;
        String itemText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The year goes into the variable named track; inside the parentheses the order is
                // artist, album, year, joined by ", ".
                String track = item.year;
                hasAlbum = (album != null) && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasTrack = track != null && track.length() > 0;
                // Example: title "Song" with only album "B" and year "99" gives "Song (B, 99)"; a
                // title with no details stays plain "Song".
                if (hasAlbum || hasArtist || hasTrack) {
                    // Append the known details in parentheses after the title
                    albumPhrase = item.title + " (";
                    if (hasArtist) {
                        albumPhrase += artist;
                        if (hasAlbum) albumPhrase += ", " + album;
                        if (hasTrack) albumPhrase += ", " + track;
                    } else if (hasAlbum) {
                        albumPhrase += album;
                        if (hasTrack) albumPhrase += ", " + track;
                    } else if (hasTrack) {
                        albumPhrase += track;
                    }
                    albumPhrase += ")";
                } else {
                    albumPhrase = item.title;
                }

                // Only items reporting isRemote get their URI appended after a space; other items
                // share the title text alone.
                if (item.isRemote()) {
                    // Append the item's URI
                    if (albumPhrase.length() > 0) albumPhrase += " ";
                    itemText = albumPhrase + item.uri;
                } else {
                    itemText = albumPhrase;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An untitled item falls back to its URI; an item with neither leaves itemText
                // empty.
                itemText = item.uri;
            }
        }

        // The empty check keeps the listening_to wrapper off an empty result, so callers can test
        // length() == 0 and substitute the app name.
        return itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
    }

    /**
     * Runs a set-as-sound action once the external storage write permission is held; the second
     * argument is the track index. Without the permission it asks for it, first explaining through
     * a dialog when the system recommends a rationale, and the answer returns to
     * onRequestPermissionsResult with the same request code. With the permission it maps the code
     * to a RingtoneManager type and calls setAsSound at once.
     */
    private void startRingtoneAction(int requestCode, int ringtoneType) {
        // Stored first so that both the rationale dialog's callback and onRequestPermissionsResult
        // can find the action and track after the asynchronous prompt.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (!(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation appears only then; a first request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The click arrives after this method has returned, so the
                                        // request code is read back from the field.
                                        ActivityCompat.requestPermissions(Radio235739.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, and any other button value, abandons the action.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing without a button, such as with back, also abandons
                                // the action.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type;
            // Codes other than the three sound requests do nothing here, but the pending values
            // are still cleared below.
            switch (requestCode) {
                case REQ_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE; setAsSound(ringtoneType, type); break;
                case REQ_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION; setAsSound(ringtoneType, type); break;
                case REQ_ALARM:
                    type = RingtoneManager.TYPE_ALARM; setAsSound(ringtoneType, type); break;
                default:
                    break;
            }
            // Cleared after acting so a later onActivityResult cannot replay the same action.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Reconciles the cache service's per-URI records with the files on disk and with live playback
     * state, off the main thread, and redraws the list only if a record changed. Every read goes
     * through the activity field, which must refer to this activity before execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Void, Object> {
        Radio235739 activity;

        /**
         * True only when the cache service is bound, the filename is non-empty and the path the
         * service maps it to exists on disk.
         */
        private boolean isCachedFile(String filename) {
            if (activity.audioCacheService != null && filename != null && filename.length() > 0)
                return new File(activity.audioCacheService.getCachedPath(filename)).exists();
            else
                return false;
        }

        /**
         * Returns a Boolean telling onPostExecute whether any record changed. With the audio
         * service bound it also corrects the playing, streaming and paused markers; without it
         * only the downloaded flags are checked against the disk.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run; with this setting off every downloaded flag is cleared,
                // because the flag condition below fails regardless of the file.
                boolean removeAfterContext = CacheSettings.isCacheEnabled();
                // When on, items whose record sits in QUEUED are downloaded during the walk.
                boolean autoplay = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                // See if there are files that were downloaded or are being
                // streamed which don't exist anymore
                if (activity.audioService != null) {
                    // First check if the current track is being handled by the audio service
                    // If it is, we could easily accidentally turn off any active flag if we're
                    // not careful
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparisons use AudioItem.empty()
                    // in place of the service's current item.
                    final AudioItem serviceAudioItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The isCancelled check each round lets onStop's cancel(true) end the walk
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            final boolean isServiceItem = audioItem.isSameAs(serviceAudioItem);
                            // Only URIs the cache service has a record for are reconciled here;
                            // all items still reach the playback-marker step below.
                            if (activity.audioCacheService.isItemDownloaded(filename)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // Flag set: it is cleared when caching is off or the file is gone.
                                // Example: a record flagged downloaded whose file was deleted from
                                // storage loses its flag and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!removeAfterContext || !isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the flag: the flag is restored if
                                    // caching is on and the file exists, otherwise the state falls
                                    // back to NONE; either way it counts as a change.
                                    if (removeAfterContext && isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;
                                // Only downloadable, non-live items are started, and starting a
                                // download does not count as a change.
                                if (autoplay && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on anything other than the
                                    // service's current item of this playlist is stale and becomes
                                    // STOPPED.
                                    if (!isPlayingThisPlaylist || !isServiceItem) {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item takes its marker from the live service
                            // state: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves the record as set above.
                            if (isPlayingThisPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only check that cached files still exist
                    final int itemCount = activity.playlist.size();
                    // Same downloaded-flag reconciliation as the branch above, without the queue
                    // and playback-marker steps that need the audio service.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(filename)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (!removeAfterContext || !isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (removeAfterContext && isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled run never touches the list, and an unchanged one skips the full redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than timeout milliseconds. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.action.LOAD", null,
                this, Radio235739_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio235739_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeout);
        startService(intent);
    }

    /**
     * Called when a lookup finishes. Pending state is cleared at once so the progress dialog's
     * cancel listener no longer acts on a finished task, and the dialog changes are posted to the
     * handler so callbacks from background tasks reach the dialogs on its thread.
     */
    private void openTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_ANALYZING_TRACK);
                    applyTrackInfo(item, streamInfo);
                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Driven by the blinker while playback is paused; whichever code stops the blinker also sets
     * the time text visible again, since it may stop on the hidden phase.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Started when the service is paused on this playlist, and stopped on Preparing, Playing and
     * Stopped broadcasts and in onStop.
     */
    private Blinker blinker = new Blinker(blinkRunnable);

    /**
     * False for null or for the URL that last failed, so reopening info on a station that just
     * errored skips the network lookup and shows the dialog without stream details.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Of play and pause, one is made visible and the other gone. Pause appears only when the flag
     * is true and the service holds this playlist; e.g. while the service plays a different
     * playlist, this screen keeps showing play. The buttons are looked up lazily in case this runs
     * before onCreate cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause only while this playlist is playing
        boolean isStarting = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isStarting ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isStarting ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the AudioService instance when binding completes, reconciles the two playlists,
     * then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            // Bind
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service arrives through the binder's serviceRef, so audioService can come back
            // null; the checks below guard for that.
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBinding is left set here; onStop clears both flags together when it unbinds.
            serviceBound = true;

            // Brings the controls up to date before the playlist checks below can change which
            // playlist the service holds.
            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service has a new playlist, sync our playlist to it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist means nothing is loaded there yet, so this
                // activity's playlist becomes the service's.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // It's a new service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // See if the playlists match
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: Update our playlist reference to theirs
                        // If this playlist is loaded later, we'll check for this before
                        // we push the loaded playlist to the service
                        playlist = servicePlaylist;
                        // On the same playlist the service's instance has just been adopted, so
                        // the current index and state are shared; PlaylistManagerReceiver checks
                        // isSamePlaylist before pushing a later load. A different non-empty
                        // playlist in the service is left alone.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the start intent wins over the default autoplay of track
                // 0. Both flags are cleared so it plays only once. As in refreshAdapter, it plays
                // only when the service is stopped, or paused on a different playlist.
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playingSamePlaylist);
                if (autoPlayTrack >= 0) {
                    // If the activity was started with a trackIndex then we
                    // should autoplay it
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear the autoplay information since we've used it
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Otherwise, try to autoplay the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag drops; audioService keeps its reference and serviceBinding stays as it
        // was.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Unbind
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService instance that the context menu cache actions and
     * CacheSyncTask use while bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
            // Bind
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchFile runs before loadAndMerge, so this activity's cache file is merged into
            // the store just selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio235739_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Unbind
            cacheBound = false;
            // A request waiting on this connection would reach a service that is gone, so it is
            // dropped.
            pendingCacheRequest = null;
        }
    };

    /**
     * Asks the playlist manager to build this playlist from the track resource arrays and save the
     * result as JSON. An empty playlist carrying the path, modes and id is handed over through
     * setLoadedPlaylist before the service starts. The answer is PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING; both end the refresh spinner that updateRefreshItem starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235739_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235739/radio_playlist_722722_665280_235739";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the current shuffle choice; repeat restarts at OFF, matching what
        // PlaylistManagerReceiver applies to the result.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The playlist id is this activity's class name.
        expander.id = getClass().getName();
        Radio235739_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235739_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235739_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235739_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235739_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio235739_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, restores the
     * saved scroll position, then attempts any pending autoplay. Autoplay needs both a playlist
     * and the service; when the service is not connected yet the flags stay set and
     * onServiceConnected acts on them instead.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio235739));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaybackState; 0 when nothing was saved, so the list opens at the
            // top.
            int index = prefs.getInt(Radio235739.KEY_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // If there's something to play, try to do it now
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // If the activity was started with a trackIndex then we
                // should autoplay it
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on some other playlist; a pause
                // on this same playlist is left for the user to resume.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Clear the autoplay information since we've used it
                autoPlayTrack = -1;
            } else {
                // Neither an explicit track nor a pending default request, so there is nothing to
                // play.
                if (!autoPlayPending) return;
                // Otherwise, try to autoplay the first track
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either attempt, so the default autoplay happens at most once even when
            // the service's state ruled playback out.
            autoPlayPending = false;
        }
    }

    /**
     * The file named by PREF_FILENAME, shared by all instances of this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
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

    private static final String KEY_INDEX = "listIndex";
    private static final String KEY_STATE = "playerState";
    private static final String KEY_TRACK = "currentTrack";
    /**
     * Saves the first fully visible row, the playback state name and the current track index;
     * nothing is saved before the layout manager exists. commit writes synchronously, so the
     * values are stored before the caller continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. a single row taller than the screen; 0 keeps
            // the restore in refreshAdapter valid.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt(KEY_INDEX, index);
                    if (playlist != null) {
                        prefsEd.putString(KEY_STATE, playlist.playbackState.name());
                        prefsEd.putInt(KEY_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Applies the shuffle mode to the activity and service playlists, which may be the same
     * object, stores its name under KEY_PLAYLIST_MODE and toasts desc when it is non-empty. mode
     * must not be null, since its name is stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        // Save updated shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(KEY_PLAYLIST_MODE, mode.name());
                prefsEd.commit();
            }
        }

        if (desc != null && desc.length() > 0) showToast(desc);
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity
     * playlist gets the field, and the name is stored under "REPEAT_MODE" in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        // Send updated repeat mode
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Save updated repeat state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }
        // Let the user know
        if (desc != null && desc.length() > 0) showToast(desc);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. An invalid index gets no items at all, and the
     * ringtone entry also needs isPhone to report telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || (!playlist.isValidIndex(trackIndex))) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Info is offered only for a real item, because the lookup needs its URI and type.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhone())
            menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
    }

    @Override
    public final void onTrackClick(int position) {
        int trackIndex = position;
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Routes control buttons by view id. Play pushes this playlist into the service and starts its
     * current track, or track 0 without a playlist; pause and stop forward the service's actions.
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move the selection inside this playlist and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        Intent intent = null;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
                // from OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Fills the info dialog fields; audioItem must not be null. With stream details the title
     * gains the current song after a blank line, e.g. item "Station" and song "Tune" give
     * "Station", an empty line, then "Tune", and the stream section lists status, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are always emptied, so those
     * sections stay hidden.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String newLine = System.getProperty("line.separator");
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero status reads as online, zero as offline.
            trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True when there is no TelephonyManager or it reports a phone type other than NONE, so only
     * devices known to lack telephony are excluded.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the action, explains why the write-settings grant is needed, then opens the system
     * screen for this package on OK. The grant is given on that screen rather than through a
     * prompt, so onActivityResult resumes the stored action on return; cancelling here clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Store what needs to be requested when permissions are granted
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Explain why the permission is needed before opening the system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                // The result code is ignored; onActivityResult re-checks
                                // canWriteSettings, which reflects the real state.
                                startActivityForResult(i, REQ_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Supplies the layout that onCreate's lookups rely on: the music_controls stub, the recycler
     * list and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores dialog and refresh state after rotation, reads the autoplay
     * request from the start intent, then gets a playlist: built from resources for fixed
     * playlists, through a load request for expandable ones, or by waiting for a manager that is
     * already busy. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Support Toolbar
        setToolbarTitle(R.string.Radio235739_activity_title);

        // Replace simple stub with the real thing
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated before the lookups below, since the control buttons live in the
        // inflated layout.
        if (stub != null) {
            // Set the layout we intend to use in the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep its own id instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the stub if inflating failed
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the list; the calls here assume it was found.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so a value already present is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // Every key read here is written under the same name in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by rotation counts as restoring info, which sets the load's
            // maximum age below to 0 instead of one day.
            if (pendingAudioItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The bar's title comes back from the saved text before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Figure out whether we need to auto-play this when the service is ready
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            fromNotification = startIntent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        // Default autoplay is requested only on a fresh launch that did not come from a
        // notification; a rotation brings a saved state and so does not ask for it.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // playlistExpandable is in the savedInstance if we are rotating
        if (!Radio235739_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here. Expandable playlists are loaded from the saved JSON; fixed
            // ones are built right below from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235739_track_types, R.array.Radio235739_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Kick off a refresh to see if there are changes
                long timeout = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;
                // The maximum age is 86400000 ms, 24 hours, or 0 when the info dialog is showing
                // or being restored.
                loadPlaylist(timeout);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235739/radio_playlist_722722_665280_235739";
                expander = expander.fromResources(this,
                        R.array.Radio235739_track_files, R.array.Radio235739_track_titles,
                        R.array.Radio235739_track_descriptions, R.array.Radio235739_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // Built synchronously, so refreshAdapter can show it at once; the service receives
                // it in onServiceConnected.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding and its broadcast will deliver the
            // playlist; on a fresh start the refresh flags are still derived from the resource
            // arrays, while on rotation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235739_track_types, R.array.Radio235739_track_files);
                // Don't try to refresh it on rotation if we already have a saved instance
                needRefresh = playlistExpandable;
            }
            // Expanding means a refresh is running, so the spinner is restored; updateRefreshItem
            // defers it until the menu exists if needed.
            if (Radio235739_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while the playlist is being expanded
                updateRefreshItem();
            }
        }

        // Control MUSIC volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container must be a LinearLayout, as onDelayedAdLoad also assumes.
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parent);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Use the default text color of the toolbar theme
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called after a playlist is loaded or expanded. If the service holds the same playlist, the
     * selected track and playback state carry over before the new instance replaces it in the
     * service. A service playlist that isSamePlaylist rejects is left untouched, and a service with
     * none simply receives this one.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Preserve important values from the service playlist
        if (audioService != null && playlist != null) {
            // With no service playlist the state sync is skipped and the new playlist is simply
            // installed below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // this.playlist is the field; both callers in PlaylistManagerReceiver assign the
                // new playlist to it before calling, so this compares the service's instance with
                // the new one. When matches holds, the index sync is skipped but the playback
                // state is still copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) return;
                    // Sync the selected track position from the service playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when it points at the item the
                    // service is handling; otherwise that item is searched in the new playlist,
                    // first with indexOf, then by URI. Example: service index -1 while the service
                    // handles an item whose URI sits at row 5 of the new playlist gives index 5.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1) currentTrack = playlist.indexOfUri(currentItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track found nowhere (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrack)) playlist.setCurrentIndex(currentTrack);
                }
                // Preserve the playback state
                playlist.playbackState = audioService.getState();
            }

            // Installed even when nothing above was preserved; playerType 3 is assigned alongside,
            // as everywhere else this class hands over a playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Inflates the menu each time it is built; items are removed rather than hidden, so
     * refreshMenuItem is fetched on every call and is null when the refresh item is gone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Show share as an action
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested while the item did not exist, e.g. after a rotation
            // during a refresh.
            if (progressWhenReady) updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Managed dialog factory: each dialog is kept by id until removeDialog, and onPrepareDialog
     * runs before every showing. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener dcl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, l);
                builder.setOnCancelListener(dcl);
                return builder.create();
            case DLG_ANALYZING_TRACK:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Backing out of the progress dialog while a lookup runs cancels it, forgets the
                // item and removes the dialog, so the next showDialog builds a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DLG_ANALYZING_TRACK);
                        }
                    }
                });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog it copies the stored fields into the views, hiding each empty section
     * whole. For the progress dialog it starts the lookup for pendingAudioItem, so showing that
     * dialog is what triggers the work; each path ends in openTrackInfo or in removing the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title still shows a placeholder rather than a blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling at once could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DLG_ANALYZING_TRACK:
                final AudioItem activeItem = pendingAudioItem;
                if (activeItem != null) {
                    // Live streams go through StreamInfoTask2 unless their URL failed last time;
                    // other items go through an asset or stream task that reports a TrackInfo.
                    if (activeItem.type.isLiveStream()) {
                        if (isNewHtml(activeItem.uri)) {
                            pendingAudioItem = activeItem;
                            StreamInfoTask2.ResolveListener listener = new StreamInfoTask2.ResolveListener() {
                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = url;
                                    // The failure reaches onResolved as StreamInfo.empty().
                                }

                                @Override
                                public void onResolved(StreamInfo streamInfo) {
                                    if (streamInfo != StreamInfo.empty()) {
                                        openTrackInfo(activeItem, streamInfo);
                                    } else {
                                        openTrackInfo(activeItem, null);
                                    }
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{activeItem.uri});
                        } else {
                            // The URL failed last time, so the dialog opens at once without stream
                            // details.
                            openTrackInfo(activeItem, StreamInfo.empty());
                        }
                    } else {
                        pendingAudioItem = activeItem;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo streamInfo) {
                                // An empty result removes the progress dialog without opening the
                                // info dialog.
                                if (streamInfo != StreamInfo.empty()) {
                                    openTrackInfo(activeItem, streamInfo);
                                } else {
                                    removeDialog(DLG_ANALYZING_TRACK);
                                    pendingTask = null;
                                    pendingAudioItem = null;
                                }
                            }
                        };
                        // Assets are opened through a file descriptor, with a non-empty playlist
                        // folder as prefix: folder "radio" and URI "a.mp3" give "radio/a.mp3",
                        // while an empty folder leaves "a.mp3".
                        if (activeItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetFilename = activeItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String filename = assetFolder != null && !("".equals(assetFolder)) ?
                                        assetFolder + "/" + assetFilename :
                                        assetFilename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ioe) {
                                // openFd failed, e.g. for a missing or compressed asset; the info
                                // dialog still opens, just without track details.
                                ioe.printStackTrace();

                                // Kill the task
                                pendingTask = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openTrackInfo(activeItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{activeItem.uri});
                        }
                    }
                } else {
                    // No item to look up, so the progress dialog is only removed, on the next
                    // handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_ANALYZING_TRACK);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves under the same keys onCreate reads. The scroll offset is stored only while the info
     * dialog is up; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingAudioItem != null) bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollingView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollingView != null) {
                trackInfoScrollY = scrollingView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Start intent keys read in onCreate: a notification launch suppresses the default autoplay,
     * and the track key asks for a specific track.
     */
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Items handled here return true; shuffle items, repeat items without a playlist and unknown
     * items leave result false, so the base activity also gets a chance at them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean result = true;
        Intent intent;
        switch (itemId) {
            case R.id.share:
                String itemText = "";
                // Prefers what the service is handling; only when it has no track does the share
                // text come from this playlist's selected row.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get text about the service playback
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; a remote item's URI may still be
                    // appended.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, trackTitle);
                    }

                    // See if we have anything about the item
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null && activeItem.isRemote()) {
                        // Add anything about the track
                        if (itemText.length() > 0) itemText += " ";
                        itemText += activeItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If the service isn't doing anything, make up some information from
                    // the currently selected track
                    AudioItem activeItem = playlist.getCurrentItem();
                    itemText = buildNowPlayingText(activeItem);
                }
                // Falls back to the listening_to text with the app name when nothing else was
                // found.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                break;

            case R.id.refresh:
                // Kick off a refresh and clear track information
                savePlaybackState();
                // The scroll position and state were saved just before, so refreshAdapter can
                // restore the row once the expanded playlist arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // result false passes the item on to the base activity as well.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        if (result) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decodes track menu entries: the item id is the track index and the group id picks the
     * action. Groups 11 to 19 are download and play, download, cancel download, play (14 and 15),
     * pause, stop, reset progress and delete cached file. Cache actions call the bound cache
     * service when present and otherwise start it with an intent carrying the URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // -1 means the item isn't one of the track entries built in onCreateTrackContextMenu.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog starts the lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(DLG_ANALYZING_TRACK);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent intent;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Two gates in order: the write-settings grant, checked here, then the storage
                    // permission inside startRingtoneAction; a denial at either stage drops the
                    // action.
                    if (canWriteSettings()) {
                        startRingtoneAction(REQ_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(REQ_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(REQ_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_ALARM, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Share the track
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemText = buildNowPlayingText(audioItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        // When no intent was built, a toast has already explained why and the
                        // switch breaks to the final return.
                        return true;
                    }
                }
                break;

            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing an earlier one, since PendingIntent identity includes the
                        // request code but not the extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track, the playlist id and the manager's
                        // action prefix, and carries a second PendingIntent that starts the
                        // manager's load intent for the playlist file; FLAG_IMMUTABLE keeps
                        // whoever fires them from changing their extras.
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio235739_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio235739_PlaylistManager.createLoadIntent(this,
                                "Radio235739_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // Bound: the download and the play intent go straight to the service;
                            // unbound: the service is started with an intent carrying the URI and
                            // the same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Returns true even when nothing was started, e.g. for a live stream, so the menu
                // event ends here.
                return true;

            case 12:
                // Download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the current track of the playlist the service holds; on
            // any other row they do nothing.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case 18:
                // Reset the track progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track also has the service's position reset; for any other row
                    // only the stored progress goes to 0, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached when a gated sound or share action broke out of the switch; the event is still
        // consumed.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service with the START action and the cache service, both created if needed,
     * and registers the four receivers; LocalBroadcastManager delivers only broadcasts sent inside
     * this process. The closing syncPlaybackUi acts only when a service reference from an earlier
     * connection is present and holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect on returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Get myself a service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second start before the connection arrives does not bind
            // again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu go to the bound cache service.
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Only want broadcast messages from local AudioService objects
        if (audioServiceReceiver == null) {
            // Filter for Local Broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        syncPlaybackUi();
    }

    /**
     * Brings the title, elapsed time, ticker and buttons in line with the service, but only while
     * the service holds this playlist. The title is set only while trackTitleView is null, which
     * is how playTrack and onStop force a refresh; a position of -1 shows "0:00".
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeValue = audioService.getPosition();
                setTimeText(timeValue != -1 ? TimeFormatter.format(timeValue) : "0:00");

                // Kick off the timer again
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Restarts the once-a-second ticker; progressRunnable keeps posting itself
                        // while the service plays.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped;
     * callers that care about actual playback also ask the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position for refreshAdapter even when the
        // activity is destroyed afterwards.
        savePlaybackState();

        // Reset so the mark from onRetainCustomNonConfigurationInstance does not outlive this
        // pause.
        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds both services and unregisters all four
     * receivers, forgets cached views, stops blinking and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio235739_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Forgotten so that after a restart syncPlaybackUi sets the title again and a Stopped
        // broadcast finds the seek bar again.
        trackTitleView = null;
        seekBar = null;
        // Blinking restarts from onServiceConnected when onStart binds again.
        if (blinker != null) blinker.stop();
        // The blinker may have stopped on the hidden phase, so the time is made visible again.
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);

        // Since we use a spinner as a progress indicator inside Refresh item,
        // we need to clean it up
        hideRefreshProgress();
    }

    /**
     * Bundle key under which statusText survives rotation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Last text put in the title bar, kept even when the view is missing; the Stopped and
     * now-playing handlers compare it with no_track to tell whether the bar already shows the
     * stopped text.
     */
    private String statusText;

    /**
     * -1 means take the text colour from the toolbar theme, keeping the previous colour when no
     * theme is set. The chosen colour tints the play, pause and stop icons, SRC_IN keeping each
     * icon's shape but replacing its colour, and colours the title and time text; tintedColor
     * comes from the same theme but is only stored.
     */
    private void applyToolbarColor(int textColor) {
        // If no color is given, use the text color of the toolbar theme
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            currentColor = textColor;
        }

        // Tint color from the toolbar theme
        tintedColor = currentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), currentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(currentColor);
        }

        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour, and the bar keeps its current one; the text colour is
        // applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Ticks once per second while the service plays: reads the position, moves the seek bar if
     * present, writes the formatted time, and posts itself again only if playback continues, so it
     * stops on its own after a pause or stop. A position of -1 shows "0:00".
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar the next tick is posted on the time view, which
                    // setTimeText just looked up.
                    int value = audioService.getPosition();
                    if (value != -1) {
                        setTimeText(TimeFormatter.format(value));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects the row, then, when both the adapter's item and the service exist, hands this
     * playlist to the service and starts playback at that index; nothing plays until
     * refreshAdapter has set an adapter. If the service is not bound yet, the same play intent is
     * used to bind, and onServiceConnected updates the controls later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Update Service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Get rid of any out-of-date controls
            trackTitleView = null;

            // Bind to the service if needed, otherwise update the playback UI
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts; broadcasts arriving while the
     * service holds another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this applies to whatever is bound to the service
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                // An internal state change
                String stateString = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the sender must include a
                // valid state.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows pause straight away and resets the time before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio235739.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        String noTrackText = getString(R.string.no_track);
                        // Example: with a track title in the bar, a stop clears it to ""; with
                        // null or the no_track text already showing, the bar is left alone.
                        if (statusText == null || statusText.equals(noTrackText)) {
                            // If there's the "No Track" text, we know we are stopped.
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Start of playback
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Blink the time while paused
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                }

                // Every state change redraws the list so each row's play marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                // An internal time change
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setTimeText(TimeFormatter.format(current));
                } else {
                    int current = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(current));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no_track string; a non-empty text arriving
                // while the service is stopped and the bar shows something other than no_track
                // clears the bar instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text when stopped unless it already says "No Track"
                    String noTrackText = getString(R.string.no_track);
                    boolean showNoTrackText = audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(noTrackText);
                    if (showNoTrackText) nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one leaves it.
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, reset repeat to OFF, keep the shuffle mode, reconcile with the service and
     * refresh the list; NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean pushToService = false;
                // Decided before the playlist field is replaced: the service is updated when it
                // holds nothing or the playlist this screen showed until now.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        pushToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so its shuffle choice carries
                // over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio235739_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back at once; the expanded branch below calls
                    // no savePlaylist, its expansion having been requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Restarts blinking when the swapped-in playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        pushToService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio235739_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh spinner whether or not a playlist arrived.
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusValue = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, ending the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as the given sound type after checks in this order:
     * external storage mounted, a playlist exists, the index is valid, the track is not a live
     * stream, and a ringtone only on a device with telephony. Each failed check shows a toast and
     * stops; the service reports back through broadcasts that SetRingtoneReceiver is registered
     * for.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (track == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (track.type.isLiveStream()) {
                String typeString = getRingtoneTypeName(ringtoneType);
                String message = getString(R.string.unable_to_set_live_stream, typeString);
                Toast.makeText(this,
                        message,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Notification and alarm sounds are allowed without telephony; only the ringtone type
            // is refused.
            if ((!isPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name. Any other value throws
     * IllegalArgumentException; it is only called from setAsSound, whose callers here pass the
     * three RingtoneManager types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Title and type names reported to the base activity's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Cancels a lookup still running and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker whether the "material" parent is reachable from here.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parent);
    }

    /**
     * For expandable playlists, resets the ad loader and acts on the manager's stored status:
     * EXPANDED starts a new expansion, SAVED a load accepting a copy up to 24 hours old, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235739_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Passes the current playlist to the manager through setLoadedPlaylist, then starts the SAVE
     * action for the JSON file; completion arrives as PLAYLIST_SAVED or as ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235739.PlaylistManager.action.SAVE",
                null, this, Radio235739_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio235739_playlist.json");
        Radio235739_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Only the write-settings screen's return is handled here. If the grant is now present and an
     * action is stored, it resumes through startRingtoneAction, which may still need the storage
     * permission; otherwise the stored action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                // Try what was blocked on the permission
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    startRingtoneAction(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes the storage-permission step of startRingtoneAction: on a grant the request code
     * picks the RingtoneManager type and pendingRingtoneType supplies the track index. The stored
     * action is cleared after every result, granted or not, including codes passed to the base
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case REQ_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingRingtoneType, ringtoneType);
                }
                break;
            case REQ_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingRingtoneType, ringtoneType);
                }
                break;
            case REQ_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingRingtoneType, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void updateRefreshItem() {
        // If the refresh item is gone, kick off a flag that we should show the progress
        // indicator when it comes back. That way rotation works even while we're getting
        // the new expanded playlist.
        progressWhenReady = refreshMenuItem == null;
        // Expanding the refresh item's action view is what shows the spinner; hideRefreshProgress
        // collapses it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view back to the plain refresh item and drops any deferred request, so
     * a later onCreateOptionsMenu does not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

}
