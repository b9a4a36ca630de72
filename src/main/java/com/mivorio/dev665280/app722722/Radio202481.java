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

public class Radio202481 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it for the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * The permission dialogs, the system settings screen and onRequestPermissionsResult pass this
     * value between them. Every path that ends the flow, whether granted, declined or cancelled,
     * puts it back to -1.
     */
    private int pendingPermissionType = -1; // -1: none, 1: ringtone, 2: notification sound, 3: alarm
    /**
     * This is the playlist position waiting for a ringtone, notification or alarm sound once
     * permission arrives. onActivityResult only resumes the flow when both this field and
     * pendingPermissionType differ from -1.
     */
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    /**
     * onStart reloads this from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Each receiver field is non-null only while it is registered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so the receivers
     * are never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * onStop cancels and clears this field. CacheSyncTask checks isCancelled between items, so a
     * cancelled run stops early and does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The cache connection clears this when the cache service disconnects.
     */
    private CacheRequest cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Obtained in onCreate. All receivers are registered on it, so they only get broadcasts sent
     * through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * seekBar, titleView and timeView are looked up lazily when first needed. onStop and playTrack
     * set titleView back to null, which makes syncPlaybackUi write the service's title again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeView;
    /**
     * A single Toast is reused, so a quick run of shuffle or repeat messages replaces the visible
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColor overwrites both colours during onCreate. These initial values only matter if
     * the toolbar theme attribute cannot be resolved.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called and stays true until onStop clears both. onStart skips binding while
     * either is set, which keeps the same connection from being bound twice.
     */
    private boolean serviceBound = false;
    /**
     * playTrack also sets this flag when it binds using its own play intent.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * This holds the return value of bindService, so it is true as soon as the bind request is
     * accepted, before cacheService is set. onStop unbinds based on it, and the disconnect
     * callback clears it.
     */
    private boolean cacheBound;
    /**
     * These capability flags decide which entries onCreateTrackContextMenu adds.
     * onContextItemSelected checks them again, so an entry whose flag is off does nothing even if
     * a menu item with that group arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. The service
     * connection or refreshList clears it once playback has been decided, whether or not a track
     * was started.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    /**
     * True when the playlist is managed by the playlist manager through load, expand and save
     * requests instead of being built directly from resources. It is kept across recreation in
     * saved state, and onStop and onRestart only touch the manager when it is set.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * Only non-null while the menu keeps the refresh entry, that is when needRefresh was true at
     * menu creation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "show the refresh progress as soon as the menu item exists". showRefreshProgress sets
     * it when there is no item yet, and onCreateOptionsMenu consumes it. It is also saved across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    protected LinearLayoutManager layoutManager;
    /**
     * The visibility the next blink tick applies: true shows the time, false hides it, and the
     * tick then flips it.
     */
    private boolean timeBlinkState = false;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread.
     * showTrackInfo and onPrepareDialog use it to move dialog work out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 if no default display was returned.
     */
    private int rotation = -1;
    /**
     * Playlist position from the AutoPlayTrack launch extra. -1 means none; it takes priority over
     * autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * onServiceConnected refreshes the controls, then reconciles the activity's playlist with the
     * service's playlist, and finally runs any pending auto-play. It relies on the playlist fields
     * set up in onCreate. If the playlist is still loading, the playlist manager's broadcast does
     * the reconciling later instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service. The code below checks
            // audioService for null before using it, apart from the direct calls in the playlist
            // block, which that block's own condition guards.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls show the service's state
            // even when the service is playing another playlist; syncPlaybackUi itself returns at
            // once in that case.
            syncPlaybackUi();

            // A paused service on this playlist makes the elapsed time blink, just as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null)
                    blinkRunnable.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this activity's playlist. A service holding the same
                // source makes the activity adopt the service's object instead, so the current
                // index and playback state agree and the adapter shows the service's list. A
                // service playing some other playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the same player type value that this activity puts in the PLAYER_TYPE
                    // extra in onStart and with its play requests.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Both playlists come from the same source, so use the service's playlist.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // This is computed after the possible swap above, so it reflects the playlist the
                // service now holds.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started only if the service is stopped, or is paused on a different
                // playlist. For example, with the service paused on this same playlist, nothing
                // restarts, but autoPlayTrack still drops to -1, so a later reconnect does not
                // retry.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so its
            // later calls still go to that object.
            serviceBound = false;
        }
    };

    /**
     * The cache service is pointed at its shared file and then merged with this activity's own
     * cache file; the merge relies on switchFile having run first. The context-menu cache actions
     * use the bound service when it is set, and fall back to service intents when it is not.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio202481_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheTask is dropped together with the binding.
            cacheBound = false;
            cacheTask = null;
        }
    };
    /**
     * Each run flips timeView between visible and invisible. For example, with timeBlinkState
     * false, the run hides the time and sets the state to true, so the next run shows it again.
     * Blinker's start and stop calls decide when runs happen; onStop and the non-paused state
     * broadcasts stop it and leave the time visible.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (timeBlinkState)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * The runnable copies the service position into the seek bar and the time text. It reposts
     * itself after 1000 ms only while the service reports playing, so the ticking stops by itself
     * on pause or stop. syncPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The time then reads 0:00
                    // while the seek bar receives the -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reposts on seekBar when one exists and on timeView otherwise,
                    // which is the same view the first post used in that case.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202481_activity_title);
    }

    /**
     * The parent class names come from a string array resource instead of being fixed in code.
     */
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
        setContentView(R.layout.audio_main);
    }

    /**
     * onCreate inflates the radio controls and wires the buttons, then restores the dialog and
     * refresh state. It then picks how the playlist is obtained, and finishes with the volume
     * stream, the ad, the rotation and the theme colours. Everything in the saved-state block must
     * already be set before the playlist branch, which reads showingTrackInfo and the refresh
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio202481_activity_title);

        // The control bar comes from a ViewStub that is filled with the radio_controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Must call inflate() to get the inflated view!
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Nothing was inflated, so hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may be absent from the layout. In that case they stay null, and
        // updatePlayButtons tries the lookup again later.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        boolean showingTrackInfo = false;
        // The layout manager is kept in a field because savePosition reads the first visible row
        // from it and refreshList scrolls it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restores the track-info dialog fields, the status text and the refresh flags written in
        // onSaveInstanceState. A saved pendingItem means a lookup was still running; that only
        // turns on the local flag used for choosing maxAge below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The field gets just the saved dialog flag, while the local flag also turns on when a
            // lookup was pending.
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status line goes back into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play when this activity is first created, unless it was opened from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is started; its
        // broadcast delivers the playlist later.
        if (!Radio202481_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays of track types and files decide whether the playlist needs the
            // manager at all.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio202481_track_types, R.array.Radio202481_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // When returning to the track info dialog, load the saved playlist regardless of its age.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio202481/radio_playlist_722722_665280_202481";
                Playlist.PlaylistExpander loaded = builder.fromResources(
                        this,
                        R.array.Radio202481_track_files,
                        R.array.Radio202481_track_titles,
                        R.array.Radio202481_track_descriptions,
                        R.array.Radio202481_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's name, the same id that expandPlaylist gives the manager's
                // playlist.
                loaded.id = getClass().getName();
                playlist = loaded.build();

                // refreshList installs the adapter and may auto-play, but it only plays once the
                // service has connected; otherwise the connection callback does it.
                refreshList();
            }
        } else {
            // First time this has been called while playlist manager is loading or expanding
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio202481_track_types, R.array.Radio202481_track_files);
            // showRefreshProgress only sets refreshing here, because the options menu does not
            // exist yet; onCreateOptionsMenu starts the progress once it does.
            if (Radio202481_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // getDefaultDisplay is checked for null before its rotation is read.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColor to derive the colour from the toolbar theme, not from a given
        // value.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the "material" key through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A titleTextColor of -1 means no colour was supplied, so the control bar keeps its
     * background. bodyTextColor goes straight to applyThemeColor, and -1 there falls back to the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null)
                llControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards as Radio202481_playlist.json. The manager's static current playlist is set before
     * the service starts, so the expansion starts from a builder with the same path, modes and id
     * as onCreate's. The result arrives as PLAYLIST_EXPANDED or ERROR, and both of those paths
     * hide the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio202481_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio202481/radio_playlist_722722_665280_202481";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // This must happen before startService, since the manager reads its current playlist once
        // it handles the EXPAND action.
        Radio202481_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202481_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202481_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202481_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202481_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202481_playlist.json");
        // SAVE_AFTER_EXPANDING is set, so the EXPANDED handler does not call savePlaylist itself,
        // unlike the LOADED handler.
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * refreshList creates the adapter the first time and later only swaps its playlist, so list
     * state is kept. It then scrolls to the row savePosition stored and runs the same auto-play
     * rule as the service connection, but only once both playlist and service exist. With nothing
     * pending it returns early and leaves autoPlayPending as it was.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202481));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // This per-activity preferences file, from getPreferences, is separate from the shared
        // file that getPrefs returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a connected service, nothing here plays. The pending flags stay set, so
        // onServiceConnected can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load Radio202481_playlist.json if it is no older than maxAge
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.LOAD", null,
                this, Radio202481_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202481_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A preferences file shared under a fixed name. REPEAT_MODE and PLAYLIST_MODE are stored here,
     * apart from the per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The activity's playlist decides first, then the bound service; SEQUENTIAL is used when
     * neither exists. The activity's playlist mode is returned even when that value is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The share entry is pinned to the action bar with its own icon, or removed when
     * showShareAction is off. The refresh entry survives only when needRefresh is set. If a
     * refresh was waiting for this item, its progress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument helper finishes the menu, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With no menu item yet, the request is only recorded in refreshing, for onCreateOptionsMenu
     * to honour once the menu exists. With an item, its action view is expanded and the pending
     * flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a stale request cannot start the progress
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshing = false;
    }

    /**
     * handled decides whether the superclass also sees the item. Both shuffle choices set it false
     * on purpose, so they are applied here and then also passed on. The repeat choices count as
     * handled only when a playlist exists. The method returns true if either this code or the
     * superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // No message is passed, so choosing shuffle from the menu shows no toast, unlike the
            // shuffle indicator.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else {
                    handled = false;
                }
                break;
            // The list position is saved before the refresh, so refreshList can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // The share text prefers the service's now-playing title and adds the URI of a remote
            // item. For example, title "Jazz FM" with a remote URI u gives the listening_to text
            // for "Jazz FM", a space, then u. Without a current service track, the playlist's
            // current item is described instead, and an empty result falls back to the app name.
            case R.id.share: {
                String message = "";
                // A title equal to the no_track text does not count as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item1.uri;
                    }
                } else {
                    // A current index of -1 means there is no item to describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = buildTrackText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            // The stop request goes through startService with the service's own stop action and
            // class.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
        }

        // Unhandled items go to the superclass; only if it also declines does the method return
        // false.
        if (!handled && !super.onOptionsItemSelected(item) ) {
            return false;
        }

        return true;
    }

    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, onSaveInstanceState saves it, and onCreate uses it to choose maxAge.
     */
    boolean showingTrackInfo;


    /**
     * Builds the share line for one item. With a title, any present album, artist and year follow
     * in brackets, separated by commas, and a remote item adds its URI. Without a title, the URI
     * alone is used. For example, title "Song", no album, artist "Ann" and year "1999" give "Song
     * (Ann, 1999)". Any non-empty result is wrapped in listening_to, and an empty one returns "".
     */
    private String buildTrackText(AudioItem item) {
        String message = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            Boolean hasAlbum = album != null && album.length() > 0;
            Boolean hasArtist = artist != null && artist.length() > 0;
            Boolean hasYear = year != null && year.length() > 0;
            message = item.title;
            // The bracket is opened only when at least one of album, artist or year is non-empty,
            // so a bare title gets no empty "()".
            if (hasAlbum || hasArtist || hasYear) {
                message += " (";
                if (hasAlbum) {
                    message += album;
                    if (hasArtist)
                        message += ", " + artist;
                    if (hasYear)
                        message += ", " + year;
                } else if (hasArtist) {
                    message += artist;
                    if (hasYear)
                        message += ", " + year;
                } else if (hasYear) {
                    message += year;
                }
                message += ")";
            }
            // The URI is added after the bracket, so a remote titled item still names its stream
            // address.
            if (item.isRemote()) {
                if (message.length() > 0)
                    message += " ";
                message += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            message = item.uri;
        }

        // An empty message stays "", so callers can detect it and use their own fallback.
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    /**
     * The new repeat mode goes to the service and to the activity's playlist, then is saved by
     * name under REPEAT_MODE. commit writes synchronously before returning. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // getPrefs is the shared file, so the stored mode is not tied to this activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle is set directly on the service's playlist object, and on the activity's, which may
     * be that same object after onServiceConnected adopted it. The mode is stored by name under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // A missing service, or a service without a playlist, simply skips the service update.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The playlist must be published as the manager's current playlist before the SAVE action
     * starts, since the request carries only the file name. The PLAYLIST_SAVED broadcast is
     * matched by the receiver but changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.action.SAVE", null,
                this, Radio202481_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202481_playlist.json");
        // This publishes the activity's own playlist object, whatever it currently holds.
        Radio202481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // A service without any playlist gets the loaded one directly below; only the matching
        // logic inside needs a service playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's, the service's current
                // track is carried into the loaded list. A service playing some other source
                // returns here and is left untouched, including its playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service reports as current.
                    int loadedPlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched for in the loaded list, first as an
                    // item and then by URI. For example, if the service still says index 4 but its
                    // current item now sits at 6 in the loaded list, the loaded list's current
                    // index becomes 6.
                    if (loadedPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(loadedPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            loadedPlaylistIndex = loadedPlaylist.indexOf(serviceCurrentItem);
                            if (loadedPlaylistIndex == -1)
                                loadedPlaylistIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                        } else {
                            loadedPlaylistIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(loadedPlaylistIndex))
                        loadedPlaylist.setCurrentIndex(loadedPlaylistIndex);
                }
                // The loaded list takes over the service's playback state, so the rows show the
                // right play or pause state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // The loaded list replaces the service's playlist in every case that reaches here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * onStart binds the audio service, binds the cache service, and registers every receiver. It
     * then syncs the controls, which only has an effect if audioService is still set from an
     * earlier start, because onStop unbinds but keeps that reference.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the activity starts.
        streamType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. The START action and
        // PLAYER_TYPE 3 travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu go to the bound cache service.
        if (!cacheBound) {
            // The cache connection is bound separately, so cache menu actions can call the service
            // directly once it connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The audio service receiver takes state, text, position, track and error broadcasts;
        // AudioServiceReceiver ignores all of them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Brings the controls up to date before any broadcast arrives.
        syncPlaybackUi();
    }

    /**
     * Acts only when the service holds this playlist. With a current track, it sets the title if
     * the title view was reset, sets the elapsed time, and starts the progress runnable after one
     * second while playing. Without a track, the time goes back to 0:00. The play and pause
     * buttons are updated either way.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Only a null titleView triggers the rewrite, so a title set later by a broadcast
                // is not overwritten on every sync.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The first tick is delayed by a second, because the text was just set.
                if (audioService.isPlaying()) {
                    if (timeView != null)
                        timeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * A null or empty message is ignored. The toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so a later refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the per-activity preferences. commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible or the list is empty, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Nothing about the track is written without a playlist, so the keys keep
                        // their earlier values.
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Records that a configuration change is retaining this instance; the next onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onStop stops blinking and leaves the time visible, saves an expandable playlist unless the
     * manager is busy, cancels the sync task, and unbinds the audio service. It then unregisters
     * each receiver, unbinds the cache service, drops the cached views and hides the refresh
     * progress. After this, no broadcast or service callback reaches the activity until onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timeView != null) {
            blinkRunnable.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // No save is requested while the manager is saving or expanding, so a running expansion is
        // not interrupted by a save of the old list.
        if (playlistExpandable && !Radio202481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound even when it is still only binding, because bindService was
        // already called.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Views are looked up again after the next start, and syncPlaybackUi then rewrites the
        // title.
        titleView = null;
        seekBar = null;
        // Clears any pending progress request too, so nothing spins after the restart.
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A running track-info task is cancelled and the pending item dropped, so no lookup outlives
     * the activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // This is the only place the service reference is cleared; onStop keeps it.
        audioService = null;
        super.onDestroy();
    }

    /**
     * A colour of -1 reads the text colour of the toolbar theme; any other value is used as given.
     * The accent is the theme's tint for that colour. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps their shapes and replaces their colour. The title and time text get
     * the same colour.
     */
    private void applyThemeColor(int color) {
        // If the toolbar theme attribute does not resolve, themeId is 0 and themeColor keeps its
        // earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context style = ThemeUtils.getThemedContext(this, themeId);
                themeColor = ThemeUtils.getTextColor(style);
            }
        } else {
            themeColor = color;
        }
        // The accent starts equal to the main colour and only changes when the theme resolves.
        themeAccentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context style = ThemeUtils.getThemedContext(this, themeId);
            themeAccentColor = ThemeUtils.getTintColor(style, themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(themeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(themeColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Saves the track-info dialog state, the refresh flags, the expandable flag and the status
     * text, all under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing. Without it, onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed on restart. The manager's status picks the step:
     * EXPANDED expands again, and SAVED loads the file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            // Any other status starts no new load or expansion.
            PlaylistStatus status = Radio202481_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * onClick handles the control bar buttons and the two indicators. Play, pause and stop go to
     * the service as actions. Previous and next go to the service only when it holds this
     * playlist, and otherwise move the activity's own current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The activity's playlist goes to the service before play, so the TRACK_INDEX
                    // below refers to that list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        service.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        startService(service);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case R.id.prev:
                    // isPlayingThisPlaylist only needs the service to hold the same source, so a
                    // paused or stopped service also receives the request.
                    if (isPlayingThisPlaylist()) {
                        Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        // This only moves the selection; nothing plays until the user starts it.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // The indicator toggles between SEQUENTIAL and SHUFFLE, based on the mode
                    // getPlaylistMode reports, and shows a toast for the new mode.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // A missing playlist or mode counts as OFF. The cycle is OFF to ONE_TRACK to
                    // ALL_TRACKS and back to OFF, each step with its own toast.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * playTrack sets the current index, hands the playlist to the service and sends a play request
     * for the position. It binds if the service is not bound yet, and otherwise syncs the controls
     * right away.
     */
    private void playTrack(int position) {
        // The index is set before the checks below, so it changes even when nothing ends up
        // playing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // A position the adapter cannot resolve, or a missing service, stops the method here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        // Auto-play is switched off on the service because the explicit TRACK_INDEX request
        // decides what plays.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);

        startService(intent);
        // Clearing the view makes syncPlaybackUi write the new title.
        titleView = null;
        // When unbound, the same play intent is used for binding, and onServiceConnected then
        // syncs the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; the play
     * button shows in every other case. A button missing from the layout is skipped.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name, this only checks that the service holds a playlist from the same source;
     * the service may be playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and then kept until onStop.
     */
    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The last title text. It is saved and restored across recreation, and compared with no_track
     * when playback stops.
     */
    private String statusText;

    /**
     * The menu item id carries the track position and the group id selects the action; the groups
     * added in onCreateTrackContextMenu must match the cases here. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, so -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
                // Groups 14 and 15 both play the chosen row.
                case 15:
                case 14: {
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Only downloadable items that are not live streams are downloaded. The bound
                // service is called directly; otherwise a DOWNLOAD intent starts the service with
                // AUTOPLAY off.
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadWithDefaults(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deleting is allowed for any existing item, with the same choice between a direct
                // call and a DELETE intent.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it, nothing happens.
                case 13: // cancel request
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 11: { // play and autodownload
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, since
                            // PendingIntent.getService without FLAG_UPDATE_CURRENT returns an
                            // existing matching PendingIntent and keeps its old extras.
                            int autoplayRequestCode = IdGenerator.next();
                            // The playlist is read once into a local, so the intent extras below
                            // all come from the same object.
                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev665280.app722722.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null)
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", itemPlaylist.id);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio202481_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                            // A second PendingIntent, with its own fresh request code, wraps the
                            // manager's load intent for the playlist file and travels as
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio202481_PlaylistManager.createLoadIntent(this, "Radio202481_playlist.json");
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE keeps whoever fires this intent from changing its
                            // extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null) {
                                // The download is requested with the play intent attached, either
                                // through the bound service or through a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Pause, and stop below, act only on the row that is current in the service's
                // playlist of the same source; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                case 18: // forget the playback position
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // This path runs when the row is the current track. Otherwise only the
                            // cache progress is reset, and only if the cache service is bound.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The player's position is reset first, then the saved progress of
                            // the row is set to 0.
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            needNotify = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // With WRITE_SETTINGS already allowed, the storage check runs next. Otherwise the
                // settings dialog is shown first. Both paths return true without reaching the
                // shared return below.
                case 1: // ringtone
                    if (canSetRingtone) {
                        // canWriteSettings is true below API 23, so older devices skip the
                        // settings dialog.
                        if (canWriteSettings()) {
                            requestSetRingtone(1, position);
                            return true;
                        }
                        requestPermissionFallback(1, position);
                        return true;
                    }
                    break;
                case 2: // notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, position);
                            return true;
                        }
                        requestPermissionFallback(2, position);
                        return true;
                    }
                    break;
                case 3: // alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, position);
                            return true;
                        }
                        requestPermissionFallback(3, position);
                        return true;
                    }
                    break;
                // A share intent is built only for an existing item. If the item is missing, a
                // toast explains why and the method falls through to the shared return true.
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildTrackText(audioItem);
                                // An item with neither title nor URI is shared as the app name
                                // instead.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // The item is stored as pendingItem and the progress dialog is shown;
                // onPrepareDialog for dialog 3 starts the actual lookup.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group returns true, even when its guard prevented any action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the sound type and track, then asks the user to open the system WRITE_SETTINGS screen
     * for this package. The screen's result comes back to onActivityResult with request code 50.
     * Declining or cancelling clears both pending fields.
     */
    private void requestPermissionFallback(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other button value share the same reset.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Request codes 1 to 3 equal the sound type, because requestSetRingtone uses the type as its
     * request code; each maps to a RingtoneManager type. A denial or empty result sets nothing.
     * The pending fields are cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: // pass on the request for handling
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the type and track, then checks the WRITE_EXTERNAL_STORAGE permission. Without it,
     * either a rationale dialog is shown or the system is asked directly, and
     * onRequestPermissionsResult finishes the job. With it, the matching sound type is set at once
     * and the pending fields are cleared.
     */
    private void requestSetRingtone(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType at click
                                // time, and the dialog's own cancel path resets that field.
                                ActivityCompat.requestPermissions(Radio202481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // The type itself is the request code, for example 2 for a notification sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // The flow continues in onRequestPermissionsResult, so the pending fields stay set
            // here.
            return;
        }

        // A type other than 1, 2 or 3 sets nothing, but still clears the pending fields below.
        switch (type) {
            case 1:
                setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Code 50 comes back from the WRITE_SETTINGS screen. Its result code is not used;
     * canWriteSettings is asked again instead. When the permission is now granted, the stored
     * request moves on to the storage check. When it is not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestSetRingtone(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no per-app WRITE_SETTINGS permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog any other way calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Sets the item at a position as ringtone, notification or alarm sound. Each failed check
     * shows its own toast. The checks are: external storage mounted, a playlist present, a valid
     * position, not a live stream, and telephony present when the target is a ringtone. The
     * passing case hands the item, its folder and the type to SetRingtoneService.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives a null item and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    // A live stream cannot become a sound; the toast names the requested sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony.
                        if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service reports back through the RINGTONE_SET and ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE, meaning no voice radio,
     * counts as non-cellular.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their display names.
     */
    private String getRingtoneTypeName(int ringtoneTypeId) {
        int stringResId;
        switch (ringtoneTypeId) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws; the callers here only pass the three RingtoneManager
                // types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeId);

        }

        return getString(stringResId);
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action and its item id is the row
     * position, matching what onContextItemSelected decodes. Nothing is added for an invalid
     * position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item itself exists.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFor.
            if (canSetRingtone && isCellular()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * cache path that the service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state, on a background thread. activity must be assigned before execute,
     * because doInBackground reads everything through it. The result says whether any record
     * changed, and onPostExecute then redraws the list.
     */
    class CacheSyncTask extends AsyncTask {
        Radio202481 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service, the task returns false and changes
            // nothing.
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, current-track states are also maintained; the branch
                    // further down handles only the downloaded flags.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against each item instead of the service's item.
                    AudioItem current = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item, so cancel(true) in onStop stops the
                    // loop part way.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        // Only items the cache service knows as downloaded are checked here.
                        if (activity.cacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A downloaded flag whose file is missing, or whose caching is
                            // disabled, is cleared.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // The state is read from the cacheItem fetched above, before any
                            // change from this pass. With auto-download on, a QUEUED item that is
                            // downloadable and not live starts downloading. A PLAYING or STREAMING
                            // item that is not the service's current track becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadWithDefaults(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused. A stopped service leaves its state alone.
                        if (isServicePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                itemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. An item whose cache already agrees with the disk skips the
                    // change mark.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // The same flag rules as above, arranged with continue so that only a real
                        // change reaches itemsChanged.
                        if (activity.cacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is returned boxed, because AsyncTask works on Object here.
            return new Boolean(itemsChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Matches the RINGTONE_SET and ERROR actions from SetRingtoneService; neither action changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Broadcast receiver for receiving status updates from SetRingtoneService.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the four AudioCache broadcasts. Its onReceive body is empty, so
     * those broadcasts change nothing on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both replace the activity's playlist with the manager's current one and
     * pass it on to the service. LOADED also saves the list and syncs the controls, and EXPANDED
     * hides the refresh progress. NOT_LOADED falls back to expanding, and ERROR hides the progress
     * only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Broadcast receiver for receiving status updates from Radio202481_PlaylistManager.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action outside these five branches is ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. The service is updated later
                // only if it had no playlist or held the old list's source.
                boolean syncPlaylistWithAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio202481.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist here, so the user's shuffle choice
                // carries over to the new list. Repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null manager playlist leaves everything unchanged.
                Playlist playlist = Radio202481_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio202481.this.playlist = playlist;
                    Radio202481.this.playlist.repeatMode = repeatMode;
                    Radio202481.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio202481.this.playlist);
                    refreshList();
                    savePlaylist();

                    // Even a service that syncServicePlaylist skipped because it held another
                    // source takes the new list here, if the check above allowed it.
                    if (syncPlaylistWithAudioService) {
                        audioService.setPlaylist(Radio202481.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a fresh expansion, which also shows the
                // refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but without savePlaylist, since the manager saves after
                // expanding.
                boolean syncPlaylistWithAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio202481.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio202481_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio202481.this.playlist = playlist;
                    Radio202481.this.playlist.repeatMode = repeatMode;
                    Radio202481.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio202481.this.playlist);
                    refreshList();

                    if (syncPlaylistWithAudioService) {
                        audioService.setPlaylist(Radio202481.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio202481.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without a status string is ignored.
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;

                // The status must be a PlaylistStatus constant name; valueOf throws for anything
                // else.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_SAVING: break;
                    case ERROR_LOADING: break;
                    case ERROR_EXPANDING: hideRefreshProgress(); break;
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * activity's playlist. State changes set the buttons, the time, the blinking and the title,
     * and then redraw the list. Position, text and error broadcasts update the seek bar, the time
     * or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Broadcast receiver for receiving status updates from AudioService.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't update the UI unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must carry a PlaybackState constant name, because valueOf below
            // throws for anything else, null included.
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button already shows, the blinking stops with the
                    // time visible, and the time and seek bar return to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // true is passed, but updatePlayButtons also checks the playlist match
                        // before showing pause.
                        updatePlayButtons(true);
                        if (blinkRunnable != null && timeView != null) {
                            blinkRunnable.stop();

                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // syncPlaybackUi restarts the one-second progress runnable, which stopped on
                    // its own when playback paused.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkRunnable != null && timeView != null) {
                            blinkRunnable.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The elapsed time blinks while paused. Entering any other state stops the
                    // blinking and leaves the time visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;

                    // Stopped looks up the seek bar if needed, resets it and the time, shows the
                    // play button and stops blinking.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkRunnable != null && timeView != null) {
                            blinkRunnable.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0. The seek bar moves only when it
                // exists, and the time text updates either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. While the service is
                // stopped, a title that is not no_track is blanked instead. For example, after a
                // stop, "Station A" becomes "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Dialog 2 shows these track-info fields. onSaveInstanceState saves them, so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value after recreation means a lookup was
     * running when the state was saved.
     */
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * dismissTrackInfoProgress drops it.
     */
    TrackInfoTask pendingTask;

    /**
     * Dialog 2 wraps the inflated track info layout. Dialog 3 is the indeterminate progress dialog
     * shown while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: { // 2: track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time dialog 2
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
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
            }
            // The progress dialog is cancelable, and its cancel listener stops the lookup.
            case 3: { // 3: getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a pending task, cancelling only dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build a fresh one.
                            removeDialog(3);

                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A string that isNewHtml compares a live stream's URI against. onSaveInstanceState and
     * onCreate carry it across recreation under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * For dialog 2, each info section is filled in or fully hidden, heading and rule included,
     * depending on whether its value is empty. For dialog 3, the info lookup for pendingItem
     * starts here, so every showing of the progress dialog starts a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:  { // 2: track info
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // An empty artist hides the heading, the separator line and the text together, and
                // the album, year, stream and description sections below do the same.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Live streams fetch stream statistics unless their URI equals lastHtml, in which
            // case empty info is shown at once; other items read track tags from an asset or from
            // the remote file.
            case 3: {
                // A missing item cannot be looked up, and that case is handled in the else branch
                // below.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // isNewHtml is false for a null URI or a URI equal to lastHtml. In that
                        // case StreamInfo.empty() is shown straight away, with the item's title
                        // and description only.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // pendingTask is set before execute, so cancelling the progress dialog
                            // can stop the task.
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio202481$15(this, item));
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // showTrackInfo closes the progress dialog itself.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new Radio202481$16(this, item);
                        // Asset items open their file from the APK assets, and other non-live
                        // items are read from their URI by StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetFileName = item.uri;
                                // A non-empty folder is put in front of the asset name. For
                                // example, folder "radio" and name "a.mp3" give "radio/a.mp3".
                                // Without a folder, the bare name is used.
                                String filePath = playlist != null ? playlist.folder : null;
                                String uri = filePath != null && !"".equals(filePath)
                                        ? filePath + "/" + assetFileName
                                        : assetFileName;
                                // openFd throws IOException, for example when no such asset
                                // exists.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The info dialog still opens, with what the item itself tells.
                                if (handler != null) {
                                    handler.post(new Radio202481$17(this, item));
                                }
                            }
                        } else {
                            // Remote items pass their URI to the task.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // dismissed right away and the lookup reported as failed.
                    if (handler != null)
                        handler.post(new Radio202481$18(this));
                }
                break;
            }
        }
    }

    /**
     * Null never counts as new. For example, with lastHtml equal to "u", the URI "u" is not new
     * but "v" is.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Clears the pending lookup, then posts the rest to the main-thread handler. That posted step
     * removes the progress dialog, fills the info fields and shows dialog 2. Stream statistics are
     * used only when info is set and is not the object StreamInfo.empty() returns, compared by
     * identity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending fields are cleared first, so a late progress-dialog cancel finds no task to
        // cancel.
        dismissTrackInfoProgress();
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next showing is
                    // built fresh.
                    removeDialog(3);
                    String message = "";
                    // Without statistics, only the item's title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title goes under the item title after a blank line. For example,
                        // "Station" and "Song" give "Station", an empty line, then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // Any non-zero status counts as online.
                        String onlineOfflineStr = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        String listenerCountStr = getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + lineSeparator;
                        String peakListenerCountStr = getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        String maxListenerCountStr = getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        String bitrateStr = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        message = onlineOfflineStr +
                                listenerCountStr +
                                peakListenerCountStr +
                                maxListenerCountStr +
                                bitrateStr;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The statistics lines go in the stream section. Artist, album and year are
                    // blanked so no values from an earlier item remain.
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset, so the new info opens at the top.
                    applyTrackInfo();
                    showingTrackInfo = true;
                    // Opening dialog 2 calls onPrepareDialog, which reads the fields set above.
                    showDialog(2); // 2: track info
                }
            });
    }

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void dismissTrackInfoProgress() {
        // The progress dialog stays open; showTrackInfo removes it on the handler.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The track info fields hold a new item's info, so its dialog opens scrolled to the top.
     */
    void applyTrackInfo() {
        // onPrepareDialog's posted scrollTo reads this value, so the description opens at its top.
        trackInfoScrollY = 0;
    }

}
