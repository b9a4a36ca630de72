/*
 * Runs a playlist screen that drives a bound audio playback service and a bound audio cache
 * service, and mirrors their state in play, pause and stop buttons, a time label, a title label
 * and a track list. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by a playlist manager service that hands the result back through a static
 * slot and local broadcasts. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it, so service references and receivers only live between those two calls.
 * Context menu choices lead into a permission chain for ringtones, into sharing, into cache
 * downloads, and into a track info flow. In that flow a progress dialog starts a background fetch
 * and a second dialog shows the result. Dialog contents, refresh progress and the title text are
 * kept in the saved instance state so they survive recreation.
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

public class Radio202483 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Dark swatch colour from onToolbarSwatchReady, applied as the background of the player
     * controls; it keeps its default until a swatch with a value other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. Both share paths pass it to
     * AppInfo.getAppName to build the fallback "listening to" text.
     */
    int colorIndex = -1;

    /**
     * Background pass that reconciles the cache service's per-track records with the current
     * playlist and playback state, then reports whether any record changed. It reaches everything
     * through the activity field, which must point at this activity before execute, because
     * doInBackground dereferences it at once. onStop cancels the instance held in cacheSyncTask,
     * and the loops below check isCancelled so a cancelled pass stops between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio202483 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Splits on whether the audio service is bound. With a service, each track's download flag
         * is reconciled and its PLAYING, STREAMING, PAUSED or STOPPED state is aligned with the
         * player. Without one, only download flags are reconciled. The result is true as soon as
         * any record was rewritten.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean haveChanges = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The settings are read once per pass, so every track in this pass is judged
                // against the same cache and auto-download values even if they change meanwhile.
                boolean cachedEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing is true only when the service holds this same playlist. Otherwise
                    // the current item is AudioItem.empty(), so the isSameAs call below always has
                    // a non-null argument.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends early once cancel has been called, so onStop does not wait for
                    // a long playlist to be walked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String file = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            // Only tracks that the cache service reports through isItemDownloaded
                            // get their flag and state reconciled here; every track still reaches
                            // the playback-state step at the end of the loop body.
                            if (activity.audioCacheService.isItemDownloaded(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // flagged as auto-downloaded; drop the flag unless caching is on and the file is still there
                                    if (!cachedEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(file, false);
                                        haveChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not flagged but downloaded: flag it if caching is on and the file exists, otherwise clear it
                                    if (cachedEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(file, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    haveChanges = true;
                                }
                                // A QUEUED track is started only when auto-download is on, and
                                // only if it is downloadable and not a live stream. For example, a
                                // queued live stream stays queued because nothing in this branch
                                // changes it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                } else {
                                    // A row left marked as playing or streaming is reset to
                                    // STOPPED when this playlist is not the one playing, or when
                                    // the row is not the current track. This keeps stale
                                    // indicators from showing on several rows at once.
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrentTrack)) {
                                        // not the playlist / track currently playing; set us to stopped
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                        haveChanges = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playing && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing, leaves the record as it is and skips setting
                                    // haveChanges.
                                    continue;
                                }
                                haveChanges = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, there is no current track to compare against,
                    // so only the download flag and DOWNLOADED state are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String file = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // keep the flag while caching is on and the file exists
                                    if (cachedEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A flagged record whose file still exists with caching on
                                        // is already correct; continue skips the flag reset and
                                        // the change mark.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(file, false);
                                    haveChanges = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(file, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean becomes the argument of onPostExecute, which unboxes it.
            return new Boolean(haveChanges);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is rebound only if the pass was not cancelled, changed something, and the
            // list view still exists.
            Boolean bool = (Boolean)o;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                // force an update of item status
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // A full rebind is used because any number of rows may have had their state
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Initial value kept until applyToolbarTheme replaces it with a theme or swatch colour; it
     * tints the play, pause and stop icons and colours the title and time text.
     */
    private int themeColor = -536870913;
    /**
     * Set to themeColor, then replaced by its tinted variant when the toolbar theme attribute
     * resolves to a theme.
     */
    private int resolvedColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call, so onStart does not bind a second time while a bind is
     * still in progress. onStop unbinds whenever either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the
     * visible one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Records that refresh progress was requested while no refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * True while the track info dialog is meant to be shown. The dialog buttons clear it,
     * onPrepareDialog fills the dialog only while it is set, and it is kept in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainedConfig;
    /**
     * Scroll offset of the info dialog's scroll view, read from the view in onSaveInstanceState
     * and reapplied by onPrepareDialog once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the info dialog's contents. They are filled by showTrackInfo or
     * the tag callback, saved and restored across recreation, and each empty or null one hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private TextView titleView;
    /**
     * Last text given to setTitleText, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * onStop cancels a running pass and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read once in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    // toggles the elapsed time on and off while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // timeView stays null until setTimeText first looks it up. Until then a run does
            // nothing and blinkState does not flip.
            if (timeView != null) {
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the service's playback position and reposts itself every 1000 ms for as long as the
     * service reports playing. A pause or stop therefore ends the loop without an explicit
     * removal. It posts through the seek bar when one is known and through the time view
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" instead of formatting -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // No seek bar is known, so only the time text is updated, and the repost goes
                // through timeView, which setTimeText has just looked up.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text as title plus the available details in brackets. For example, title
     * "T", album "A", artist "R" and year "Y" give "T (A, R, Y)". With only artist and year it
     * gives "T (R, Y)", and with none of them just "T". A web URI is appended after a space.
     * Without a title the URI alone is used, and without both the result is "".
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        String title;
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                title = audioItem.title;
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += audioItem.album;
                        if (hasArtist) {
                            title += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    } else {
                        if (hasArtist) {
                            title += audioItem.artist;
                            if (hasYear) {
                                title += ", " + audioItem.year;
                            }
                        } else if (hasYear) {
                            title += audioItem.year;
                        }
                    }
                    title += ")";
                }
                // For remote items the URI follows the bracketed details after a space, for
                // example "T (R) " followed by the stream URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app-name fallback.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone permission chain.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ringtone request kind carried across dialogs and results: 1 ringtone, 2 notification sound,
     * 3 alarm sound, -1 nothing pending. It is always paired with pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Second step of the ringtone chain, after write-settings access. With storage permission
     * already granted it applies the choice at once. Otherwise it asks for the permission, first
     * through a confirm dialog when the system advises a rationale. The request code equals the
     * request kind, so onRequestPermissionsResult can map the answer back to 1, 2 or 3.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        // Stored before any dialog, because the permission result and activity result callbacks
        // read these fields rather than the arguments.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // In the rationale case the permission request waits for the positive button; the
            // negative button, a dismissal or a cancel forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio202483.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Maps the request kind to a RingtoneManager type; for example kind 2 sets the track as
        // notification sound. Any other value applies nothing but still clears the pending state.
        switch (requestType) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is at most maxAge
     * milliseconds old. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. Callers pass 86400000, which is 24 hours, or 0 in
     * onCreate when an info dialog was open.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.LOAD", null, this, Radio202483_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202483_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Track whose info is being fetched; saved across recreation so the progress dialog can
     * restart the fetch for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by the stream lookup's error callback. isNewHtml compares a live stream's URI with
     * it, and on a match the lookup is skipped and empty info is shown instead.
     */
    volatile String lastBadHtml;

    /**
     * Result step for live streams. It clears the pending fetch and then posts the dialog work to
     * the handler, so it may be called from the lookup's callback. The title becomes the item
     * title, a blank line and the song title, for example "A" and song "B" give "A", a blank line,
     * then "B". Listener statistics fill the stream section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference; that instance, or null, means
                    // no lookup result, and only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line per statistic: online or offline from status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the system line
                        // separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause is shown only when resume is requested and the
     * service is playing this same playlist. For example, while another playlist plays, the play
     * button stays visible. Button lookups are cached in the fields.
     */
    private void updatePlayPauseButtons(boolean resume) {
        resume = resume && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (resume) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (resume) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * From API 23 on the app must hold the special write-settings access; below that it is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Index of the track the pending ringtone request applies to, -1 when none is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     */
    final static int DIALOG_TRACK_INFO=2;
    final static int DIALOG_GETTING_TRACK_INFO=3;

    /**
     * Null gives false, so a live stream without a URI goes straight to the empty-info path.
     */
    private boolean isNewHtml(String rawHtml) {
        return (rawHtml != null) && !rawHtml.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * First step of the ringtone chain when write-settings access is missing. It remembers the
     * request and asks through a confirm dialog. OK opens the system's manage write settings
     * screen for this package; its result returns to onActivityResult, which then calls
     * ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which)  {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Hands newPlaylist to the service, carrying over the current track and playback state when
     * the service holds an equivalent playlist. If the service's playlist neither matches the
     * activity's current playlist nor counts as the same playlist as newPlaylist, it returns early
     * and the service keeps its own list. A service without a playlist simply receives the new
     * one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // In this case the service holds the same playlist as a separate object, so the
                // position has to be carried over into the new object.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new playlist, first by
                    // item, then by URI. For example, an item at index 3 that now sits at index 5
                    // gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state, so the list and the play buttons show the same state
                // as the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever a service playlist was present and not skipped above, or when the
            // service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Cached lookup of the time label, shared with the blinker, progressUpdater and onStop; onStop
     * does not clear it.
     */
    private TextView timeView;
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * A value of -1 derives the icon colour from the toolbar theme's text colour; any other value
     * is used as is. If -1 is passed and no toolbar theme resolves, themeColor keeps its previous
     * value. resolvedColor becomes the theme's tint of that colour, and themeColor then tints the
     * controls and colours the title and time text.
     */
    private void applyToolbarTheme(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0){
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                themeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            themeColor = newColor;
        }
        resolvedColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0){
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            int secondaryColor = ThemeUtils.getTintColor(themedContext, themeColor);
            resolvedColor=secondaryColor;
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before handing the job to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * plain ringtone needs telephony. Each failure shows its own toast and stops. The service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        boolean canIt = "mounted".equals(Environment.getExternalStorageState());
        if (canIt) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                // An invalid index leaves audioItem null and lands in the "could not get selected
                // item" branch below.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Devices without a phone may still set notification and alarm sounds; only
                    // the ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts the track at index. It marks the index current, hands the playlist to the service and
     * sends the play action with the index through startService. It then binds if not yet bound,
     * or refreshes the controls. It requires recyclerView and does nothing when the adapter has no
     * item at the index or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlayerUi write the
                // service's now-playing text, because refreshPlayerUi only sets the title when the
                // view reference is null.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio_event".toLowerCase();
    }

    /**
     * On connection it stores the service, refreshes the controls and starts blinking if this
     * playlist is paused. It then reconciles playlists and performs any pending auto-play. An
     * empty service playlist receives this activity's playlist. An equivalent one replaces the
     * activity's playlist and the adapter's, so both sides share one object and one current index.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if it yields null, the later checks
            // skip all service work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it only has an effect when the
            // service already holds this same playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // no tracks in existing playlist; load up the new one
                    audioService.setPlaylist(Radio202483.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio202483.this.playlist.isSamePlaylist(playlist)){
                    // the service already holds this playlist; adopt its instance
                    Radio202483.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Auto-play may interrupt only a stopped player, or one paused on a different
                // playlist. For example, a track paused in this playlist is never restarted by
                // reopening the screen.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !Radio202483.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // force playlist to start playing at selected index
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared after the first connection with a playlist,
                    // whether or not playback started, so auto-play is tried at most once.
                    // refreshList clears them the same way.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service is switched to the shared cache file and then merges this
     * screen's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio202483_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    /**
     * Builds the adapter on first use, or gives the existing adapter the current playlist. It
     * restores the scroll position saved by savePlaylistState and then runs the same one-time
     * auto-play rule as the service connection. Whichever of the two first has both a playlist and
     * a bound service plays and clears the request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202483));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Reads the "listIndex" value written by savePlaylistState; without it the list scrolls to
        // 0.
        int itemToSelect = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            itemToSelect = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemToSelect);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equalAndValid = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!equalAndValid))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean equalAndValid = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!equalAndValid))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Shuffle and repeat modes are stored in this named preferences file, while list position and
     * player state go to the activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists it under PLAYLIST_MODE. The toast appears only for a non-empty
     * message, so the menu path, which passes null, shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through its own setter and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first completely visible row under listIndex, which becomes 0 when no row is
     * completely visible. With a playlist it also stores the playback state and current index. It
     * runs in onPause and before a manual refresh. Nothing is stored while layoutManager is null.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION){
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", top);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: true only with a bound service, a playlist, and the service holding
     * the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only on a fresh start whose intent did not come from the notification; the first chance
     * to play consumes it.
     */
    private boolean autoPlayPending;
    /**
     * When true, the playlist comes from the playlist manager service; it is saved in onStop and
     * reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    protected RecyclerView recyclerView;
    /**
     * Per-item switches for the track context menu, checked both when the menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled=false;
    private boolean alarmEnabled=false;
    private boolean shareEnabled=true;

    /**
     * Keeps the toolbar share action shown as an action; when false it is removed from the menu.
     */
    private boolean shareVisible=true;
    /**
     * Refresh action whose expanded action view shows progress. It is null before the menu exists
     * or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh action stays in the menu; it follows whether the playlist is expandable,
     * and it is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Expands the refresh action to show progress. If the menu is not built yet, the request is
     * remembered in progressStarted and onCreateOptionsMenu replays it.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }
    /**
     * Also clears a remembered request, so a later menu build does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * The playlist this screen shows. It is replaced by the service's instance on connection and
     * by each loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * Updates the controls only when the service plays this playlist. The time comes from the
     * service position, "0:00" when there is none, and the progress loop starts if the service is
     * playing. The now-playing title is written only when the cached title view is null, which
     * onStop and playTrack arrange.
     */
    private void refreshPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Posting only while playing avoids starting a loop that would stop after one
                    // tick anyway.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist object itself goes to the manager through its static current-playlist slot, and
     * the intent carries only the file name; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent pm = new Intent("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.SAVE", null, this, Radio202483_PlaylistManager.class);
        pm.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202483_playlist.json");
        Radio202483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pm);
    }

    /**
     * Builds a playlist shell with this screen's path, automatic expand mode, the current shuffle
     * mode, repeat off and the class name as id. It places the shell in the manager's static slot
     * and asks the manager to fill it from the resource arrays and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio202483_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio202483/radio_playlist_722722_665280_202483";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio202483_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202483_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202483_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202483_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202483_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202483_playlist.json");
        // Saving is left to the manager, which is why the expanded branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the ringtone chain only if write-settings access is now granted and both pending
     * values are set. A refusal forgets the request. Other request codes pass straight to the base
     * class.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next go to the service
     * when it plays this playlist. Otherwise they only move this playlist's current index and
     * rebind the list, which does not start playback. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The player type is sent in the intent as well as set on the service object.
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always leads back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // the new mode. Without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * These values are used as menu group ids. The item id carries the track's row index, which is
     * how onContextItemSelected finds the track.
     */
    private static final int MENU_ITEM_RINGTONE=1;
    private static final int MENU_ITEM_NOTIFICATION=2;
    private static final int MENU_ITEM_ALARM=3;
    private static final int MENU_ITEM_SHARE=4;
    private static final int MENU_ITEM_TRACK_INFO=6;
    private static final int MENU_ITEM_DOWNLOAD=11; // download and play when done
    private static final int MENU_ITEM_DOWNLOAD_PLAY=12; // download only
    private static final int MENU_ITEM_DOWNLOAD_CANCEL=13; // cancel download
    private static final int MENU_ITEM_PLAY=14;
    private static final int MENU_ITEM_PLAY_ALL=15;
    private static final int MENU_ITEM_PLAY_PAUSE=16;
    private static final int MENU_ITEM_PLAY_STOP=17;
    private static final int MENU_ITEM_PLAY_RESTART=18;
    private static final int MENU_ITEM_DOWNLOAD_DELETE=19;

    /**
     * Each entry is added with the action as its group and the row index as its item id. Nothing
     * is added for an invalid index. The ringtone entry also requires telephony.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem =  playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row index from the item id and dispatches on the group id. The three ringtone
     * kinds go through write-settings access and then storage permission as request kinds 1, 2 and
     * 3. Download, delete and cancel call the cache service directly when it is bound, and
     * otherwise send it an intent. Track info opens the progress dialog, whose preparation starts
     * the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            // Track info is handled in the else branch below; every other group goes through the
            // switch.
            if (groupId != MENU_ITEM_TRACK_INFO) {
                switch (groupId) {
                    case MENU_ITEM_RINGTONE:
                        // A disabled entry falls through to break and still returns true at the
                        // end.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(1, index);
                                return true;
                            }
                        }
                        break;
                    case MENU_ITEM_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(2, index);
                                return true;
                            }
                        }
                        break;
                    case MENU_ITEM_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, index);
                                return true;
                            } else {
                                requestWriteSettingsPermission(3, index);
                                return true;
                            }
                        }
                        break;
                    case MENU_ITEM_SHARE:
                        if (shareEnabled) {
                            // Shares the item's details text, falling back to "listening to" plus
                            // the app name when the item has neither a title nor a URI.
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlaying(audioItem);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    // Downloads the track and plays it when done. The play request, carrying
                    // index, player type, playlist id, the manager's action prefix and title, is
                    // wrapped in an immutable PendingIntent handed to the cache service. A second
                    // PendingIntent lets the service reload the saved playlist before playing.
                    // Live streams and items that are not downloadable do nothing.
                    case MENU_ITEM_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so a pending intent for one download does not replace the one
                                // for another.
                                int autoPlayNotificationId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio202483_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                                }
                                // lets the service reload the saved playlist before playing
                                Intent loadPlaylistIntent = Radio202483_PlaylistManager.createLoadIntent(this, "Radio202483_playlist.json");
                                PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                                autoPlayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);
                                PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayNotificationId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // With the service bound the call is direct; otherwise the
                                    // same request goes out as a DOWNLOAD intent to the cache
                                    // service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Removes the cached copy; without a bound cache service the request goes out
                    // as a DELETE intent.
                    case MENU_ITEM_DOWNLOAD_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent msg = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                    startService(msg);
                                }
                            }
                        }
                        break;
                    // Download without auto-play: downloadWithDefaults when bound, otherwise a
                    // DOWNLOAD intent with AUTOPLAY set to false.
                    case MENU_ITEM_DOWNLOAD_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithDefaults(audioItem.uri);
                                } else {
                                    Intent msg = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    msg.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                    msg.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                    startService(msg);
                                }
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    case MENU_ITEM_DOWNLOAD_CANCEL:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case MENU_ITEM_PLAY:
                    case MENU_ITEM_PLAY_ALL:
                        {
                            playTrack(index);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; for other rows they do nothing.
                    case MENU_ITEM_PLAY_PAUSE:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent msg = new Intent(audioService.getPauseAction() , null, this, audioService.getClass());
                                startService(msg);
                            }
                        }
                        break;
                    // For the current track of the playing playlist, it rewinds the service and
                    // zeroes the cached progress. For any other row, only the cached progress is
                    // zeroed, which requires a bound cache service. The list is rebound only when
                    // something changed.
                    case MENU_ITEM_PLAY_RESTART:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case MENU_ITEM_PLAY_STOP:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent msg = new Intent(audioService.getStopAction() , null, this, audioService.getClass());
                                startService(msg);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;
        }
        // An item id equal to NO_POSITION carries no row, so it goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: it inflates the player controls, wires the buttons, sets up the
     * list, restores dialog and refresh state, and reads the auto-play extras. It then chooses the
     * playlist source. When the manager is idle, a non-expandable playlist is built synchronously
     * from resources, and an expandable one is loaded from the saved file. When the manager is
     * already busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio202483_activity_title);
        // The player controls are inflated from a stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id from its own layout file.
            playerStub.setInflatedId(-1);
            View playerLayout = playerStub.inflate();
            if (playerLayout == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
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
        // recyclerView is required from here on; playTrack, the receivers and the context menu
        // handlers dereference it without a null check.
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppInfo.getAppNameResId(this);
        }

        // This local also turns true when a fetch was in progress, whereas the field keeps the
        // saved dialog flag. Either being true makes the cache load below use a maximum age of 0
        // instead of 24 hours.
        boolean showingTrackInfo=false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoPlayOverride = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayOverride = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is armed only on a fresh start that did not come from the
        // notification; recreation never re-arms it.
        autoPlayPending = (savedInstanceState == null) && !autoPlayOverride;

        // If the manager is not already loading, the source is decided here. Otherwise, after a
        // fresh start, only the refresh flag is set, and progress is shown if an expansion is
        // running.
        if (!Radio202483_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio202483_track_types, R.array.Radio202483_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio202483/radio_playlist_722722_665280_202483";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio202483_track_files, R.array.Radio202483_track_titles, R.array.Radio202483_track_descriptions, R.array.Radio202483_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            } else {
                // The refresh action is shown for expandable playlists, and a load from the saved
                // file is requested; a missing or stale file leads to an expansion through
                // PLAYLIST_NOT_LOADED.
                refreshNeeded = true;
                loadPlaylistFromCache(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio202483_track_types, R.array.Radio202483_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio202483_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);

        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colour from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's content view is inflated once and kept in trackInfoView; onPrepareDialog
     * fills it before each showing. The progress dialog's cancel stops the fetch and removes the
     * dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the settings layout
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog and the pending item as
                        // they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes share and refresh according to the flags, and replays refresh progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        boolean result;
        MenuInflater inflate = this.getMenuInflater();
        inflate.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshItem();
            }
        } else {
            // Clearing refreshItem makes later progress requests wait in progressStarted instead
            // of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflate, menu, false);
        return result;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);
    }

    /**
     * Cancelling the fetch here stops its callback from reaching this destroyed activity's
     * dialogs.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text unless it equals the no_track string, and
     * appends the current item's URI for remote items. Without a current service track it uses the
     * playlist's current item. As a last resort it uses "listening to" plus the app name. The
     * shuffle entries apply the mode but report unhandled, so the base class also receives them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                {
                    handled = true;
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String nowPlaying = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // The title is used only when it is non-empty and not the no_track string, so
                    // a stopped player does not share a placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem next = audioService.getCurrentItem();
                    if (next != null && next.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += next.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlaying(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground, and
     * clears the retained flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedConfig = false;
    }
    /**
     * For the info dialog it fills the title and shows each of artist, album, year, stream
     * statistics and description with its heading and divider only when non-empty. For the
     * progress dialog it starts the fetch suited to the item. A live stream uses a stream lookup
     * unless the URI matches lastBadHtml. A packaged asset has its file tags read. Anything else
     * has its tags read from the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Preparation runs only while the flag is set; after the dialog is dismissed the
                // stale contents are left as they are.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is restored through post, so it runs after the newly
                                // set text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A pending item restored from the saved state restarts its fetch here after
                // recreation.
                final AudioItem pendingTrack = pendingTrackItem;
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        // A URI equal to the last failed lookup goes straight to showTrackInfo
                        // with empty info instead of repeating the request.
                        if (isNewHtml(pendingTrack.uri)) {
                            pendingTrackItem = pendingTrack;
                            // The error callback only records the failure and leaves the progress
                            // dialog open; the result callback goes through showTrackInfo, which
                            // posts its dialog work to the handler.
                            StreamInfoTask2.ResolveListener callback = new StreamInfoTask2.ResolveListener() {
                                @Override
                                public void onError(String rawHtml, int code) {
                                    lastBadHtml = rawHtml;
                                }

                                @Override
                                public void onResolved(StreamInfo streamInfo) {
                                    showTrackInfo(pendingTrack, streamInfo);
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ pendingTrack.uri });
                        } else {
                            showTrackInfo(pendingTrack, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = pendingTrack;
                        // The tag callback clears the pending state, closes the progress dialog
                        // and shows the info dialog. A null result keeps the item title and leaves
                        // artist, album and year empty.
                        InfoCallback trackInfoCallback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Tags that could not be read (null) leave the item's own title.
                                String title = trackInfo != null ? trackInfo.title : pendingTrack.title;
                                String album = trackInfo != null ? trackInfo.album : null;
                                String artist = trackInfo != null ? trackInfo.artist : null;
                                String year = trackInfo != null ? trackInfo.year : null;
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            pendingTask = assetInfoTask;
                            try {
                                String fileName = pendingTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed by the playlist folder when one is set;
                                // for example folder "radio" and file "a.mp3" give "radio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingTrack.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the dialog is removed through a post, after the
                    // current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        boolean returnVal = super.onPrepareOptionsMenu(menu);
        return returnVal;
    }

    /**
     * The request codes 1, 2 and 3 are the request kinds from ensureStoragePermission. A grant
     * applies the chosen type to pendingTrackIndex, and a denial applies nothing. The pending
     * request is cleared in every case, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed on return according to the manager's last status.
     * EXPANDED expands again from resources, and SAVED reloads the saved file if it is at most 24
     * hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio202483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveState) {
        super.onRestoreInstanceState(saveState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingLoadTask;

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The info dialog's scroll offset is read from the live
     * view only while the dialog is showing, otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a refresh progress that started before recreation be shown again once the new menu
        // exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the audio service with the START action, unless it is bound or being bound, and binds
     * the cache service. It registers the four local receivers, each only if not already
     * registered, so a repeated onStart does not register twice. It ends with refreshPlayerUi,
     * which only has an effect when the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            // The same DEFAULT category is added to every filter registered here.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlayerUi();
    }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;

    protected LinearLayoutManager layoutManager;

    /**
     * Undoes onStart. It stops blinking with the time left visible, and saves an expandable
     * playlist unless a save is already running. It cancels the cache pass, unbinds both services
     * and unregisters all four receivers. Clearing the cached title and seek bar views makes the
     * next start look them up again and rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // Saving is skipped while the manager is still saving, so two saves do not overlap.
        if (playlistExpandable && !Radio202483_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Any refresh progress is dropped, including one remembered for a later menu build.
        hideRefreshProgress();
    }

    /**
     * A dark swatch colour other than -1 becomes the controls' background; the light colour goes
     * to applyToolbarTheme, where -1 again means the theme-derived colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorDark, int colorLight) {
        if (colorDark != -1) {
            toolbarColor = colorDark;
            LinearLayout playerControl = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControl != null) {
                playerControl.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colorLight);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do not call super here.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors player broadcasts in the controls, and ignores them all unless the service is
     * playing this playlist. State changes set the buttons, blinking, time and title, and rebind
     * the list. Position changes update the seek bar and time. Now-playing text changes update the
     * title. Errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button and resets time and seek
                    // bar to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets seek bar and time to zero and shows the play button. The seek
                    // bar is looked up here if it was not cached.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title other than the no_track text is cleared, so a stopped player
                        // shows no stale track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. While stopped, any new text is shown
                // blank instead, unless the current title is the no_track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitleText(title);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to update
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(intentAction)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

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
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the
     * activity's playlist, keeps the current shuffle mode, sets repeat off, synchronises with the
     * service and rebuilds the list. The service adopts it when it has no playlist or holds the
     * same one. A missing saved file triggers an expansion. An expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean adoptPlaylist = false;
            if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // adoptPlaylist is decided before the playlist is replaced, so the comparison is
                // made against the previous playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    adoptPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode of the previous playlist or the
                // service carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio202483_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again through the manager; an expanded one is
                    // not, because its expand request already asks the manager to save.
                    savePlaylist();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // After a load, blinking resumes if this playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    adoptPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio202483_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager's slot held no playlist.
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED and unknown actions end
            // here without any effect.
            if (!"com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665280.app722722.Radio202483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error changes the screen, by hiding refresh progress;
                        // save and load errors are left without a visible effect.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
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
}
