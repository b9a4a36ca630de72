/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, downloads
 * tracks through a bound AudioCacheService and mirrors the service's state in the playback
 * controls and time text. The playlist is either built from string-array resources in onCreate or
 * loaded or expanded by Radio235747_PlaylistManager, whose results come back as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop releases them, so service broadcasts only arrive between the two. The connection
 * callback, the receivers and updateAdapter share the playlist, the service reference and the
 * autoplay flags, and the first of them to see both a playlist and a service uses up the autoplay
 * request.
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
 * The activity is its own listener in three roles: it receives clicks from the play, pause and
 * stop buttons, row taps from the adapter through onTrackClick, and context-menu building through
 * onCreateTrackContextMenu. The adapter is created in updateAdapter with this instance passed for
 * each role.
 */
public class Radio235747 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppInfo. It is only used to put the app name
     * into share text when a track yields no text of its own.
     */
    int appId = -1;
    private int pendingRequestCode = -1; // -1 while no permission request is pending
    /**
     * Set together with pendingRequestCode. Every path that finishes, declines or cancels a
     * request resets both to -1. onActivityResult retries only when both are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why every use checks it first. onServiceDisconnected clears
     * only serviceBound and keeps this reference.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. The download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The list the screen shows. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, built
     * directly from resources in onCreate when the playlist is not expandable, and swapped for the
     * service's own instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int toolbarColor;
    private int themeColor = 0xdfffffff;
    private int themeAccent = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called. Together they stop onStart from binding twice, and they let onStop
     * unbind a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Takes the return value of bindService in onStart, so it is already true while the connection
     * is pending. onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * These three flags decide whether the ringtone, notification-sound and alarm entries are
     * added to a row's context menu and whether their selections are acted on. All three start
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both the share entry in the context menu and the handling of its selection.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false it removes the item.
     */
    private boolean shareInOptions = true;
    /**
     * Cancelled and cleared in onStop, so a pass over the cache never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on every blinker tick, so the time text alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main looper. Info lookups use
     * it to move dialog changes onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The views below are looked up lazily, and seekBar is looked up only when a Stopped state
     * arrives. onStop clears trackTitleView and seekBar so they are fetched again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshItem; // the ActionBarItem for refreshing

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. This keeps one registration per receiver at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private TextView trackTitleView;

    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. They are written in showTrackInfo, saved
     * in onSaveInstanceState and restored in onCreate, so a rotation can reopen the dialog with
     * the same content.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. A non-null value saved under GettingTrackInfo tells
     * onCreate that a lookup was in progress, and the progress dialog starts the lookup again when
     * it is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last live stream whose info lookup came back empty. isNewHtml compares
     * against it so that the same URL is not fetched again. It is written from a handler-posted
     * runnable and saved across instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources must be expanded by the playlist manager. It gates the refresh
     * action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. onServiceConnected or
     * updateAdapter clears it once it has been acted on.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Set when refresh progress is requested before the menu item exists. onCreateOptionsMenu
     * replays the request once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. Both of the dialog's closing listeners
     * reset it, so a closed dialog is not restored after a rotation.
     */
    boolean showingTrackInfo;
    /**
     * A track index taken from the AutoPlayTrack extra, or -1 for none. An explicit index takes
     * precedence over autoPlayFirst and is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * The last text passed to setTrackTitle. It is saved and restored across rotation, and the
     * Stopped handling compares it to the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheRequest;

    private static boolean sReady = true;

    /**
     * A single static instance shared by every instance of this activity and consulted by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the "listening to" share text for a track: its title, any details in
     * parentheses and, if the track is shareable, its URL.
     */
    private String getListeningText(AudioItem track) {
        // The result stays empty for a null track or one with neither title nor uri, and an empty
        // result returns "" so that callers can substitute the app name. A track with no title but
        // a uri uses the uri alone, without details.
        String result = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String detail1 = track.album;
                String detail2 = track.artist;
                String detail3 = track.year;
                boolean haveDetail1 = detail1 != null && detail1.length() > 0;
                boolean haveDetail2 = detail2 != null && detail2.length() > 0;
                boolean haveDetail3 = detail3 != null && detail3.length() > 0;
                // Details are joined with ", " in album, artist, year order and skip empty parts.
                // For example, title "Song", album "A", no artist and year "1999" gives "Song (A,
                // 1999)"; an artist alone gives "Song (B)".
                if (haveDetail1 || haveDetail2 || haveDetail3) {
                    String details = title + " (";
                    if (haveDetail1) {
                        details += detail1;
                        if (haveDetail2) {
                            details += ", " + detail2;
                        }
                        if (haveDetail3) {
                            details += ", " + detail3;
                        }
                    } else if (haveDetail2) {
                        details += detail2;
                        if (haveDetail3) {
                            details += ", " + detail3;
                        }
                    } else if (haveDetail3) {
                        details += detail3;
                    }
                    details += ")";
                    title = details;
                }

                // Only remote tracks get their uri appended after a space, because a local asset
                // path means nothing to the recipient of the share.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                result = title;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }

        // The finished text is wrapped in the listening_to format string, so callers receive a
        // complete sentence.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification sound and alarm. The pending values
     * are stored first because the rationale dialog callback and onRequestPermissionsResult read
     * them after this method has returned.
     */
    private void setAudioWithPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;

        // Writing a system sound needs external storage. Without the permission, the flow either
        // shows a rationale dialog or asks directly; with it, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio235747.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // The permission request reuses pendingRequestCode, so the
                                    // answer reaches the matching case in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This will show the permission request dialog
                                        ActivityCompat.requestPermissions(Radio235747.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Declining drops the pending request, so a later result does
                                    // not retry an action the user refused.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a tap outside counts as
                                // declining.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio235747.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already have permission, go ahead and do it
            switch (requestCode) {
                // Each code maps to a RingtoneManager type. Any other code does nothing here, but
                // the pending values are still cleared below.
                case 1:
                    setSystemSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. expiryAge is sent as the maximum
     * age in milliseconds: onCreate passes 86400000 (24 hours) on a plain start, and 0 when a
     * track info dialog is being restored. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long expiryAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.LOAD", null, this, Radio235747_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235747_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryAge);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the service is bound. It refreshes the controls, restarts the blinker if the
        // service is paused on this playlist, reconciles which playlist object both sides use, and
        // finally handles any pending autoplay request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service, which becomes the activity's
            // handle for every later playback call.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Do initialization that depends on AudioService
            updatePlaybackUi();
            // The blinker was stopped in onStop, so a paused state has to be shown again after
            // each rebind.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reflect the playback state from the service to the blinker
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure the service and activity agree on the playlist being used
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both sides describe the same list, the service's instance is kept
                    // because it holds the live playback position and state. The adapter is
                    // pointed at it so that row highlighting follows the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Keep the audio service playlist, since its state is preserved there
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's list
                    // so that later play requests have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track request takes precedence over autoPlayFirst. Both are cleared
                // so a later reconnect does not start playback again. As in updateAdapter,
                // playback starts only if the service is stopped, or is paused on some other list.
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesService);
                if (autoPlayTrack >= 0) {
                    // Explicitly requested autoplay of a track
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Returning here keeps autoPlayFirst from also starting track 0 after an
                    // explicit track has been requested.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is selected before this activity's own cache file is merged
            // into it. Reversing the two calls would merge into whatever file was selected before.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Do initialization that depends on CacheService
            cacheService.switchFile("audio_cache.dat"); // Shared cache for all activities
            cacheService.loadAndMerge("Radio235747_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A disconnect drops the pending cache request along with the bound flag.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the time text. The blinker is started on Paused and stopped on Preparing,
     * Playing and Stopped, and every stop is followed by making the view visible so that the text
     * is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it ends on its
     * own after a pause or stop. updatePlaybackUi starts it again. A position of -1 means there is
     * no position, and the text then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                // The next tick is posted on the seek bar when there is one and otherwise on the
                // time text view.
                if (seekBar != null) {
                    position = audioService.getPosition();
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
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The mode is written to both the activity's playlist and the service's playlist, because they
     * can be different objects. It is also stored by name under PLAYLIST_MODE with a synchronous
     * commit. Menu callers pass a null message so that no toast appears; the indicator button
     * passes one.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter rather than its playlist field, then updates the local
     * playlist and stores the mode by name under REPEAT_MODE.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton. Back or a tap
     * outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * At most one of play and pause is visible. Pause shows only when the service is playing this
     * activity's list, so playback of another list leaves the play button showing here.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a bound cache service or with an empty path; otherwise it checks the
     * file at the path the service maps this name to. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * A null URL returns false, so it is treated as already failed and no lookup is started for
     * it.
     */
    private boolean isNewHtml(String trackUrl) {
        // Whether the URL differs from the last one known to have failed
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * A fixed preference file name, separate from the activity's own getPreferences file that
     * savePosition and updateAdapter use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Clears the task fields at once so that a rotation does not restart the finished lookup. The
     * dialog work is posted to the handler, where it closes the progress dialog and opens the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() { // Show track info
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;
                    // StreamInfo.empty() is compared by identity and marks a lookup that produced
                    // nothing. In that case only the track title is shown and the status text is
                    // left empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        String summary = info.getSongTitle();
                        if (summary.length() > 0) {
                            // A non-empty song title is added below the track title after a blank
                            // line. For example, "Radio One" and "Song X" give "Radio One", an
                            // empty line, then "Song X".
                            trackTitle = track.title + lineEnd + lineEnd + summary;
                        } else {
                            trackTitle = track.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        status = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineEnd)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    } else {
                        trackTitle = track.title;
                        status = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // and shows only the title, stream status and description.
                    trackShoutcast = status;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2); // Shoutcast info
                    // An empty result for a live stream records its URL. The next info request for
                    // that stream then shows the dialog at once without fetching.
                    if (track.type.isLiveStream() && (info == null || info == StreamInfo.empty())) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows the given text as the track title and remembers it as the status text.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so onSaveInstanceState and the
        // Stopped handling still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * True only when a service reference and a playlist both exist and the service plays the same
     * list. The receivers and the controls use it to ignore playback that belongs to another
     * screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws for any other.
     * The result names the sound in error toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Request code 50 is what onActivityResult looks for. Confirming opens the system screen for
     * this package, and the pending values let onActivityResult retry the request when the user
     * comes back.
     */
    private void requestWriteSettings(int requestCode, int trackNumber) {
        final int code = 50;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // The settings screen is opened with a package: uri so that it shows
                            // the entry for this app.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                startActivityForResult(writeSettings, code);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Points the audio service at the given playlist, keeping the current track when the service plays an equivalent list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to the playlist field, so matches compares the
        // service's list with the new one. If they match, only the state is copied. If not, the
        // service must at least hold the same list in another form, and otherwise the method
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. For example, if index 4 holds a different item, the current
                    // item is searched for in the new list by item and then by uri; if it is found
                    // at 6, that becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 fails this check, so a track missing from the new list leaves
                    // that list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist and save it.
     */
    private void expandPlaylist() {
        // Builds a template playlist from the track resources and registers it as the manager's
        // current playlist before starting the EXPAND action. Shuffle is kept from getShuffleMode
        // and repeat is forced off. The manager saves the result because SAVE_AFTER_EXPANDING is
        // set, and the refresh progress runs until PLAYLIST_EXPANDED or an expand error arrives.
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235747_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235747/radio_playlist_722722_665280_235747";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio235747_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235747_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235747_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235747_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235747_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235747_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist, which keeps the
     * RecyclerView's state. The scroll position saved by savePosition is then restored, and any
     * pending autoplay request is handled if the service is already bound.
     */
    private void updateAdapter() {
        if (recycler == null) {
            // onCreate not called yet
            return;
        }
        // The adapter gets this activity three times, as context, track-click listener and
        // context-menu listener, plus the row layout.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235747));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore our position.
        SharedPreferences pref = getPreferences(0);
        // Position 0 is used when savePosition has not stored listIndex yet.
        if (pref != null) {
            int pos = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // With no service yet, both autoplay flags stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            boolean matchesService;
            // An explicit track plays only if the service is stopped, or is paused on some other
            // list. The request is used up either way.
            if (autoPlayTrack >= 0) {
                // An explicit track plays only if the service is stopped, or is paused on some
                // other list. The request is used up in either case.
                matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so an explicit track request also cancels
            // play-from-first.
            autoPlayFirst = false;
        }
    }

    /**
     * Get the shuffle mode preference
     *
     * @return the shuffle mode preference value
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // No stored preference is read here. The mode comes from the local playlist, then from the
        // service, and is SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, for example an empty
     * list) mapped to 0, along with the playlist's playback state and current index. It runs only
     * once layoutManager exists.
     */
    private void savePosition() {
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
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls, restores any saved dialog and menu state, and then either starts the
     * playlist manager or builds the playlist directly. Autoplay is requested here but carried out
     * later, once both the playlist and the service exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio235747_activity_title);

        // Inflate the play, pause and stop controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the radio controls. NO_ID lets the inflated root keep the id
        // from its own layout instead of taking the stub's. If inflation yields nothing, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is still null, and gets a listener only if
        // the layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list rows do not change the RecyclerView's own size, so it can skip relayout when
        // items change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = com.mivorio.dev665280.app722722.AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // The GettingTrackInfo parcelable exists only when a lookup was in progress at save time.
        // Its presence counts as dialog activity, just like ShowingTrackInfo.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags bring back the refresh item and its progress state after a rotation,
            // before the manager reports anything.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean notificationStarted = false;
        if (intent != null) {
            // An explicit track index comes from the launching intent. A launch from a
            // notification also turns off play-from-first below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notificationStarted = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !notificationStarted; // Don't autoplay when rotating, or if coming from a notification
        // While the manager is idle, an expandable playlist is loaded from its saved file, with
        // the result arriving by broadcast. Otherwise the playlist is built synchronously from the
        // resource arrays and shown at once.
        if (!Radio235747_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235747_track_types, R.array.Radio235747_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A restored track info dialog passes 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235747/radio_playlist_722722_665280_235747";
                Playlist.PlaylistExpander source = expander.fromResources(this, R.array.Radio235747_track_files, R.array.Radio235747_track_titles, R.array.Radio235747_track_descriptions, R.array.Radio235747_track_types);
                source.expandMode = Playlist.ExpandMode.AUTOMATIC;
                source.shuffleMode = getShuffleMode();
                source.repeatMode = Playlist.RepeatMode.OFF;
                source.id = getClass().getName();
                playlist = source.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh launch
            // recomputes expandability here because it has no saved flags, and an expansion in
            // progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235747_track_types, R.array.Radio235747_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio235747_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Until the toolbar reports a swatch, the controls take their text color from the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235747_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows a spinner while info is fetched. Both of dialog
     * 2's closing paths reset showingTrackInfo, so the dialog is not restored after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: { // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            }
            // Cancelling stops the lookup and clears the item, so a later save does not restart
            // it. removeDialog drops the cached dialog.
            case 3: { // Wait while fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills the sections from the track fields;
     * for dialog 3 it starts the info lookup, so a restored progress dialog restarts a lookup that
     * was interrupted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track info
                // Each section's heading, separator line and text are shown only when the matching
                // field is non-empty, and hidden with GONE otherwise, so no empty heading appears.
                // An empty title shows the track_has_no_title string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so that it runs after layout has measured the
                            // new text. An earlier scroll would be clamped against the old
                            // content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { // This will scroll to the restored position
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3: { // Wait while fetching track info
                // Three sources are used. Live streams go through StreamInfoTask2 unless their URL
                // failed before, app assets go through AssetInfoTask with an asset file
                // descriptor, and any other track goes through StreamInfoTask. Each result is
                // passed to showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream: fetch the stream info unless this URL failed before
                        if (isNewHtml(item.uri)) {
                            // The task is stored so that cancelling the dialog or destroying the
                            // activity can stop it.
                            trackInfoItem = item;
                            StreamInfoTask2.ResolveListener callback =
                                    new StreamInfoTask2.ResolveListener() {
                                        public void onResolved(StreamInfo result) {
                                            showTrackInfo(item, result);
                                        }

                                        public void onError(String url, int code) {
                                            // The failure reaches onResolved as StreamInfo.empty().
                                        }
                                    };
                            StreamInfoTask2 infoTask = new StreamInfoTask2(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            // A URL that failed before skips the network and shows the dialog with
                            // empty stream info straight away.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoCallback callback =
                                new InfoCallback() {
                                    public void onTrackInfo(TrackInfo result) {
                                        showTrackInfo(item, result);
                                    }
                                };

                        // Local tracks are app assets, resolved under playlist.folder when it
                        // is set. For example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            trackInfoTask = infoTask;
                            String path;
                            try {
                                path = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Give up, unable to get track info
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, for example after the lookup was cancelled, the
                    // progress dialog is removed right away.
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInOptions) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item. The shuffle cases leave it false
     * on purpose, and the repeat cases leave it false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";

                // The share text prefers the service's now-playing text unless it is the no_track
                // placeholder, and appends the uri for remote tracks. Without a current service
                // track it uses the playlist's selected track, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getListeningText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, com.mivorio.dev665280.app722722.AppInfo.getAppName(this, appId));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(i);
                handled = true;
                break;
            }
            // Stopping goes through a service intent rather than a direct call, so the service
            // handles it like any other stop request.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Repeat changes need a playlist. Without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;  // Also execute superclass code
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;  // Also execute superclass code
                break;
            // The scroll position is saved first, so updateAdapter can restore it once the
            // expanded playlist replaces the list.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item has no selection logic here; it shows the no_current_track message
                // every time.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private static String getEventName() {
        String name = "Radio".toLowerCase();
        return name + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The item is stored and the progress dialog is shown; the lookup itself starts when
            // that dialog is prepared.
            case 6: // Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Setting a system sound needs two grants in turn: write-settings first (API 23 and
            // later), then storage. The group id doubles as the request code that
            // setAudioWithPermission and onRequestPermissionsResult switch on.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            // Unlike the toolbar share, this shares the long-pressed row, with a toast when there
            // is no playlist or the row has no item.
            case 4: { // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            String title = getListeningText(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, com.mivorio.dev665280.app722722.AppInfo.getAppName(this, appId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Playback (local)
            case 14: // Playback
            case 15: { // Play
                // Plays the chosen row like a tap on it.
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // Pause
                // Don't allow pausing an unselected track
                boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                // Pausing is allowed only for the service's current track on this list, so
                // long-pressing another row cannot pause unrelated playback.
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // Stop
                // The same check as pause: only the current track of this list can be stopped from
                // its row.
                boolean active = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // Rewind
                // For the current track the player rewinds and its cached progress is reset. For
                // any other row only the cached progress is reset, which needs the cache service.
                // Either change redraws the list.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(pos), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Caching
            case 11: { // Download and play when done
                // Builds a PLAY intent for this row and wraps it in a PendingIntent, which the
                // cache service can fire once the download finishes. A second PendingIntent can
                // reload this playlist. Each PendingIntent gets a new IdGenerator request code, so
                // earlier ones with different extras are not reused.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String trackTitle = track.title;

                        Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235747_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio235747_PlaylistManager.createLoadIntent(this, "Radio235747_playlist.json");
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same request is sent as a DOWNLOAD intent with the PendingIntent
                                // as an extra.
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // As above, but without an autoplay intent, so the file is only stored.
            case 12: { // Download but don't play when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithDefaults(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: // Cancel download
                // Cancelling needs the bound service; there is no intent fallback, so it does
                // nothing while unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 19: // Delete download
                // Deletes the cached file, directly when bound and otherwise through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6: Info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                // Group 1: Ringtone
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // Group 2: Notification
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                // Group 3: Alarm
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share); // Group 4: Share
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int write_settings_request_result = 50;
        if (requestCode == write_settings_request_result) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    // -1 means: take the text color from the toolbar theme
    private void applyThemeColor(int titleTextColor) {
        // themeAccent is recomputed here, but only themeColor is applied to the views below.
        if (titleTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = titleTextColor;
        }

        themeAccent = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccent = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection even though no track is played
                    if (playlist != null) {
                        // Without active playback, the selection moves and the list is redrawn so
                        // the highlighted row follows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection even though no track is played
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF. For example, from ONE_TRACK one press
                // selects ALL_TRACKS.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the track
     * is not a live stream, and for ringtones that the device has telephony. Only then are the
     * track, the playlist folder and the sound type handed to SetRingtoneService.
     */
    private void setSystemSound(int trackNumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            final AudioItem track = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream can't be used as a system sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without telephony can't use a ringtone
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", track); // Parcelable
                intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The selection is updated even when no service is available, so the row highlights without
     * playing. trackTitleView is nulled so that updatePlaybackUi looks the view up again and sets
     * the now-playing title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The track is read from the adapter rather than from the playlist, so a position the
        // adapter does not have starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // Pass the playlist and track of the new item to the player
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            // Reached when a reference survives a disconnect. The play intent is reused for a new
            // bind, and the controls are refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Without the menu item yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            // Next time we make this menu item, show it in progress
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view and drops any pending request, so a later menu build does not
     * show stale progress.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // No longer pending if we were
        startProgressPending = false;
    }

    /**
     * Does nothing unless the service plays this list. The title is set only when trackTitleView
     * is null, which happens after playTrack or onStop. Position ticks start only while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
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
     * Every broadcast is ignored while the service plays some other list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    // Preparing resets the time to "0:00", shows the new title and already shows
                    // pause, so the button does not flicker while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        // Stop blinking so the time stays visible
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-per-second progress ticks.
                        updatePlaybackUi();
                        updatePlayPause(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPause(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Keep the No Track text, clear anything else
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The no_track placeholder is kept, but any other title is cleared
                            // once playback stops.
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows, since they show per-track playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Playback is stopped, so don't show the text
                    text = "";
                }

                // Empty text becomes the no_track placeholder. Text that arrives after playback
                // stopped is blanked unless the placeholder is already shown.
                setTrackTitle(text);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title and stay until the next state
                // or text change.
                String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist that the service referenced before this update decides ownership; a
            // service with no playlist also counts as playing this one. The loaded list keeps the
            // current shuffle mode, read from the old list before it is replaced, while repeat is
            // reset to OFF.
            if ("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check this while audioService references the old playlist.
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist candidatePlaylist = Radio235747_PlaylistManager.getCurrentPlaylist();
                if (candidatePlaylist != null) {
                    playlist = candidatePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded list is saved back through the manager right after it is shown.
                    savePlaylist();
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores the blinking for a paused service, as onServiceConnected does.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Reflect the playback state from the service to the blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check this while audioService references the old playlist.
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same as the loaded case, but without an explicit save, because the expansion was
                // asked to save its result itself. The refresh progress stops here even when no
                // playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist candidatePlaylist = Radio235747_PlaylistManager.getCurrentPlaylist();
                if (candidatePlaylist != null) {
                    playlist = candidatePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefresh();
            } else if ("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects the screen, by ending the refresh progress. Load
                // and save errors are ignored.
                String statusStr = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registers the playlist as the manager's current one before starting SAVE, the same hand-off
     * expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.action.SAVE", null, this, Radio235747_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235747_playlist.json");
        Radio235747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * This is called before onStop().
     */
    @Override
    protected void onPause() {
        // Saves the list position and playback state on each pause, so updateAdapter can restore
        // them on the next creation.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * This is called after onStop().
     */
    @Override
    protected void onDestroy() {
        // The lookup is cancelled so that its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235747.PlaylistManager.broadcast.ERROR");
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

        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistDisabled = Radio235747_PlaylistManager.readStatus(this);
            if (playlistDisabled == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistDisabled == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio235747_PlaylistManager.isSavingOrExpanding(this)) {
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

        // The blinker restarts from onServiceConnected when the service is rebound in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh(); // Defensively stop refreshing
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reads the activity's fields from a background thread, so activity must be assigned before
     * execute. It reports whether any cache entry changed, so that onPostExecute can redraw only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio235747 activity;

        // Reconciles each track's cache state with the files on disk and the player state
        @Override
        protected final Object doInBackground(Object[] params) {
            // With a service bound, each row's cache flag is checked against the file on disk,
            // queued items are started when auto-download is on, and PLAYING or STREAMING marks
            // move to STOPPED on rows that are no longer current. Without a service, only the
            // flags are checked.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), so no row counts as
                    // current and every playing mark is cleared.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackTag = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemDownloaded(trackTag)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackTag);
                                if (cacheItem.downloaded) {
                                    // A set downloaded flag survives only while caching is enabled
                                    // and the file still exists. For example, a deleted file
                                    // clears the flag.
                                    if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackTag, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired either way:
                                    // the flag is set when the file is present, and otherwise the
                                    // state drops to NONE.
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackTag, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackTag, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isOurPlaylist || !isCurrent)) {
                                    // No longer the playing track
                                    activity.cacheService.setItemStatus(trackTag, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Keep the play/pause state in sync with the player
                            if (isOurPlaylist && isCurrent) {
                                // The current row follows the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused. A stopped player leaves the row
                                // untouched.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(trackTag, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackTag = item.uri;
                            if (activity.cacheService.isItemDownloaded(trackTag)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackTag);
                                if (cacheItem.downloaded) {
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackTag, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackTag, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackTag, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the task is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled task that changed something and while
            // the RecyclerView still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
