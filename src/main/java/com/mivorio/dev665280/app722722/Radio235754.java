/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and per-track caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * playlist manager service. Those results come back as local broadcasts that
 * PlaylistManagerReceiver turns into the playlist field, the adapter and the service's list.
 * Playback changes reach the UI in two ways: AudioServiceReceiver broadcasts, and the service
 * connection callback, both of which end in syncPlaybackUi and updatePlayPauseButtons. onStart
 * binds the services and registers the receivers, and onStop releases them, so the audioService
 * and cacheService references are only live between those two calls. A per-track context menu
 * opens the track info dialog, runs the permission chain for setting a ringtone, shares the track,
 * or controls the cache.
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

public class Radio235754 extends MivorioActivity
                    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                    PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker. It is used only by
     * isParentReachable, which passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper =
        new MivorioActivity.ParentChecker();

    // Activity Intent/Bundle extras
    protected static final String EXTRA_FROM_NOTIFICATION =
        "fromNotification";

    // Receiver keys
    protected final static String ORIGIN_KEY = "Radio";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The managed-dialog ids are shared by showDialog, onCreateDialog and onPrepareDialog.
     * Preparing the downloading dialog is what starts the metadata fetch, and showTrackInfo later
     * swaps it for the info dialog.
     */
    private static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;

    // Saved instance state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Every key from here to STATUS_TEXT_KEY is written in onSaveInstanceState and read back in
     * onCreate. Together they let the track info dialog, any pending metadata fetch,
     * refresh-progress flags and the status line survive recreation.
     */
    private static final String LAST_BAD_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Saved settings keys
    protected static final String LIST_INDEX_PREF_KEY = "listIndex";
    /**
     * These keys live in this activity's private preferences and are written by
     * saveScrollAndState. Within this class, only the list index is read back, by updateAdapter,
     * to restore the scroll position.
     */
    protected static final String PLAYER_STATE_PREF_KEY = "playerState";
    protected static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

    // Private constants
    protected static final int PROGRESS_UPDATE_MSEC = 1000;

    // Colors
    int appColor = -1;
    /**
     * Set by onToolbarSwatchReady when the swatch supplies a colour other than -1. It is then used
     * as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * applyToolbarTheme overwrites this, either from the toolbar theme's text colour or from the
     * colour it is given. It tints the play, pause and stop images and colours the title and time
     * text.
     */
    private int controlColor = -536870913;
    /**
     * applyToolbarTheme recomputes this from controlColor through ThemeUtils whenever the toolbar
     * theme attribute resolves.
     */
    private int tintColor = -536870913;

    // Permission request IDs
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Each id has three roles. It is stored in pendingPermissionType, it is the requestCode for
     * requestPermissions, and it is mapped to a RingtoneManager type both in
     * requestStoragePermissionAndSet and in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    // Private data
    private int pendingPermissionType = -1;
    /**
     * When this and pendingPermissionType are both -1, no ringtone request is waiting.
     * onActivityResult resumes the chain only when both are set. Every cancel, denial, completion
     * or permission result resets them.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled in by audioServiceConnection and cleared in onDestroy. Every use checks it for null
     * because the binder's reference may have gone.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only while its field is null, which stops a second onStart from registering it
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created once and reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * True only for a fresh creation that did not come from a notification. It is consumed once,
     * by onServiceConnected or updateAdapter, whichever runs when both the playlist and the
     * service are present.
     */
    private boolean autoPlayOnStart;
	/**
	 * Set when the connection callback arrives and cleared in onServiceDisconnected and onStop.
	 * playTrack uses it to choose between syncing the UI at once and binding first.
	 */
	private boolean isBound = false;
	/**
	 * Set as soon as bindService is issued, and cleared only in onStop. This stops onStart and
	 * playTrack from binding a second time while the first connection is still on its way.
	 */
	private boolean bindPending = false;
    private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * Remembers a request to show refresh progress that came before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Holds the last text given to setTrackTitle, kept even when the view is missing, so it can be
     * saved and restored. The receivers compare it against the no_track string.
     */
    private String statusText;
	/**
	 * Non-null only when refreshNeeded was true when the options menu was created. Otherwise the
	 * refresh item is removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable. It decides whether the refresh action stays in the
	 * options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Comes from the "AutoPlayTrack" intent extra, and -1 means none. When set, it takes priority
	 * over autoPlayOnStart, and it is reset to -1 after one attempt whether or not playback
	 * started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Worked out from the track type and file arrays. It decides whether the playlist goes through
	 * the manager service (load, expand, save) or is built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Gates both the Share entry in the context menu and its handling in onContextItemSelected.
	 */
	private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the Share action and shows it as an always-visible
     * icon, or removes it.
     */
    private boolean shareAvailable = true;
	/**
	 * These three flags start false and gate both the matching context menu entries and their
	 * handling in onContextItemSelected, so with these values no set-sound entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
    /**
     * The visibility the time view gets on the next blink tick. The blink runnable flips it each
     * time it runs.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity, so it posts to the main thread. Background metadata callbacks use
     * it to touch dialogs and views there.
     */
    private final Handler handler = new Handler();
	/**
	 * Set true when a non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean configChanging;
    /**
     * The display rotation recorded at the end of onCreate, or -1 if no display was returned.
     */
    private int rotation = -1; // display rotation at creation

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. Its get() can return null, which is
            // why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            isBound = true;
            // Updates the title, time and buttons first, so they show whatever the service is
            // already doing before any autoplay decision is made.
            syncPlaybackUi();
            // A service that is paused on this playlist starts the time blinking again, because
            // the blinker was stopped in onStop.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Make sure our playlist is OK
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list.
                // Autoplay is switched off so handing it over does not start sound by itself.
                if (serviceList == null || serviceList.size() == 0) {
                    // Set the service playlist from saved settings
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // Use the same settings as the service
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Playback may start only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist gives false, so
                // the user's paused track is not overridden.
                boolean canStart = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track wins over the generic start flag. Both flags are cleared even
                // when canStart is false, so autoplay is tried only once per creation.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {   // So we don't interrupt if it is already playing
                    // Start playing immediately
                    if (canStart) {
                        // Generic autoplay starts from the first track, index 0.
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			isBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRequest cacheStatusChecker;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference is dereferenced without a null check here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, and then the
            // activity-specific file is loaded and merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio235754_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the status checker means no stale cache request survives a lost connection.
            cacheBound = false;
            cacheStatusChecker = null;
        }
    };

    // Blinks the current time while paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Flips the time view each tick. Every place that stops the blinker also forces the
            // view back to visible, so the time does not stay hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs once per PROGRESS_UPDATE_MSEC and reposts itself only while the service reports
            // playing. A pause or stop therefore ends the loop, and syncPlaybackUi starts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the time shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes to whichever view this branch uses, the seek bar here
                        // and the time view in the branch below.
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MSEC);
                    }
                }
                else {
                    // Same as above for layouts without a seek bar: only the time text is updated.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, PROGRESS_UPDATE_MSEC);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from title, album, artist and year. For example, title "Song", album
     * "A", artist "B" and no year give "Song (A, B)". A web URL is added after a space. Without a
     * title, only the URL is used. The result is passed through the listening_to string unless
     * it is empty, which gives an empty string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        // Assemble now playing text from the item details
        String message = "";
        if (ai != null) {
            String title = (ai.title);
            if (title != null && title.length() > 0) {
                String album = ai.album;  // could be empty
                String artist = ai.artist; // could be empty
                String year = ai.year;   // could be empty
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                message = title;
                // Builds the bracketed part in album, artist, year order and puts ", " only
                // between the parts that are present. For example, artist "B" and year "1999" with
                // no album give "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // Only remote items get their URI appended. A local or asset item shares just its
                // title part.
                if (ai.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message +=  ai.uri;
                }
            }
            else {
                // With no title, the URI is used as it is, whether or not the item is remote.
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    message = ai.uri;
                }
            }
        }
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        // Check if we have permission
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We have permission, do the work
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else {
            // After an earlier refusal, the rationale dialog is shown first. Its positive button
            // asks again, using pendingPermissionType as the request code so
            // onRequestPermissionsResult can map it back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface q, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Try asking again
                                    ActivityCompat.requestPermissions(Radio235754.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Give up
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface q) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else {
                // We can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the saved playlist file. maxAge is in milliseconds;
        // onCreate passes 86400000, which is 24*60*60*1000 or one day, or 0 while track info is
        // showing or pending. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent managerIntent = new Intent(
            "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.action.LOAD",
            null, this, Radio235754_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
            "Radio235754_playlist.json");
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(managerIntent);
    }

    /**
     * showTrackInfo fills these values and onPrepareDialog reads them. They are also saved and
     * restored, so an open info dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info the progress dialog is fetching. It is set before showDialog so
     * onPrepareDialog knows what to fetch, and it is saved as a parcelable so the fetch starts
     * again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * The URI of the last live stream whose info came back empty. differsFromLastBad compares
     * against it, so the same stream is not queried again. It is volatile because a background
     * callback path can write it.
     */
    volatile String lastBadHtml;

    private void showTrackInfo(final AudioItem ai, final StreamInfo streamInfo) {
        // Reset the task and pending item so we can run again
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Callers include background task callbacks, so all dialog and field work is posted to
            // the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                Radio235754.this.removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                String streamInfoText;
                // StreamInfo.empty() is compared by identity and treated as "no data", exactly as
                // a null result is.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    trackInfoTitle = ai.title;
                    if (streamInfo.getSongTitle().length() > 0) {
                        // The stream's current song goes two line breaks below the station title.
                        // For example, title "Jazz" and song "Tune" give "Jazz", a blank line,
                        // then "Tune".
                        trackInfoTitle += newLine + newLine
                            + streamInfo.getSongTitle();
                    }
                    // Status 0 reads as offline and anything else as online. Listener counts,
                    // peak, maximum and bitrate follow, one per line.
                    streamInfoText =
                        getString((streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)) + newLine
                        + getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                        + getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + newLine
                        + getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + newLine
                        + getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
                } else {
                    trackInfoTitle = ai.title;
                    streamInfoText = "";
                }
                trackInfoShoutcast = streamInfoText;

                // These fields are always empty here
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = ai.description;
                trackInfoScrollY = 0;

                // Show the dialog again
                trackInfoShowing = true;
                Radio235754.this.showDialog(TRACK_INFO_DIALOG);

                // An empty result records this URI, so the next request for the same stream skips
                // the network and shows what is known.
                if (streamInfo == StreamInfo.empty()) {
                    lastBadHtml = ai.uri;
                }
            }});
        }
    }

    boolean trackInfoShowing;
    private View trackInfoView;

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to okListener, which tells them apart by the which argument. Back or
        // a touch outside goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service is playing this activity's playlist;
        // playing someone else's list shows play. When both buttons are found, exactly one of them
        // is visible.
        boolean showPause = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)Radio235754.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)Radio235754.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastBad(String contentHash) {
        // A null URI gives false, so onPrepareDialog shows the known info instead of starting a
        // fetch.
        return (contentHash != null && !contentHash.equals(lastBadHtml));
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the current playback state. Its activity field must be set before execute. The Boolean
     * result says whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio235754 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean showCacheStatus = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingOurPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so isSameAs
                    // is expected to match no track in this playlist.
                    AudioItem nowPlaying = (isPlayingOurPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty());

                    listChanged = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked on every track so that cancel(true) from onStop ends the loop
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean nowPlayingItem = audioItem.isSameAs(nowPlaying);
                            // Only items the cache service reports as downloaded go through the
                            // disk checks.
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    // The file counts as present only when cache status display is
                                    // on and a named cached file exists. With caching disabled,
                                    // exists is false, so every downloaded flag is cleared.
                                    boolean exists = (showCacheStatus && activity.cacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                    && new File(activity.cacheService.getCachedPath(
                                        item.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (showCacheStatus && activity.cacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.cacheService.getCachedPath(
                                            item.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // Treat "Queued" differently,
                                // not a flag but a user action requesting
                                // a download
                                CacheItem.CacheState status = item.state;
                                // QUEUED is a user's request for a download. It is started here
                                // only when auto-download is on and the item is downloadable and
                                // not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // one now playing from this list is reset to STOPPED.
                                    if (!isPlayingOurPlaylist || !nowPlayingItem) {
                                        // Reset player state when nothing is playing
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // Set status on the playing item
                            if (isPlayingOurPlaylist) {
                                if (nowPlayingItem) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            status = CacheItem.CacheState.STREAMING;
                                        }
                                        else {
                                            status = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        status = CacheItem.CacheState.PAUSED;
                                    }
                                    else {
                                        // Neither playing nor paused, done with this item
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(url, status);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the disk reconciliation runs and no
                    // playback states are touched.
                    listChanged = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    boolean exists = (showCacheStatus && activity.cacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.cacheService.getCachedPath(
                                            item.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (showCacheStatus && activity.cacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(activity.cacheService.getCachedPath(
                                        item.fileName)).exists());
                                    if (exists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            // A cancelled task or a missing list view skips the redraw. notifyDataSetChanged
            // repaints every row because the task does not track which ones changed.
            if (!this.isCancelled() && listChanged && activity.playlistView != null) {
                RecyclerView.Adapter trackList = activity.playlistView.getAdapter();
                if (trackList != null) {
                    trackList.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped without a toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Create toast (only once!)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 means "derive from theme": the toolbar theme's text colour is used. If the theme
        // attribute does not resolve to a theme (0), controlColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }

        // Colorize images and navigation views
        tintColor = controlColor;
        // tintColor comes from controlColor adjusted by the toolbar theme. If the attribute does
        // not resolve, it is simply a copy of controlColor.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }

        // Each control is looked up again and skipped if it is missing from the inflated layout.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // Checks run in a fixed order: external storage mounted, playlist present, valid index,
        // not a live stream, and telephony present for the ringtone type only. Each failure ends
        // in its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The actual work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type. Its result comes back as
                        // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent rintent = new Intent(this, SetRingtoneService.class);
                        rintent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                        rintent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        rintent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(rintent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeStr) {
        // The view is looked up lazily. onStop does not clear this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is moved first so that the service, which receives this same
            // playlist object, and the list highlight agree on the track.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter. The adapter must already be attached, otherwise ai
        // stays null and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem)adapter.getItem(trackIndex);
        }
        if (ai != null && audioService != null) {
            // The playlist is handed over and autoplay switched off, then an explicit play action
            // carrying the index is sent. This replaces whatever the service was playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi, which sets the title only when
            // this reference is null, write the new track's title.
            trackTitleView = null;
            if (isBound) {
				syncPlaybackUi();
            }
            else {
                // Once the service is bound it will sync the playback UI
				bindPending = true;
                bindService(intent,
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even if the view is missing, so onSaveInstanceState still keeps it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String ringtoneTypeName(int type) {
        // The type argument is reused to hold the string resource id. Any value other than the
        // three RingtoneManager types throws IllegalArgumentException, so callers must pass one of
        // them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    private static String getEventKey() {
        // Lowercasing "Radio" gives "radio_event".
        return ORIGIN_KEY.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Uses the application context, so the intent does not hold on to this activity.
        Intent managerIntent = new Intent(
            "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(),
            Radio235754_PlaylistManager.class);
        // Builds an empty playlist template with the same settings as the resource path in
        // onCreate. Repeat is off, shuffle comes from getShuffleMode, and the id is the class
        // name, so the expanded list counts as the same playlist as the one built in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235754/radio_playlist_722722_665280_235754";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        // The template goes to the manager through its static holder, while the intent carries
        // only the resource array ids and the file name.
        Radio235754_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio235754_track_files);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio235754_track_titles);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio235754_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio235754_track_types);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
            "Radio235754_playlist.json");
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // The manager expands, saves the result and broadcasts PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status. Both of those hide the progress shown below.
        startService(managerIntent);

        showRefreshProgress();
    }

    private void updateAdapter() {
		// onCreate sets playlistView before any call here, so this guard only protects against an
		// early call.
		if (playlistView == null) {	// Should never happen
			return;
		}
		// The adapter is created once. Later playlists are swapped in through setPlaylist, which
		// keeps the RecyclerView from resetting.
		if (playlistView.getAdapter() == null) {
    		// Create and attach the adapter
    		playlistView.setAdapter(new PlaylistAdapter(this, this,
    			this, playlist, R.layout.audio_list_row_radio235754));
		}
		else {
		    // Adapter already exists, so tell it about the latest playlist
		    // rather than recreating it.
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore last scroll position if it exists
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(Radio235754.LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // This is the same one-shot autoplay rule as in onServiceConnected. Whichever comes
        // second, the playlist or the service connection, is the one that starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean autoPlay = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on a different playlist. A
                // pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {   // So we don't interrupt if it is already playing
                boolean autoPlay = playlist.isSamePlaylist(
                    audioService.getPlaylist());
                // Start playing immediately
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
	}

	private SharedPreferences getSettingsPrefs() {
		// The preferences file shared under the AudioActivity name holds the PLAYLIST_MODE and
		// REPEAT_MODE values written by the setters below.
		return this.getSharedPreferences(
		    "com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The order of sources is: the local playlist, then the service, then SEQUENTIAL when
		// neither exists.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				// Fall back on shuffle off
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the local list and the service's list are updated, and after adoption these can be
		// one object. The name is then saved with commit, which writes synchronously. shuffleMode
		// must not be null because name() is called on it.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}
		SharedPreferences pref = getSettingsPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter rather than a field, then the local
		// playlist copy is updated and the choice saved.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getSettingsPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void saveScrollAndState() {
	    // Save track location if available
		if (layoutManager != null) {
		    // Find top row
		    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (position == RecyclerView.NO_POSITION) {
		        position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    // Save current position
                    editor.putInt(Radio235754.LIST_INDEX_PREF_KEY, position);
                    // Player state and current index are saved only when a playlist exists. The
                    // scroll index is saved regardless.
                    if (playlist != null) {
                        editor.putString(Radio235754.PLAYER_STATE_PREF_KEY,
                            playlist.playbackState.name());
                        editor.putInt(Radio235754.CURRENT_TRACK_PREF_KEY,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // This is the gate for most playback UI work. It is true only when the service holds a
        // playlist that isSamePlaylist says equals this activity's.
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showRefreshProgress() {
        boolean pending;
        // Expanding the refresh action view shows the progress. Without a menu item yet, the
        // request is remembered, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Show progress once the refresh action exists
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static setter before the service is started.
        Intent managerIntent = new Intent(
            "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.action.SAVE", null,
            this, Radio235754_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
            "Radio235754_playlist.json");
        Radio235754_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant. Older versions need
        // none.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager manager =
            (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Brings the service's playlist in line with the given list
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's but isSamePlaylist says it
                // is the same playlist as list, the track the service is really on is carried
                // over. A different playlist returns early, and the service keeps its own list.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    // Make sure we use the currently playing track
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it points at the item it is playing.
                    // Otherwise the item is looked up in list, first by identity and then by URI.
                    // For example, a service index of 3 whose item now sits at 5 in list resolves
                    // to 5.
                    if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            trackIndex = list.indexOf(ai);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for list, leaves list's current index
                    // unchanged.
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes on the service's playback state, so the UI shows the real
                // state after the swap.
                list.playbackState = audioService.getState();
            }
            // Tell the service what playlist to use
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices, which mean no valid row, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        // Analytics event key and title
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, final int trackIndex) {
        // Pop up the playlist context menu
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_MENU_ID, trackIndex,
                    0, R.string.audio_context_menu_track_info);
            }
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(SETRINGTONE_RINGTONE_MENU_ID, trackIndex,
                    0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(SETRINGTONE_NOTIFICATION_MENU_ID, trackIndex,
                    0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(SETRINGTONE_ALARM_MENU_ID, trackIndex,
                    0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(SHARE_MENU_ID, trackIndex,
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235754_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The only activity we call is for the WRITE_SETTINGS permission
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Check if we got permission and if so try to do the work we wanted to do
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(
                        pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                // Give up
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play resends the current playlist and starts from its current index, or 0 with no
            // playlist. Unlike playTrack, autoplay is not switched off here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE",
                        3);
                    startService(intent);
                    // Analytics event key and title
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, it steps the track itself. Otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle between shuffle modes
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Step through repeat modes
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = -1;
        int itemId = item.getItemId();
        // The item id holds the track index and the group id holds the action. -1 means the item
        // did not come from the track menu and goes to super.
        if (itemId != -1) {
            trackIndex = itemId;
            itemId = item.getGroupId();
            Intent intent;
            switch (itemId) {
                case TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            // Pop up a progress dialog while we get the track info
                            pendingItem = ai;
                            showDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case SETRINGTONE_RINGTONE_MENU_ID:
                    if (ringtoneAllowed) {
                        // Setting a sound needs two grants, in order: system write settings first,
                        // then storage. Without the first, the settings screen is opened and
                        // onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                trackIndex);
                        }
                        return true;
                    }
                    break;
                case SETRINGTONE_NOTIFICATION_MENU_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                case SETRINGTONE_ALARM_MENU_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,
                                trackIndex);
                        }
                        return true;
                    }
                    break;
                case SHARE_MENU_ID:
                    if (shareAllowed) {
                        intent = null;
                        int message = 0;
                        if (playlist != null) {
                            AudioItem nowPlaying = playlist.getItem(trackIndex);
                            if (nowPlaying != null) {
                                String sharing = buildNowPlayingText(nowPlaying);
                                // A track with no title or URI is shared with the default text
                                // that names the app.
                                if (sharing.length() == 0) {
                                    // No description, use default text
                                    sharing = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharing);
                            }
                            else {
                                message = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            message = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (message != 0) {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    break;
                // Download, then play: a play intent for this track and playlist is wrapped as an
                // immutable PendingIntent that the cache service fires once the download finishes.
                case CACHE_AUTOPLAY_MENU_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents, which both target services, are not
                            // merged into one.
                            int requestId = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.mivorio.dev665280.app722722.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra(
                                "com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE",
                                3);
                            if (p != null) {
                                playIntent.putExtra(
                                    "com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                    p.id);
                            }
                            playIntent.putExtra(
                                "com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio235754_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                    "com.mivorio.dev665280.app722722.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the audio service reload the saved
                            // playlist file if it needs the list later.
                            Intent loadIntent = Radio235754_PlaylistManager.createLoadIntent(
                                this, "Radio235754_playlist.json");
                            playIntent.putExtra(
                                "com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                // Download first, then play
                                if (cacheService != null) {
                                    cacheService
                                        .download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Without a bound cache service, the same download is
                                    // requested through an explicit intent carrying the URI, the
                                    // autoplay flag and the PendingIntent.
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(cacheIntent);
                                }
                                // Analytics event key and title
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CACHE_AUTODOWNLOAD_MENU_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Background download without autoplay, with the same downloadable and
                        // not-live-stream limits as above.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService
                                    .downloadWithDefaults(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case CACHE_CANCEL_MENU_ID: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService
                                .cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case STREAM_PLAY_MENU_ID:
                case STREAM_AUTOPLAY_MENU_ID:
                    playTrack(trackIndex);
                    // Analytics event key and title
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case STREAM_PAUSE_MENU_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only on the track that is current in this playlist
                        // while the service holds it. Other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STREAM_STOP_MENU_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CACHE_RESET_MENU_ID:
                    if (audioService != null && playlist != null) {
                        // Reset caching status
                        boolean updateNow = false;
                        // For the playing track, the player position is reset as well as the
                        // cached progress. Otherwise only the cache progress goes back to 0. The
                        // list is redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // This is the item playing, so reset the player too
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                    playlist.getUri(trackIndex), 0);
                            }
                            updateNow = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(
                                playlist.getUri(trackIndex), 0);
                            updateNow = true;
                        }
                        if (updateNow) {
                            RecyclerView.Adapter adapter =
                                this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE_MENU_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes through the bound service, or through a DELETE intent when
                            // the service is not bound.
                            if (cacheService != null) {
                                cacheService
                                    .deleteCached(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // Stored first so onActivityResult can resume with the same type and track after the
        // system settings screen closes.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface q, int which) {
                    switch (which) {
                        // Opens the system write-settings screen for this package. The result
                        // comes back to onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch setup screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                            Radio235754.this.startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Give up
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface q) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235754_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // Assumes the content layout has the recycler. It is dereferenced at once, and
        // updateAdapter depends on it.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // getAppName later turns this value back into the app name used in share text.
        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A pending metadata item counts like an open dialog, so the playlist load below does
            // not use the one-day maximum age.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the previous status line back on the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay happens only for a first creation not opened from a notification. Recreation
        // and notification launches keep the current playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and shows up later through a broadcast. A fixed playlist is built here from the
        // four resource arrays and attached at once.
        if (!Radio235754_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235754_track_types,
                R.array.Radio235754_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235754/radio_playlist_722722_665280_235754";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Radio235754_track_files,
                    R.array.Radio235754_track_titles,
                    R.array.Radio235754_track_descriptions,
                    R.array.Radio235754_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        }
        else {
            // While the manager is still working from an earlier instance, this one only works out
            // the flags, and only on a first creation; restored values are kept otherwise. If the
            // manager is expanding, refresh progress is shown and the result arrives through the
            // receiver.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235754_track_types, R.array.Radio235754_track_files);
            }
            if (Radio235754_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
                // trackInfoShowing.
                trackInfoView =
                    LayoutInflater.from(Radio235754.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int button) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            case DOWNLOADING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch and removes the dialog so it is built fresh next
                    // time. With no task running, nothing is cleared.
                    @Override
                    public final void onCancel(DialogInterface q) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Radio235754.this.removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as a toolbar icon when available, otherwise removed from the menu.
        if (shareAvailable) {
            // Make Share appear to be a button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Any progress requested before
        // the menu existed is replayed here.
        if (refreshNeeded) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressPending) { // Show progress if pending
    			showRefreshProgress();
    		}
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result of super, called with the inflater and a false flag, decides whether the menu
        // is shown.
        handled |= super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
				// The scroll position and state are saved first so updateAdapter can restore the
				// top row after the expanded playlist arrives.
				saveScrollAndState();
				expandPlaylist();
            	// Analytics event key and title
            	getEventKey();
            	getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the item is still passed to super
				// after the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
                // Tell user what they are listening to
                String sharing = "";
                // If playing, use service values
                String podcastTitle = "";
                AudioItem podcastItem = null;
                // When the service has a current track, its now-playing text is used even if it
                // belongs to another playlist; a no_track placeholder is skipped. A remote item
                // then gets a space and its URI.
                if (audioService != null
                    && audioService.hasCurrentTrack()) {
                    // Get title
                    podcastTitle = audioService.getNowPlayingText();
                    if (podcastTitle != null && podcastTitle.length() > 0
                        && !podcastTitle.equals(getString(R.string.no_track))) {
                        sharing = getString(R.string.listening_to, podcastTitle);
                    }
                    // Get link
                    podcastItem = audioService.getCurrentItem();
                    if (podcastItem != null
                        && podcastItem.isRemote()) {
                        if (sharing.length() > 0) {
                            sharing += " ";
                        }
                        sharing += podcastItem.uri;
                    }
                }
                else {
                    // Without a current service track, the text is built from this playlist's
                    // current item through buildNowPlayingText.
                    if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                        podcastItem = playlist.getCurrentItem();
                        sharing = buildNowPlayingText(podcastItem);
                    }
                }
                // If no message available, use the default text
                if (sharing.length() == 0) {
                    sharing = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharing);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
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

    @Override
	protected void onPause() {
		super.onPause();

        // Save our playlist and service position
        saveScrollAndState();

        configChanging = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call before dialog is shown
        super.onPrepareDialog(id, dialog);
        // Runs every time a managed dialog is shown, because the system reuses the dialog that
        // onCreateDialog built.
        if (id == TRACK_INFO_DIALOG) {
            // Set up the dialog
            if (trackInfoShowing && trackInfoView != null) {
                TextView text;
                View heading;
                View line;
                // Title
                text = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(
                            R.string.track_has_no_title));
                }
                // Artist
                heading = trackInfoView
                    .findViewById(R.id.artist_heading);
                line = trackInfoView
                    .findViewById(R.id.artist_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its value
                // is non-empty and hidden together otherwise. Artist, album and year stay hidden
                // after showTrackInfo blanks them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Album
                heading = trackInfoView
                    .findViewById(R.id.album_heading);
                line = trackInfoView
                    .findViewById(R.id.album_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Year
                heading = trackInfoView
                    .findViewById(R.id.year_heading);
                line = trackInfoView
                    .findViewById(R.id.year_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Metadata
                heading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Details
                heading = trackInfoView
                    .findViewById(R.id.description_heading);
                line = trackInfoView
                    .findViewById(R.id.description_line);
                text = (TextView)trackInfoView
                    .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll takes place after layout, when the restored
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DOWNLOADING_TRACK_INFO_DIALOG) {
            // See if we have a pending item
            final AudioItem ai = pendingItem;
            if (ai != null) {
                // Live streams are queried with StreamInfoTask2 unless this URI came back empty
                // last time, in which case the known info is shown at once. Errors come back
                // through onResolved with the empty value.
                if (ai.type.isLiveStream()) {
                    if (differsFromLastBad(ai.uri)) {
                        this.pendingItem = ai;
                        StreamInfoTask2.ResolveListener callback =
                            new StreamInfoTask2.ResolveListener() {
                            @Override
                            public void onResolved(StreamInfo streamInfo) {
                                showTrackInfo(ai, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failure reaches onResolved as StreamInfo.empty().
                            }
                        };
                        metadataTask = new StreamInfoTask2(callback);
                        metadataTask.execute(new String[] {ai.uri});
                    }
                    else {
                        // Show what we know
                        showTrackInfo(ai, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingItem = ai;
                    InfoCallback callback =
                        new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo streamInfo) {
                            showTrackInfo(ai, streamInfo);
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. For example,
                    // folder "radio" and URI "a.mp3" open "radio/a.mp3". An IOException shows the
                    // dialog with just the known info.
                    if (ai.isAsset()) {
                        metadataTask = new AssetInfoTask(callback);
                        try {
                            String descriptionFilename = ai.uri;
                            String audioFilename = playlist != null ? playlist.folder : null;
                            if (audioFilename != null && !("".equals(audioFilename))) {
                                descriptionFilename =
                                    audioFilename + "/" + descriptionFilename;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(descriptionFilename);
                            ((AssetInfoTask)metadataTask).execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ex3) {
                            ex3.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                        showTrackInfo(ai, StreamInfo.empty());
                                    }});
                            }
                        }
                    }
                    else {
                        // Non-live, non-asset items are looked up with StreamInfoTask using the
                        // item URI.
                        metadataTask = new StreamInfoTask(callback);
                        metadataTask.execute(new String[] {ai.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after the fetch has already finished, the
                // progress dialog is removed from a posted runnable rather than during its own
                // preparation.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                    removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                }});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // A grant sets the sound for the stored track. A denial just falls through to the
                // cleanup below.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtone(pendingPermissionTrack,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Whatever happened, clean up the pending permission
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are checked again. An EXPANDED status leads to a fresh
		// expansion, and SAVED reloads the file if it is more than a day old.
		if (playlistExpandable) {
			AdLoader.reset();
    		// Check playlist status
    		PlaylistStatus result = Radio235754_PlaylistManager.readStatus(this);
    		if (result == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		}
    		else {
            	// Check if the saved file is too old
        		if (result == PlaylistStatus.SAVED) {
                    loadPlaylist(1*24*60*60*1000L);	// 1 day
        		}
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
        // Records that the activity is being recreated for a configuration change. onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is outstanding, so onCreate can start the
        // progress dialog's fetch again.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the last recorded value is saved.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_KEY, progressPending);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed each start, so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending makes sure one bind is issued per start. The START intent carries the player
        // type, and auto-create brings the service up if it is not running.
        if (!this.isBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            this.bindService(intent,
                audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!this.cacheBound) {
            // bindService's return value becomes cacheBound. A failed bind leaves it false, so the
            // next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager only when its field is null.
        // onStop unregisters it and sets the field back to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver,
                    filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Does nothing until audioService is set. If the service is still alive from an earlier
        // start, this brings the title, time and buttons up to date.
        syncPlaybackUi();
    }

    @Override
	protected void onStop() {
		super.onStop();
		// The blink is stopped and the time forced visible so the view is not left hidden.
		// onServiceConnected restarts the blink if the service is still paused.
		if (timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Save our playlist
		if (playlistExpandable
			&& !Radio235754_PlaylistManager.isSaving(this)) {
        	savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether the connection arrived or is still pending, and clears both flags so the
        // next onStart binds afresh.
        if (isBound || bindPending) {
            this.unbindService(audioServiceConnection);
            isBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are forgotten, so the next syncPlaybackUi looks up the title view again and
        // rewrites it.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A swatch colour of -1 means none. The control colours are still applied from the text
        // colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set the bottom controls to the same color
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Make sure controls contrast well with background
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not change this UI.
            String action = intent.getAction();
            // Ignore messages if we aren't talking to the service
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state
                String stateStr = intent.getStringExtra(
                    "com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name. After every handled state,
                // the list is redrawn so rows reflect the state.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        // When preparing, the title comes from the service and pause is shown
                        // while loading. The time goes back to 0:00 and stays visible.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null
                            && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the progress
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Show time
                        if (blinkTimer != null
                            && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // When stopped, the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // When playing, syncPlaybackUi restarts the progress loop, which a pause
                        // or stop had ended.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Show time
                        if (blinkTimer != null
                            && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // When paused, play is shown and the time blinks until playback resumes or
                        // stops.
                        updatePlayPauseButtons(false);
                        // Blink time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio235754.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(
                action)) {
                // The position comes in the broadcast and is shown as time text, and also on the
                // seek bar when there is one. A missing extra gives 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While stopped, the incoming text is
                // replaced by an empty title unless no_track is already shown.
                if (text != null && text.length() != 0) {
                    // While stopped, clear the title unless it shows "no track"
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // Error! Update track title with error
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old playlist. A service with no list counts as a match.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make sure we are in sync
				Playlist.RepeatMode repeatMode =
				    Playlist.RepeatMode.OFF;
				// Repeat is forced OFF while the shuffle mode is kept, read before the loaded list
				// replaces the playlist field.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio235754_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
                    // Order matters here: the service's current track is carried over, the adapter
                    // is updated (which may autoplay), and the list is saved back. Then the
                    // service is given the list and the UI synced.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (autoPlay) {
                        // Tell the service what playlist to use
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same handling as a load but without the save, since expansion was told to save
                // by itself. Refresh progress is hidden even if no list arrived.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode =
                    Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Radio235754_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (autoPlay) {
                        // Tell the service what playlist to use
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				hideRefreshProgress();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do for a success
            }
            else if ("com.mivorio.dev665280.app722722.Radio235754.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown status name. Of the error statuses, only an
                    // expansion failure changes the UI, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
							hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist. With a current track, the title is
        // set only when the title view reference was cleared, by onStop or playTrack.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setTimeText((seekPos != -1)
                    ? TimeFormatter.format(seekPos)
                    : "0:00");

                // The progress loop starts one interval from now and keeps going only while the
                // service is playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, PROGRESS_UPDATE_MSEC);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Context menu group IDs
	private static final int SETRINGTONE_RINGTONE_MENU_ID		= 1;
    /**
     * Group ids of the track context menu. onCreateTrackContextMenu adds the track info, ringtone,
     * notification, alarm and share groups, and onContextItemSelected dispatches on every id
     * listed here.
     */
    private static final int SETRINGTONE_NOTIFICATION_MENU_ID	= 2;
    private static final int SETRINGTONE_ALARM_MENU_ID			= 3;
    private static final int SHARE_MENU_ID	                    = 4;
    private static final int TRACK_INFO_MENU_ID                 = 6;
    private static final int CACHE_AUTOPLAY_MENU_ID				= 11;
    private static final int CACHE_AUTODOWNLOAD_MENU_ID			= 12;
    private static final int CACHE_CANCEL_MENU_ID				= 13;
    private static final int STREAM_PLAY_MENU_ID				= 14;
    private static final int STREAM_AUTOPLAY_MENU_ID			= 15;
    private static final int STREAM_PAUSE_MENU_ID				= 16;
    private static final int STREAM_STOP_MENU_ID				= 17;
    private static final int CACHE_RESET_MENU_ID				= 18;
    private static final int CACHE_DELETE_MENU_ID				= 19;
    /**
     * Request code for the system write-settings screen, started by requestWriteSettingsPermission
     * and checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
}
