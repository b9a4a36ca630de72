/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, sends playback commands
 * to a bound AudioService, and sends download, delete and progress calls to a bound
 * AudioCacheService. Loading, expanding and saving the playlist go to Radio235751_PlaylistManager
 * as started-service intents, and the results come back as local broadcasts. onCreate builds or
 * requests the playlist. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds the services and unregisters the receivers. The playlist field is shared
 * state: the manager receiver and the player connection replace it, while the menus, transport
 * buttons, playTrack and the cache sync task read it. Track info and ringtone requests are
 * multi-step flows whose progress is kept in pendingItem and in
 * pendingRequestCode/pendingRequestValue.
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
 * Radio activity for playing radio stations.
 */
public class Radio235751 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	//----------------------------------------------------o-------------------------------------------------------------
    // Section: Constants

    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. The progress dialog id stays up while metadata is fetched, and
     * showTrackInfo removes it just before it shows the info dialog.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and are also kept in
     * pendingRequestCode. That lets onRequestPermissionsResult and requestPermissionForItem map
     * each one back to a RingtoneManager type.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks it to continue a
     * pending ringtone request once the user returns from that screen.
     */
    private static final int RINGTONE_SETTINGS = 50;

    /**
     * Written into play intents and onto audioService.playerType each time this activity hands the
     * service its playlist or starts playback.
     */
    private static final int PLAYER_TYPE = 3;

    // Context menu group ids
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    /**
     * In context menus the group id picks the action in onContextItemSelected and the item id
     * carries the track index. onCreateTrackContextMenu adds only the TRACK_INFO, RINGTONE,
     * NOTIFICATION_SOUND, ALARM_SOUND and SHARE groups.
     */
    private static final int CONTEXT_MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL = 13;
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_RESET = 18;
    private static final int CONTEXT_MENU_ID_DELETE = 19;

	//----------------------------------------------------o-------------------------------------------------------------
    // Section: Member variables

    private static boolean defaultFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The list this screen shows. It is null until onCreate builds one or a playlist manager
	 * broadcast or the player connection supplies one, which is why nearly every use checks it
	 * first.
	 */
	private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so the header survives
     * recreation, and the receiver compares it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy. It is null until
     * the first bind completes, so every caller checks it.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, download and delete fall back to
     * startService intents, and cancel and reset do nothing to the cache.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while that dialog is showing, restored
     * by a posted scrollTo, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The values shown by the info dialog, set by applyTrackInfo. onPrepareDialog hides the
     * heading, divider and text of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so that a recreated
     * activity knows a fetch was under way, and it is cleared by showTrackInfo, by cancelling the
     * dialog, by an asset open failure and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is meant to show. showTrackInfo sets it, the dialog's OK and
     * cancel clear it, and it is persisted as ShowingTrackInfo.
     */
    boolean trackInfoActive;
    /**
     * Uri of the last live stream whose metadata came back as the empty StreamInfo. isNewBadHtml
     * compares against it so that the same stream is not queried twice in a row.
     */
    volatile String lastBadHtml;
    /**
     * These three flags gate the matching context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays on the toolbar or is removed.
     */
    private boolean shareShown = true;
    /**
     * True when the track resource arrays need expansion by the playlist manager. When true the
     * playlist is loaded from and saved to Radio235751_playlist.json, and the refresh action is
     * offered.
     */
    private boolean playlistExpandable;
    /**
     * Default auto-play of track 0. It is requested only on a fresh launch that did not come from
     * a notification. Whichever of refreshAdapter and onServiceConnected first has both a playlist
     * and the service consumes it, and it is cleared whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * App-name resource index from AppInfo, -1 until onCreate looks it up. It feeds the fallback
     * "listening to" share text.
     */
    int appIndex = -1;
    /**
     * The ringtone request in flight across permission dialogs and the settings screen. The two
     * fields hold a SET_* code and a track index, and -1 in both means none is pending. They are
     * always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * The toolbar refresh action. It is null before the menu exists or when the menu removed it,
     * in which case progress requests are only remembered.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made while refreshItem was null, so that onCreateOptionsMenu can
     * replay it. showRefreshProgress clears it once the action view has actually been expanded.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the refresh action stays in the options menu. It is set from playlistExpandable and
     * restored from NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamQuality = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One Toast reused by showToast, so quick successive messages replace the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. It keeps this starting value until applyToolbarTheme
     * resolves a theme or swatch color.
     */
    private int colorPrimary = 0xDFFFFFFF;
    private int colorSecondary = 0xDFFFFFFF;
    /**
     * bindService completes asynchronously. The requested flag is set at the call and the bound
     * flag in onServiceConnected. onStart binds only when both are false, and onStop unbinds when
     * either is true, so one bind pairs with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's return value, so it is true as soon as the bind is accepted, even before
     * cacheConnection connects.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheRequest pendingCacheTask;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background color for the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private boolean timeTextBlinkOn;
    private Blinker blinkHandler;
    /**
     * A Handler created without a looper binds to the constructing thread's looper, which for an
     * activity is the main thread. Task callbacks post their dialog changes through it.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It takes priority over
     * autoPlayPending and is cleared after its first chance to run.
     */
    private int autoPlayTrack;

    //----------------------------------------------------o-------------------------------------------------------------
    // Section: Constructors/initializers

    {
        // The instance initializer runs before onCreate, so the handler and blinker already exist
        // when lifecycle callbacks start.
        timeTextBlinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Each blinker tick sets the time text visible when the flag is true and invisible
        // otherwise, then flips the flag. Starting from false, the first tick hides the text and
        // the second shows it. stopBlinking forces it visible again.
        blinkHandler = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeTextBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeTextBlinkOn = !timeTextBlinkOn;
                }
            }
        });
    }

    //----------------------------------------------------o-------------------------------------------------------------
    // Section: Overridden methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235751_activity_title);
        // Set up controls
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            // The stub is swapped for the radio controls layout. setInflatedId(-1) is View.NO_ID,
            // so the inflated root keeps the id it has in radio_controls.
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Button listeners
        if (playButton == null) {
            // Each button is looked up only if it is not already cached. It gets this activity as
            // its click listener, so onClick dispatches by view id.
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
        // Playlist UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView, so it can skip relayout on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set up app info
        if (appIndex == -1) {
            // Looked up only once per instance, because appIndex starts at -1.
            appIndex = AppInfo.getAppNameResId(this);
        }
        // Restore values if we have a saved state
        boolean gettingTrackInfo;
        // On recreation the dialog state, header text and refresh flags are restored. A saved
        // pendingItem forces gettingTrackInfo to true even when the dialog flag was false, and
        // that changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // setTrackTitle stores the text into statusText again and shows it in the header
                // if the view exists.
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Get intent data which may alter behavior for this activity
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a specific track to start. fromNotification suppresses the
            // default auto-play below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh start from the launcher gives true, while a start from the
        // notification or a recreation with a saved bundle gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // Create a temporary playlist unless the manager is already loading or expanding one
        if (!Radio235751_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable track lists are handed to the playlist manager. Other lists are built
            // right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235751_track_types, R.array.Radio235751_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // With no info dialog open or pending, a saved playlist up to 86400000 ms (24
                // hours) old is acceptable; otherwise 0 is passed. The manager answers with a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
                // expandPlaylist.
                loadPlaylist(!trackInfoActive && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the playlist from the files, titles, descriptions
                // and types arrays and shows it straight away, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235751/radio_playlist_722722_665280_235751";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio235751_track_files,
                        R.array.Radio235751_track_titles, R.array.Radio235751_track_descriptions,
                        R.array.Radio235751_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh create both playlist and audioService are still null, so
                // getPlaylistMode returns SEQUENTIAL here.
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The manager is already busy. A restored bundle already carries these flags, so
                // they are recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235751_track_types, R.array.Radio235751_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio235751_PlaylistManager.isExpanding(this)) {
                // refreshItem does not exist yet at this point, so this only sets
                // refreshProgressVisible for onCreateOptionsMenu to replay.
                showRefreshProgress();
            }
        }
        // Make sure selecting the stream sets the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load our ads into the content advertising layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once and kept in displayRotation; the display may be null, in which
        // case it stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set the initial theme color
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareShown and refreshNeeded. Keeping a reference to the refresh item lets
     * showRefreshProgress expand it later, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A kept share item is always shown as a toolbar action with the share icon.
        if (shareShown) {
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
        // refreshItem is assigned before showRefreshProgress runs, so the replayed request expands
        // the action view instead of only setting the flag again.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and false along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled, and unhandled ids fall through to the base class. The shuffle cases
     * store the mode but leave handled false, so the base implementation still receives those
     * items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This action only shows the no_current_track message; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and track are saved before the manager is asked to re-expand
                // the playlist. The expand request also shows the refresh progress.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items take effect only when a playlist exists; without one, handled stays
            // false and the base class gets the item.
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text, built in order: with the service on a current track, it is the
                // now-playing text, then a space and the uri if the item is remote. For example
                // "listening to Song" + " " + uri. Otherwise it is describeItem of the local
                // current item, and if still empty, "listening to" the app name.
                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String streamName = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped, so a silent stream shares its uri or
                    // the app name instead.
                    if (streamName != null && streamName.length() > 0 && !streamName.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, streamName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Only remote items add their uri to the text.
                    if (current != null && current.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeItem(playlist.getCurrentItem());
                }
                // Both earlier sources can yield an empty string, so the app name is the final
                // fallback.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class also sees the shuffle items.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop intent is addressed to the service's own class with its stop action
                    // string.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two managed dialogs. The deprecated showDialog mechanism caches each instance and
     * calls onPrepareDialog before every display, while removeDialog discards the cached instance
     * so the next showDialog rebuilds it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and back both clear the flag, so a later recreation does not
                                // reopen the dialog.
                                trackInfoActive = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoActive = false;
                            }
                        })
                        .create();
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch. Clearing pendingItem
                        // keeps onSaveInstanceState from restarting it, and removeDialog makes the
                        // next fetch build a fresh dialog.
                        if (infoTask != null) {
                            // We cancelled, so cancel the task handler
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
     * starts the fetch for pendingItem. Because it runs before each display, including the
     * automatic re-show after recreation, a restored pendingItem starts a new fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Nothing is filled unless trackInfoActive is set and the view was inflated.
                if (trackInfoActive) {
                    if (trackInfoView == null) {
                        return;
                    }
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string; the other
                        // fields are hidden instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field toggles its heading, divider line and text together, so
                    // an empty artist removes all three views.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout, when the
                                // description's height is known; otherwise scrollTo would be
                                // clamped to the old content size.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                // The item is captured in a final local, so the callbacks show the item that was
                // requested even if pendingItem changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for station metadata with StreamInfoTask2. Other
                    // items go to AssetInfoTask or StreamInfoTask below.
                    if (item.type.isLiveStream()) {
                        // Only query the stream metadata if it did not fail before for this URL
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 pendingTask = new StreamInfoTask2(new StreamInfoTask2.ResolveListener() {
                                @Override
                                public void onResolved(StreamInfo metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failure reaches onResolved as StreamInfo.empty().
                                }
                            });
                            infoTask = pendingTask;
                            pendingTask.execute(new String[]{item.uri});
                            // Returning leaves the progress dialog up; showTrackInfo removes it
                            // when the task reports back.
                            return;
                        }
                        // For a known bad stream, showTrackInfo records the uri as bad again,
                        // because StreamInfo.empty() is passed.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened from the playlist folder. For example, folder "radio" with
                    // uri "a.mp3" opens "radio/a.mp3", while a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask pendingTask = new AssetInfoTask(listener);
                        infoTask = pendingTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // If no asset folder, we are in the root
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            pendingTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared. The
                            // dialog removal and error toast are posted so that they run after the
                            // current showDialog call has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio235751.this, getString(R.string.error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remaining items, remote or local non-asset, are read by uri with
                    // StreamInfoTask.
                    StreamInfoTask pendingTask = new StreamInfoTask(listener);
                    infoTask = pendingTask;
                    pendingTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pendingItem, for example a restore after the fetch was cancelled, the
                // progress dialog is dismissed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The item id is the track index and the group id the action, and an item id of -1 goes
     * straight to the base class. Most cases return true at once. Only the play cases and a
     * download-and-play that was actually started break out to the analytics calls at the end.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This index comes from menuIndex in onCreateTrackContextMenu, which added each item with
        // it as the id.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_ID_RINGTONE: {
                // On API 23 and later, write-settings access is needed first. If it is granted,
                // the flow goes to the storage permission step. If not, the settings prompt runs
                // and its result re-enters through onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionForItem(SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_NOTIFICATION_SOUND: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionForItem(SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_ALARM_SOUND: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionForItem(SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                    }
                }
                return true;
            }
            // The share text comes from describeItem. A missing item or playlist shows an error
            // toast, and no chooser is started.
            case CONTEXT_MENU_ID_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            String trackInfo = describeItem(selected);
                            // describeItem returns an empty string only when the item has neither
                            // a title nor a uri.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
                return true;
            }
            case CONTEXT_MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to decide which fetch to start.
                        pendingItem = selected;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be downloaded. For any
                    // other item, control reaches the closing return true without starting
                    // anything.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Pending
                        // intents that match on request code and intent filter are reused with
                        // their original extras, so distinct codes keep each track's extras apart.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String trackTitle = selected.title;
                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix, optional title and a nested load intent for the saved
                        // json. With these the service can start this track once the download
                        // finishes.
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235751_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", trackTitle);
                        }
                        // A second IdGenerator code keeps the nested load PendingIntent distinct
                        // from the play one.
                        Intent loadIntent = Radio235751_PlaylistManager.createLoadIntent(this, "Radio235751_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops the receiver of the pending intent from filling in
                        // or changing its extras.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same pending
                        // intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            // The same filter as download-and-play, but nothing is played afterwards:
            // downloadWithDefaults, or a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(selected.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_CANCEL: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_PLAY:
            case CONTEXT_MENU_ID_ITEM_PLAY: {
                // Both play groups select the track and start it through playTrack, then break to
                // the analytics calls.
                playTrack(trackIndex);
                break;
            }
            case CONTEXT_MENU_ID_PAUSE:
            case CONTEXT_MENU_ID_STOP: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(groupId == CONTEXT_MENU_ID_PAUSE ? audioService.getPauseAction() : audioService.getStopAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            }
            case CONTEXT_MENU_ID_RESET: {
                if (audioService != null && playlist != null) {
                    boolean taskDone = false;
                    // For the current track, both the player position and the cached progress go
                    // to 0. For any other track only the cached progress is reset, and only when
                    // the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        // Reset the player
                        audioService.resetPosition();
                        // Reset the progress position
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        taskDone = true;
                    } else if (audioCacheService != null) {
                        // Not playing - reset the cache only
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        taskDone = true;
                    }
                    // The rows are redrawn only when a reset was actually done, so that progress
                    // indicators show the new zero.
                    if (taskDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ID_DELETE: {
                // Deletion uses the bound service when available, and otherwise a DELETE intent
                // with the item uri.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through the break statements above.
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop need the
     * bound service. Prev and next fall back to moving the local playlist index when the service
     * is playing a different list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play first hands this playlist to the service, then asks for the local current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio235751.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the step goes to the service. Otherwise
                // only the local current index moves and the rows are redrawn, and with no
                // playlist an error toast is shown.
                boolean playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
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
                boolean playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Radio235751.this, audioService.getClass());
                    startService(serviceIntent);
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
                // Toggle shuffle
                Playlist.ShuffleMode mode = getPlaylistMode();
                // getPlaylistMode reads the local playlist first, so the toggle flips the mode
                // shown on this screen and then saves it to preferences with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A null playlist or null
                // mode is treated as OFF, so the first tap gives ONE_TRACK with the
                // repeating_current_song toast.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored. A valid row is played, then the analytics calls run.
     */
    @Override
    public final void onTrackClick(int positionIndex) {
        if (positionIndex < 0) {
            return;
        }
        playTrack(positionIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the track index as each item id, so onContextItemSelected
     * can recover it. Nothing is added for an invalid index or a missing playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem selected = playlist.getItem(menuIndex);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header title instead.
                menu.add(CONTEXT_MENU_ID_TRACK_INFO, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasPhoneService, matching the check
            // setItemAsRingtone repeats later.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_ID_RINGTONE, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(CONTEXT_MENU_ID_NOTIFICATION_SOUND, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(CONTEXT_MENU_ID_ALARM_SOUND, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_ID_SHARE, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235751_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes array.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same content layout that onCreate filled.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and the playlist's state and index each time the screen loses focus,
     * so that refreshAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the four local receivers. Each registration is guarded by
     * a null check and undone in onStop, so repeated starts never register twice. The final
     * syncPlaybackUi does nothing until the player service is connected, and onServiceConnected
     * repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Player preference re-read each start, so a change made on another screen takes effect
        // here.
        streamQuality = PodcastPreferences.getPlayerType(this);
        // The START action and PLAYER_TYPE extra go with the bind; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding will complete when control gets back to the looper
            Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!cacheBound) {
            // If bindService returns false, cacheBound stays false and the next onStart tries
            // again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            // Set up filter for stream playback state change
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            // Add additional broadcast event types
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up filter for set ringtone service
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            // Add additional broadcast event types
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Set up filter for playlist manager service
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Add additional broadcast event types
            filter.addAction("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Set up filter for the audio cache service
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Refreshes the controls if the service is already connected, for example on a restart
        // where audioService is still set.
        syncPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
     * drops cached views so the next start re-reads them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A manager that is mid-save or mid-expand will write the file itself, so a second save is
        // not queued.
        if (playlistExpandable) {
            if (!Radio235751_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with true allows interruption; the loop also checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // Unbinds when bound or pending; both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            // No longer listening for playback state
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // No longer listening for set ringtone state
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // No longer listening for playlist state
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // cacheBound was set from bindService's return, so the unbind pairs with an accepted bind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            // No longer listening for cache state
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing trackTitleView makes syncPlaybackUi write the service's now-playing text again
        // on the next start, because it sets the title only when this view is null.
        trackTitleView = null;
        seekBar = null;
        // stopBlinking acts only while timeCurrentView is known, and leaves the time text visible.
        stopBlinking();
        hideRefreshProgress();
    }

    /**
     * Maps a granted storage request back to the matching RingtoneManager type for the track in
     * pendingRequestValue. Empty or denied results do nothing. The pending request is cleared
     * afterwards in every branch, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the request, so a late result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Runs on return from the write-settings screen. If access is now granted and a request is
     * still pending, it continues to the storage permission step with the same code and track.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; a dialog cancelled earlier leaves -1 and stops the flow
                // here.
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestPermissionForItem(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        // The base class still sees every result, including RINGTONE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks a configuration-change restart in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, including the info dialog fields, the refresh
     * flags and the header text. The scroll offset is written only while the info dialog is
     * showing, so onCreate otherwise reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoActive);
        // Remember the scroll position if we are showing the track info dialog
        if (trackInfoActive && trackInfoView != null) {
            // The offset is also copied into trackInfoScrollY, so a dialog re-prepared in this
            // same instance uses it.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED runs the expansion again, SAVED reloads with a 24 hour max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235751_PlaylistManager.getStatus(this);
            // getStatus reads the manager's last recorded outcome for this context.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The task is cancelled before super, so its callback cannot post dialog work after teardown;
     * audioService is dropped to release the service object.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //----------------------------------------------------o-------------------------------------------------------------
    // Section: Method delegates

    @Override
    protected void onToolbarSwatchReady(int defaultColorArgb, int colorPrimaryArgb) {
        // A default color of -1 means the swatch has none, so the controls keep their background.
        // The primary color is applied even when it is -1, in which case applyToolbarTheme falls
        // back to the theme text color.
        if (defaultColorArgb != -1) {
            toolbarColor = defaultColorArgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colorPrimaryArgb);
    }

    //----------------------------------------------------o-------------------------------------------------------------
    // Section: Private methods

    private static String buildEventName() {
        // Lowercases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always OFF, so playlists adopted from the manager's broadcasts start with repeat off
     * regardless of the REPEAT_MODE preference.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the "listening to" share text for the given item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" using only the parts present, appends the uri for
        // remote items, and wraps the result in the listening_to string. For example title "Song",
        // artist "A", year "1999", not remote, gives listening_to("Song (A, 1999)"). An item
        // without a title uses its uri, and one with neither returns "".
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
                // Details are joined with ", " in artist, album, year order, and missing ones are
                // skipped without leaving empty separators; for example album "B" and year "1999"
                // alone give "(B, 1999)".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty in this branch, so a remote item always gets a single space
                // before its uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result passes through the listening_to string unless text is empty, which gives "".
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Makes trackIndex current locally and asks the service to play it. The item is read through
     * the adapter, so an index the adapter cannot resolve does nothing. If the service is not
     * bound, for example after onStop left audioService set, it binds with the same intent and
     * leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is cast to PlaylistAdapter, the type refreshAdapter installs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selected != null && audioService != null) {
            // Make sure the audio service is playing our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio235751.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Force track title to be reset when it might not otherwise be
            trackTitleView = null;
            // Clearing trackTitleView before syncPlaybackUi makes it rewrite the title with the
            // new now-playing text.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Records the request, then makes sure external storage write permission is granted. If it is,
     * the matching ringtone type is applied at once. If not, either a rationale dialog or the
     * system prompt runs, and the result arrives in onRequestPermissionsResult with this request
     * code.
     */
    private void requestPermissionForItem(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = trackIndex;
        // The rationale path asks again only after OK. Cancel, back and any other button clear the
        // pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed to try granting the permission.
                                ActivityCompat.requestPermissions(Radio235751.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already granted, so the ringtone is set directly; unknown codes do
        // nothing.
        switch (requestCode) {
            case SET_RINGTONE:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
                setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Keeps the request pending and asks the user to open the write-settings screen for this
     * package. That screen's result comes back through onActivityResult under RINGTONE_SETTINGS,
     * and a refusal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User agreed to grant the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(intent, RINGTONE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * with back goes to the separate cancel listener.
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
     * Before API 23 there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A device with no telephony service object is treated as a phone. Only a manager reporting
     * PHONE_TYPE_NONE makes this false.
     */
    private boolean hasPhoneService() {
        // Is phone service available
        boolean hasPhoneService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // Assume there is a phone available if no telephony manager
            hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Asks the manager to load the saved json if it is no older than maxAgeMillis. The outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.action.LOAD", null, this, Radio235751_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235751_playlist.json");
        // The shorter the time, the more recent the load must be
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a playlist built from the path, modes and id, then sends the resource
     * array ids to expand. The PLAYLIST_EXPANDED handler reads the result back through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235751_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235751/radio_playlist_722722_665280_235751";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // setCurrentPlaylist is static, so the seed must be in place before the EXPAND intent is
        // handled.
        Radio235751_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235751_track_files);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235751_track_titles);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235751_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235751_track_types);
        // This is the name the playlist will be saved as (not the name of the xml files being used)
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235751_playlist.json");
        // The expand request asks the manager to save after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Show the progress action
        showRefreshProgress();
    }

    /**
     * Installs or updates the adapter for the current playlist, scrolls to the saved list
     * position, then applies any pending auto-play. Auto-play needs both a playlist and the
     * service; without them the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        // Show tracks, but don't start last track yet
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235751));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePlaybackState's activity-private preferences and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisiblePosition);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // For example, paused on this list or playing anything means no start, yet both flags
            // are still cleared.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Expands the refresh action view if the item exists and clears the flag. Otherwise it sets
     * the flag so that onCreateOptionsMenu can expand it later.
     */
    private void showRefreshProgress() {
        refreshProgressVisible = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressVisible = false;
        }
    }

    /**
     * Clears the flag even without an item, so a pending replay is cancelled too.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Get the index of the first fully visible list item
        int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, so position 0 is stored
        // instead.
        if (completelyVisible == -1) completelyVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", completelyVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the pause or
                // refresh continues.
                editor.commit();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder, then requests the save
     * under the same json name loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.action.SAVE", null, this, Radio235751_PlaylistManager.class);
        // This is the name the playlist will be saved as (not the name of the xml files being used)
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235751_playlist.json");
        Radio235751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Validates in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a phone service. The first check that fails shows its
     * toast and stops. If all pass, SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setItemAsRingtone(int menuIndex, int type) {
        // Verify we have external storage writeable
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selected = playlist.isValidIndex(menuIndex) ? playlist.getItem(menuIndex) : null;
        if (selected == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Don't allow setting ringtone if the item is a live stream
        if (selected.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Check if this is a wifi only device
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Call service to process the request
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // Notification and alarm sounds pass the phone check, so only the ringtone type is refused
        // on devices without a phone.
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", selected);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped;
     * "playing" here means loaded.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the header, time text and play/pause buttons in line with the service, but only when
     * the service holds this playlist. While playing, it schedules progressRunnable one second out
     * to keep the time moving.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is written only when trackTitleView is null, which callers force by
            // clearing that field.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            // A position of -1 shows "0:00"; other positions are formatted by TimeFormatter.
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so music from another screen still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar when it can be found and resets the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Starts the time text blinking; used when playback of this playlist is paused.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up. Otherwise it stops the blinker and
     * leaves the text visible, so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the control color and tints the play, pause and stop icons and the title and time
     * texts with it. -1 means use the toolbar theme's text color. If the theme attribute is
     * missing, colorPrimary keeps its previous value. Any other value, such as a swatch color, is
     * used directly.
     */
    private void applyToolbarTheme(int colorPrimaryArgb) {
        if (colorPrimaryArgb == -1) {
            // Get current theme color and apply that
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                colorPrimaryArgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                colorPrimary = colorPrimaryArgb;
            }
        } else {
            colorPrimary = colorPrimaryArgb;
        }
        // colorSecondary starts equal to the primary color and becomes the theme's tint of it only
        // when a toolbar theme exists.
        colorSecondary = colorPrimary;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            colorSecondary = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), colorPrimary);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorPrimary);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(colorPrimary);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then only its text changes, so
            // consecutive messages replace one another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, and stores it as PLAYLIST_MODE. A toast appears only for a non-empty
     * message, so menu calls passing null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
        }
        // Store the current mode to the preferences
        SharedPreferences prefs = getPrefs();
        // Saved to the named preferences file from getPrefs, not to this activity's own
        // getPreferences store.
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
     * Sets the repeat mode on the service and the local playlist and stores it as REPEAT_MODE. As
     * with shuffle, a null message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Store the current mode to the preferences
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
     * A named preferences file, so any screen opening the same name sees these modes;
     * getPreferences used for the list position is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority order: the local playlist's mode, then the service's shuffle mode, then SEQUENTIAL
     * when neither object exists.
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
     * A null url returns false, so onPrepareDialog treats it like a known bad stream and shows
     * empty info without a query.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the path is empty. Otherwise the cached path for
     * the name is resolved and checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Reconciles the given playlist with the one held by the audio service and hands it to the service.
     */
    private void syncWithServicePlaylist(Playlist list) {
        // Gives the service the list with a current index that matches what it is playing. If the
        // service's playlist neither matches the current field nor is the same playlist as list,
        // the method returns and hands nothing over, so another screen's playback is left alone.
        // With no service playlist, list is handed over unchanged.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // reports as current.
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // For example, with service index 3 whose item is not the current item, the
                    // current item is looked up in list by equality, then by uri. With no current
                    // item the index becomes -1 and is not applied.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = list.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                // Same track may look different in the new list, so try its URL
                                newCurrentIndex = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves list's current index untouched.
                    if (list.isValidIndex(newCurrentIndex)) {
                        list.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist and the early
                // return was not taken.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Polls the service once a second while it plays. Each run updates the seek bar when known,
     * otherwise only the time text, and reposts itself while playing, so polling ends on the first
     * run after playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // The repost depends on isPlaying at this moment, so a pause stops the loop and a
                // later syncPlaybackUi restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Shows the track info dialog for the item with the info object provided.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task state is cleared at once on the callback's thread, and the dialog swap is
        // posted to the handler. The StreamInfo.empty() check compares by reference, and on a
        // match the uri is recorded so the next request for it skips the query.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoActive = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // Only the exact empty sentinel marks the uri bad; real info with blank fields
                    // does not.
                    if (info == StreamInfo.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the track info values from the item and info object provided.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        // Fills the dialog fields from the item and, when real info is present, adds the song
        // title and a listener/bitrate summary into trackInfoShoutcast. A null or empty info
        // leaves only the item title and an empty summary.
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Station A" with song title "Late show" gives "Station A", two
            // line separators, then "Late show". An empty song title leaves just the title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines: online or offline (any nonzero status counts as online), current
            // and unique listeners, peak listeners, max listeners, bitrate.
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A background pass that reconciles each playlist item's cache record with files on disk, the
     * cache settings and the player's state. It returns whether anything changed, and
     * onPostExecute redraws the rows when it did. act must be assigned before execute, because
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, whose playlist and services the task reads.
         */
        Radio235751 act;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            Playlist list = act.playlist;
            boolean hasCacheChanged = false;
            // Using the download cache is optional, so the service will or will not be running.
            if (list != null && act.audioCacheService != null) {
                // Values from preferences to keep the cache in synch with user preferences
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (act.audioService != null) {
                    // Check if we are playing this list of items
                    boolean isPlaylistLoaded = act.playlist.isSamePlaylist(act.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no playlist item is treated as current.
                    AudioItem currentItem = isPlaylistLoaded ? act.audioService.getCurrentItem() : AudioItem.empty();
                    int size = act.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = act.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache knows as downloaded are reconciled; others can
                            // still become current below.
                            if (act.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = act.audioCacheService.getCacheItem(itemUri);
                                // A record flagged as downloaded loses the flag if caching is off
                                // or the file is gone.
                                if (cacheItem.downloaded) {
                                    // Verify the kept item still exists
                                    if (!(keepCached && act.isCachedFilePresent(cacheItem.fileName))) {
                                        act.audioCacheService.setItemFlag(itemUri, false);
                                        hasCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is confirmed when the
                                    // file is kept and present; otherwise the state goes back to
                                    // NONE. Either way the rows need redrawing.
                                    if (keepCached && act.isCachedFilePresent(cacheItem.fileName)) {
                                        act.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        act.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasCacheChanged = true;
                                }
                                // The state is read from the record fetched earlier, so status
                                // changes made just above are not reflected. Queued items are
                                // downloaded when auto-download is on, and PLAYING or STREAMING
                                // records that are not the current item become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        act.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistLoaded || !isCurrentItem)) {
                                    act.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    hasCacheChanged = true;
                                }
                            }
                            // Keep the current item in synch with the audio service
                            if (isPlaylistLoaded && isCurrentItem) {
                                // Playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                                // Any other player state skips the item through continue, leaving
                                // its record unchanged.
                                CacheItem.CacheState newState;
                                if (act.audioService.isPlaying()) {
                                    if (act.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!act.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                act.audioCacheService.setItemStatus(itemUri, newState);
                                hasCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flag and DOWNLOADED state are
                    // reconciled; playback states are left alone.
                    int size = act.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = act.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (act.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = act.audioCacheService.getCacheItem(itemUri);
                                // A kept file that is still present needs no change, so the loop
                                // moves on without marking the cache as changed.
                                if (cacheItem.downloaded) {
                                    if (keepCached && act.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    act.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && act.isCachedFilePresent(cacheItem.fileName)) {
                                        act.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        act.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasCacheChanged = true;
                            }
                        }
                    }
                }
            }
            return hasCacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass finished uncancelled and reported a change.
            Boolean hasCacheChanged = (Boolean) result;
            if (!isCancelled() && hasCacheChanged && act.recyclerView != null) {
                // Refresh adapter to reflect the current cache state
                RecyclerView.Adapter adapter = act.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, this stores the service, refreshes the controls and resumes blinking if paused.
     * It then reconciles playlists: a non-empty service list that is the same playlist replaces
     * the local one, and an empty or missing one is given the local list. Finally it applies any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the UI to reflect current playback state
            syncPlaybackUi();
            // The paused state is shown by blinking the time text.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a different non-empty playlist, neither side is changed
                // here, and auto-play below can still replace it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later mode and index changes act on the
                    // same list the service plays.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service has up-to-date playlist object matching ours, so replace ours with it
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have an active playlist, but we have one, so use it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack extra wins over the default auto-play of track 0. Both
                // are cleared so that a later reconnect does not start playback again.
                // Either starts only when the service is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference, so playTrack can later
        // rebind through it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it stores the cache service, switches it to audio_cache.dat, then merges this
     * screen's Radio235751_cache.dat into it. Disconnect clears cacheBound and pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The switch runs before the merge, so the merged records land in the newly selected
            // file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio235751_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored while the service
     * does not hold this playlist, including while audioService is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This also drops broadcasts sent before the service was connected.
            if (!isPlayingThisPlaylist()) {
                // Ignore updates when we are not the active playlist
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // for null or unknown names.
                String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // progress before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already reads no_track, so the "no track"
                    // text stays visible.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Remove the title unless it already shows there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // syncPlaybackUi also restarts progress polling; the buttons are set
                    // explicitly to pause after it.
                    case Playing: {
                        // Update UI to reflect we are playing
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts blinking the time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Trigger redraw of list items to update playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so each row's playing indicator follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text moves; a missing SEEK_POSITION extra reads
                // as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. For example, after a stop has blanked
                // the title, incoming station text is replaced by "" so that the header stays
                // clear.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped stations may still send text, so keep the title cleared
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through the state changed broadcast
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // The error text replaces the title, so it also becomes statusText and is saved
                // with the instance state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager. LOADED and EXPANDED take the manager's current
     * playlist, sync it with the service and show it; NOT_LOADED starts an expansion; ERROR with
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, meaning the new list should take its place.
                boolean isPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the assignment below, so the shuffle mode carries over from the
                // previous list, else from the service, else SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio235751_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist runs before refreshAdapter, so the list is shown
                    // with the service's current index already applied.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Save the new playlist
                    savePlaylist();
                    // Restore our playlist on the audio service if appropriate
                    if (isPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays, which
                // also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for LOADED, minus savePlaylist, because the expand request
                // already asked the manager to save. Progress is hidden even when no playlist came
                // back.
                boolean isPlaylistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio235751_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Restore our playlist on the audio service if appropriate
                    if (isPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // Stop showing the refresh UI
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio235751.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by stopping the refresh progress.
                String s = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // The expand request in onCreate, onRestart and the refresh action shows
                        // progress, so the failure has to hide it or it would stay up.
                        case ERROR_EXPANDING: {
                            // Failed to expand - stop progress
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

}
