/*
 * Runs a radio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending play, pause, stop, previous and next intents to
 * a bound AudioService. onCreate either builds the playlist at once from resource arrays or, for
 * an expandable playlist, asks Radio202477_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver adopts the result when the manager broadcasts. onStart binds
 * AudioService and AudioCacheService and registers the local broadcast receivers, and onStop
 * unbinds both and unregisters the receivers. The playlist field is reconciled with the service's
 * playlist in the service connection, in syncServicePlaylist and wherever a track is played, and
 * UI updates from the service apply only while isPlaylistActive holds. Track info goes through two
 * managed dialogs: a progress dialog that starts a lookup task, then an info dialog filled from
 * fields that survive recreation.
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own context-menu builder for PlaylistAdapter, so every user action on the list or the
 * controls comes back into this class.
 */
public class Radio202477 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means "not filled yet": onCreate fills it once from AppInfo.getAppNameResId, and the
     * share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields hold what dialog 2 shows. setTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation. Keep the
     * bundle keys in step in both places.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured only while the dialog is
     * showing, restored after layout in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The running lookup and the item it is for. Both are cleared by stopWaitingForTrackInfo, by
     * cancelling the progress dialog and in onDestroy. The item is parcelled on save so that
     * preparing dialog 3 again after recreation starts a fresh lookup for it.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * URI that isDifferentFromLastBad compares against. A live stream whose URI equals it gets
     * empty info without a lookup. It is volatile, so a write from any thread is visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries, both when the
     * context menu is built and when an entry is handled. Of the four, only shareAllowed starts
     * true.
     */
    private boolean notificationAllowed = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private Toast toast = null;
    /**
     * Records a request to show refresh progress made while no refresh menu item existed.
     * onCreateOptionsMenu honours it once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean refreshInProgress;
    private AudioService audioService;
    /**
     * audioBound is set when the connection arrives, and audioBindPending is set just before
     * bindService. Checking both keeps onStart from binding twice while a bind is still in flight,
     * and onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private Playlist playlist;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    private View trackInfoView;
    private boolean showShareAction = true;
    /**
     * True only for a fresh launch that did not come from the notification. Whichever of the
     * service connection or setupRecyclerAdapter runs with both playlist and service present uses
     * it and clears it, so playback starts at most once.
     */
    private boolean startPlaybackOnOpen;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. It takes precedence over
     * startPlaybackOnOpen and is cleared the same way after its one use.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private CacheRequest cacheBinder;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The permission flow in progress and its track, -1 for none. Both are set before any dialog
     * or request so that the asynchronous result handlers can resume, and both go back to -1 on
     * refusal, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * playlistExpandable decides whether the playlist comes through the manager service.
     * refreshNeeded decides whether the refresh menu item is kept. Both are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * ARGB defaults with alpha 0xdf (223 of 255, about 87%) over white. applyToolbarColors
     * replaces them once theme or swatch colours are known.
     */
    private int playingColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * Created during construction on the main thread, so it is bound to the main looper and the
     * runnables posted to it can touch views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs once the bind from onStart or playTrackAt completes. It takes the service, refreshes
     * the controls, reconciles the two playlists, then applies any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks allow the reference to come back null; the code then skips the
            // reconciliation and auto-play below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Does nothing unless the service is already playing this playlist, so the blinking
            // check below covers the paused case that refreshPlaybackUi leaves alone.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist previousPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that `isSamePlaylist` ours replaces the local instance,
                // so the list shows the service's current track and state. A non-empty playlist
                // from another source stays in the service. An empty or null one is replaced by
                // ours.
                if (previousPlaylist != null && previousPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(previousPlaylist)) {
                        playlist = previousPlaylist;
                        // Every place that hands this activity's playlist to the service sets
                        // `playerType` to 3 and turns auto play off. Keep these steps together.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(previousPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Computed after the possible replacement above. Auto-play starts only when the
                // service is stopped, or paused on another playlist. Example: reopened with
                // AutoPlayTrack 2 while the service is paused on this same playlist, nothing plays
                // and both flags are still cleared.
                boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnOpen = false;
                    // Returning here skips the startPlaybackOnOpen branch, which was cleared just
                    // above anyway.
                    return;
                }
                if (startPlaybackOnOpen) {
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                        playTrackAt(0);
                    }
                    startPlaybackOnOpen = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference until onDestroy clears it.
            audioBound = false;
        }
    };
    /**
     * On connect, the cache service switches to its shared data file and then merges this
     * activity's own cache file into it. The switch must come first so the merge lands in the
     * right file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio202477_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * Each run shows the time text if blinkVisible is set and hides it otherwise, then flips the
     * flag, so successive runs alternate. The Blinker decides when runs happen; stopBlinking
     * leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service position, then re-posts itself 1000 ms later only while the service
     * reports playing, so the chain ends by itself on pause or stop. refreshPlaybackUi starts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position. The seek bar still receives -1, which
                    // a SeekBar clamps to its minimum, and the text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so
     * onPrepareDialog shows empty info for it without a lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        if (url != null && !url.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file with the given age limit.
     * onCreate passes 86400000 ms (24 hours) normally and 0 when track info was showing or
     * pending; onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.LOAD", null, this, Radio202477_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202477_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The intent carries only the file name. The playlist object is handed over through the
     * manager's static setter, and that must happen before startService so the service finds it.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.SAVE", null, this, Radio202477_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202477_playlist.json");
        Radio202477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Below API 23 it returns true without checking; from API 23 the app's write-settings grant
     * decides.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and track first, because the answer comes back later in onActivityResult.
     * OK opens the system write-settings screen; Cancel or back clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        pendingRequestCode = requestType;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        // 50 is REQUEST_CODE_CAN_SET_RINGTONE, the code onActivityResult waits
                        // for.
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flows: storage permission. If it is missing, the rationale
     * dialog or a direct request is used, with the request type as the permission request code
     * that onRequestPermissionsResult maps back. If it is granted, the sound is set at once and
     * the parked request is cleared.
     */
    private void requestRingtonePermission(final int requestType, int track) {
        pendingRequestCode = requestType;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                // Show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio202477.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, just request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request types map to ringtone types 1, 2 and 4. Example: REQUEST_PERMISSION_ALARM
            // (3) calls setAsRingtone(track, 4).
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(track, 1);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(track, 2);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(track, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A device without a TelephonyManager counts as having telephony. Only a reported
     * PHONE_TYPE_NONE gives false, which hides the ringtone entry and blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Order: wire the controls and the list, restore saved fields, read the launch intent, then
     * build the playlist or request it from the manager. The playlist step needs showingTrackInfo
     * and the restored flags set before it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle (R.string.Radio202477_activity_title);

        // The stub's layout is swapped to the radio controls before inflating. NO_ID keeps the
        // inflated root's own id; if inflate yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop are looked up only if not already held, and get this activity as
        // their click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so item changes need no relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo;
        // A parcelled pending item forces showingInfo true even if the dialog flag was false, so
        // the playlist reload below uses age 0 while a lookup is being restored.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString ("StatusText");
            if (this.statusText != null) {
                setTrackTitle (this.statusText);
            }
            // Bundle keys differ from the field names ("StartProgressWhenActionReady" is
            // refreshInProgress, "NeedRefreshAction" is refreshNeeded), and each must match
            // onSaveInstanceState.
            refreshInProgress = savedInstanceState.getBoolean ("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation and notification launches never auto-start playback. Only a fresh launch sets
        // the flag.
        startPlaybackOnOpen = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded through it and a plain one is
        // built here and shown at once. If it is already working, its broadcast will deliver the
        // playlist; only the flags are recomputed on a fresh start, and the spinner is shown if it
        // is expanding.
        if (!Radio202477_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio202477_track_types, R.array.Radio202477_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio202477/radio_playlist_722722_665280_202477";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio202477_track_files,
                        R.array.Radio202477_track_titles,
                        R.array.Radio202477_track_descriptions,
                        R.array.Radio202477_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // refreshPlaylist sets the same id, so both ways of building give the playlist the
                // same id.
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio202477_track_types, R.array.Radio202477_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio202477_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd (this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on first call and swaps its playlist afterwards. It then restores the
     * list position that savePlaybackState stored and applies any pending auto-play, the same way
     * the service connection does, so whichever of the two arrives last starts playback.
     */
    private void setupRecyclerAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202477);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private store keyed by this activity's class. It is
        // separate from the named file getPrefs returns for the shuffle and repeat modes.
        SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int pos = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Without both a playlist and a service, the auto-play flags stay set for the service
        // connection to handle.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startPlaybackOnOpen = false;
        } else if (startPlaybackOnOpen) {
            boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                playTrackAt(0);
            }
            startPlaybackOnOpen = false;
        }
    }

    /**
     * Named preferences file used for PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                        "com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * mode starts null, so the block always runs. Lookup order: local playlist, then the service,
     * then SEQUENTIAL. Example: before any playlist exists and with no service, it returns
     * SEQUENTIAL. A playlist whose shuffleMode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be the same
     * object. It persists the enum name with commit, which writes synchronously. Callers pass
     * constants; a null mode would throw at name().
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * name is persisted under REPEAT_MODE, and a toast shows only for a non-empty message.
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
     * Stores the first fully visible row. That row is NO_POSITION (-1) when no row is fully
     * visible, for example on an empty list, and then 0 is stored. With a playlist, its state name
     * and current index are stored too. It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected void setContentView() {
        setContentView (R.layout.audio_main);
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
     * Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED status
     * reloads the file with the 24-hour limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio202477_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with a START intent carrying player type 3 unless already bound or
     * pending. It also binds the cache service and registers the four receivers, each guarded by
     * its null field so repeated onStart calls do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if ((! this.audioBound) && ! this.audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!this.cacheBound) {
            // bindService returns whether the bind was accepted, not whether the connection
            // arrived. cacheBound can therefore be true before onServiceConnected, and onStop
            // still unbinds.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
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
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // This does nothing until the service connection exists; after a restart with a live
        // binding it re-syncs the controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services and unregisters all receivers. It
     * drops the cached title and seek bar views so they are looked up again, and closes the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && (! Radio202477_PlaylistManager.isSavingOrExpanding (this))) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (this.audioBound || this.audioBindPending) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindPending = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // A null title view makes refreshPlaybackUi rewrite the title from the service on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels the lookup and drops the pending item and the service reference before the base
     * teardown, so no lookup result is delivered to a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll offset is read live from the dialog view only while the info dialog is showing.
     * Otherwise no offset is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable ("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString ("LastBad7Html", this.lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollViewHolder = this.trackInfoView.findViewById (R.id.scrollview);
            if (scrollViewHolder != null) {
                this.trackInfoScrollY = scrollViewHolder.getScrollY();
                outState.putInt ("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", this.trackInfoTitle);
        outState.putString ("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString ("TrackInfoArtist", this.trackInfoArtist);
        outState.putString ("TrackInfoYear", this.trackInfoYear);
        outState.putString ("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", this.refreshInProgress);

        outState.putBoolean ("NeedRefreshAction", this.refreshNeeded);

        outState.putBoolean ("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString ("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState (outState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced into the bar with its icon, or removed. The refresh item is kept
     * only when refreshNeeded, and its reference is stored so progress can be shown later; a
     * progress request parked in refreshInProgress is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem (R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd (this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and re-expands the playlist. Share builds text from the
     * service or the local current track. The shuffle items set the mode yet report unhandled, so
     * the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Service text equal to the no_track string is dropped. For a remote item the URI
                // follows, with a space only if text came before. Example: title "Song" on a
                // remote item gives the listening_to text for "Song", a space, then the item's
                // URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText (this.playlist.getCurrentItem());
                }
                // With nothing found, the text falls back to listening_to around the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString (R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
                startActivity (shareIntent);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Each entry's item id carries the track index and its group id carries the action. Group 6
     * parks the track and shows the progress dialog, whose onPrepareDialog starts the lookup.
     * Groups 1 to 3 first need the write-settings grant, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingTrackItem = track;
                    this.showDialog (3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowPlaying = buildNowPlayingText (track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType ("text/plain");
                            intent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity (intent);
                    }
                }
                break;
            // Download then play. The PLAY intent for AudioService is wrapped in a PendingIntent
            // with a fresh request code from IdGenerator, so separate downloads do not share one
            // PendingIntent. A nested PendingIntent lets the player reload the saved playlist
            // file. Without a bound cache service, the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int streamingRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio202477_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio202477_PlaylistManager.createLoadIntent(this, "Radio202477_playlist.json");
                        playIntent.putExtra ("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playerPendingIntent = PendingIntent.getService(this, streamingRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playerPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, playerPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent ("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra ("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra ("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                serviceIntent.putExtra ("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only, without auto-play. Tracks that are not downloadable or are live
            // streams are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithDefaults(track.uri);
                        } else {
                            Intent intent = new Intent ("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra ("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                            intent.putExtra ("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback for
            // it.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing; any other row is ignored.
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart from the start: for the current track, the service position is reset. The
            // cache's stored progress is zeroed whenever the cache service is bound, and the rows
            // are redrawn if anything changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = false;
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        isPlayingTrack = true;
                    } else if (audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        isPlayingTrack = true;
                    }
                    if (isPlayingTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound and otherwise through a DELETE intent
            // to the cache service.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent intent = new Intent ("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra ("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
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

    /**
     * Managed dialogs: the system re-shows them after recreation and calls onPrepareDialog each
     * time. Dialog 2's inflated view is kept in trackInfoView for filling and for saving its
     * scroll offset. Dismissing it clears showingTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from (this)
                        .inflate (R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle (R.string.track_info_dialog_title).setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog(3) creates a new one.
            case 3:
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage (getString (R.string.getting_track_info));
                trackInfoProgress.setIndeterminate (true);
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog (3);
                        }
                    }
                });
                return trackInfoProgress;
            default:
                return super.onCreateDialog (id);
        }
    }

    /**
     * For dialog 2, each section is shown with its text or, when the text is null or empty, hidden
     * along with its heading and rule. For dialog 3, preparing is what starts the lookup, so a
     * dialog re-shown after recreation restarts it for the parcelled item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackNameView = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (trackNameView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    trackNameView.setText (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString (R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById (R.id.artist_line);
                TextView artistNameView = (TextView) trackInfoView.findViewById (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.VISIBLE);
                    }
                    if (artistNameView != null) {
                        artistNameView.setText (trackInfoArtist);
                        artistNameView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.GONE);
                    }
                    if (artistNameView != null) {
                        artistNameView.setVisibility (View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                final View albumLine = trackInfoView.findViewById (R.id.album_line);
                TextView albumNameView = (TextView) trackInfoView.findViewById (R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.VISIBLE);
                    }
                    if (albumNameView != null) {
                        albumNameView.setText (trackInfoAlbum);
                        albumNameView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.GONE);
                    }
                    if (albumNameView != null) {
                        albumNameView.setVisibility (View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                final View yearLine = trackInfoView.findViewById (R.id.year_line);
                TextView yearNumberView = (TextView) trackInfoView.findViewById (R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.VISIBLE);
                    }
                    if (yearNumberView != null) {
                        yearNumberView.setText (trackInfoYear);
                        yearNumberView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.GONE);
                    }
                    if (yearNumberView != null) {
                        yearNumberView.setVisibility (View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText (trackInfoShoutcast);
                        shoutcastView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility (View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById (R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility (View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText (trackInfoDescription);
                        descriptionView.setVisibility (View.VISIBLE);

                        // Posted so it runs after the dialog has laid out the description; before
                        // layout the scroll view has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post (new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility (View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility (View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask2 unless their URI matches lastBadHtml, in which case
            // empty info is shown at once. Other items read tags either from a bundled asset's
            // file descriptor or from their URI.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio202477$15(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo (trackItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    // Album, artist and year come only from the task. The title and description
                    // always come from the playlist item. The callback runs on the main thread.
                    InfoCallback infoListener = new Radio202477$16(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing asset, which falls through
                            // to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (uiHandler != null) {
                                // Show what is known about the track when its file can't be opened
                                uiHandler.post(new Radio202477$17(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // If no item is waiting, for example after the fetch finished before recreation,
                // the progress dialog is removed and the failure is reported. This happens on the
                // next message rather than inside prepare.
                uiHandler.post(new Radio202477$18(this));
            }
        }
    }

    /**
     * Clears the pending state at once on the calling thread, then on the main thread replaces the
     * progress dialog with the info dialog. showingTrackInfo must be set before showDialog(2),
     * because onPrepareDialog fills the views only when it is true.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        stopWaitingForTrackInfo();

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /** The lookup has ended: its task and item are no longer pending. */
    void stopWaitingForTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Compares the result by reference with StreamInfo.empty(). For a real result, the song title
     * goes below the item title after two line breaks, and the statistics become five lines:
     * status, current and unique listeners, peak, maximum, bitrate. Example: item "Station" with
     * song "Tune" gives "Station", a blank line, "Tune".
     */
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcastText;
        if (result != null && result != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // A non-zero status selects the online text and 0 the offline text.
            shoutcastText =
                    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // With no result, the statistics text is empty, so onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so those sections stay hidden for stream info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The result is wrapped in the `listening_to` string unless the track text is empty, which
     * gives "". Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Album "B" with year "2001" and no artist gives "Song (B, 2001)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item also gets its URI after a space, e.g. "Song (A)" followed by the
                // URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI alone is used; with neither, the result is "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Play hands the playlist to the service and plays its current index. Previous and next go to
     * the service only when it is playing this playlist; otherwise they move the local index and
     * redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index stays 0 only when there is no playlist; otherwise the playlist's
                // current index is sent as is.
                int trackToPlay = 0;
                if (playlist != null) {
                    trackToPlay = playlist.getCurrentIndex();
                }
                intent.putExtra ("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackToPlay);
                intent.putExtra ("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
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
            if (isPlaylistActive()) {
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
            Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null mode counts as OFF, so the first tap turns on
            // ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids here must match the cases in onContextItemSelected: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The track index goes in as the item id. An invalid index
     * leaves the menu without entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || ! playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for type 1. Each failure shows a toast. On success, SetRingtoneService gets
     * the item, the playlist folder and the type (1, 2 or 4).
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra ("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra ("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted; any other value, such as request code 3, throws
     * IllegalArgumentException. Callers must map request codes to types first.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * True only when both exist and the service's playlist `isSamePlaylist` this one. The receivers,
     * buttons and time display all follow this.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks for a file
     * at the path the cache service derives from the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Adopts a newly loaded playlist into the service, keeping the track that is currently selected there
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds no playlist, the
        // new one is set without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist bound = audioService.getPlaylist();
            if (bound != null) {
                Playlist.prepare();
                // When the service's playlist does not match, it is replaced only if `isSamePlaylist`
                // says it is the same list. A different list is left untouched in the service, and
                // the method returns without calling `setPlaylist`.
                if (!bound.matches((Object) playlist)) {
                    if (!bound.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finding the current track: start from the old list's current index. If that
                    // index is -1 or does not hold the service's current item, look that item up
                    // in the new list, first as an item, then by URI. Example: old index 5 no
                    // longer matches, and the service's URI sits at 3 in the new list, so 3
                    // becomes current.
                    int tempIndex = bound.getCurrentIndex();
                    if (tempIndex == -1 || !AudioItem.areSame(bound.getItem(tempIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            tempIndex = newPlaylist.indexOf(currentItem);
                            if (tempIndex == -1) {
                                tempIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }
                    // -1, meaning not found, fails this check, and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(tempIndex)) {
                        newPlaylist.setCurrentIndex(tempIndex);
                    }
                }
                // Copies the service's playback state, so the rows of the adopted list show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows pause and hides play only when asked to and when the service is on this playlist;
     * otherwise play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean setPlayState) {
        boolean isPlaying = setPlayState && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the time text visible after stopping, so a blink cycle never ends on hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Works only while the service plays this playlist. The title is rewritten only when the title
     * view was dropped (after onStop or playTrackAt), so broadcasts normally keep it. A position
     * of -1 shows "0:00", and the progress ticker starts while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle (trackTitle);
            }
            int currentPosition = audioService.getPosition();
            String elapsed = "0:00";
            if (currentPosition != -1) {
                elapsed = TimeFormatter.format(currentPosition);
            }
            setCurrentTimeText(elapsed);
            final boolean isPlaying = audioService.isPlaying();
            if (isPlaying && currentTimeView != null) {
                currentTimeView.postDelayed(progressTicker, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons (audioService.isPlaying());
    }

    /**
     * Views are looked up lazily and cached; if no view exists, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is saved across recreation and restored to the title in onCreate.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The local current index is set even if nothing plays. The track comes from the adapter, and
     * without one or without a service the method returns. Otherwise the playlist goes to the
     * service with player type 3 and auto-play off, and a PLAY intent starts the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent startAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startAudio.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
        startService(startAudio);
        this.trackTitleView = null;

        // If not bound yet, the same intent binds the service, and the connection callback
        // refreshes the controls; otherwise they are refreshed now.
        if (!audioBound) {
            audioBindPending = true;
            bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * -1 derives the colour from the toolbar theme's text colour; when that theme attribute is
     * absent (0), playingColor keeps its earlier value. controlColor is tinted from playingColor,
     * and playingColor is applied to play, pause, stop, the title and the time.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.playingColor = toolbarColor;
            }
        } else {
            this.playingColor = toolbarColor;
        }
        this.controlColor = this.playingColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.controlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), playingColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(playingColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(playingColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show();
            }
        }
    }

    /**
     * Request codes 1 to 3 double as storage-permission request codes and map to ringtone types 1,
     * 2 and 4. Code 50 identifies the write-settings screen result.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_CAN_SET_RINGTONE = 50;
    /**
     * A granted first result resumes the parked track with the matching type. The parked request
     * is cleared after any result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning from the write-settings screen, the grant is checked again: if present, the
     * parked request goes on to the storage-permission step; if not, it is dropped. The base class
     * always sees the result too.
     */
    @Override
    protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_CAN_SET_RINGTONE) {
            final boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission (pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * updates the title, buttons, blinking and time, then redraws the rows. valueOf throws on a
     * missing or unknown state name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean isPlaying = isPlaylistActive();
            if (!isPlaying) {
                return;
            }

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle (trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if (Radio202477.this.statusText != null && ! Radio202477.this.statusText.equals(getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    final String timeString = TimeFormatter.format(position);
                    setCurrentTimeText (timeString);
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not no_track, so a late update does not
                // bring back the old track's text.
                String displayText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio202477.this.statusText != null &&
                            !Radio202477.this.statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra ("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * LOADED and EXPANDED both adopt the manager's current playlist: repeat resets to OFF and
     * shuffle carries over, the playlist is synced into the service, and the adapter is attached.
     * Only LOADED writes the list back to file. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so it compares the service's list
                // with the old local one; a service with no playlist also counts.
                boolean isAudioActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio202477_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    savePlaylistToFile();

                    if (isAudioActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist resumes the blinking that the new views
                    // would otherwise lack.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio202477_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();

                    if (isAudioActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even if the manager had no playlist, so the spinner does not stay open.
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs work here, closing the spinner. A missing status does
                // nothing, and an unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Seeds the manager with a playlist carrying the path, modes and id, but built without the
     * resource arrays; those travel as extras for the manager to expand. The seed must be set
     * before startService. The manager saves the result after expanding, and the spinner opens
     * here and closes on EXPANDED or ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev665280.app722722.Radio202477.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio202477_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio202477/radio_playlist_722722_665280_202477";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio202477_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202477_track_files);
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202477_track_titles);
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202477_track_descriptions);
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202477_track_types);
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202477_playlist.json");
        expandIntent.putExtra ("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise the request is parked
     * in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * A background of -1 leaves the controls' background as it is. The text colour always goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout controlsBg = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBg != null) {
                controlsBg.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread, and onPostExecute redraws its list.
         */
        Radio202477 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With a service bound, each track the cache reports as downloaded has its flag
            // checked against the files and the cache setting. Queued tracks start downloading if
            // auto download is on. A PLAYING or STREAMING state on a track that is not current
            // becomes STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from the
            // player.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this playlist, `AudioItem.empty()` stands in
                    // for the current item, and no track counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A track flagged as downloaded loses the flag when caching is
                                // off or its file is gone.
                                if (cacheItem.downloaded) {
                                    // Example: a track flagged downloaded whose cached file is
                                    // gone loses the flag, and changed becomes true.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs for the current track whether or not the cache lists it as
                            // downloaded.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current track's cache state
                                    // untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The loops stop early once cancelled. The boolean tells onPostExecute whether any
            // cache entry was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only for a finished, uncancelled run that
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
