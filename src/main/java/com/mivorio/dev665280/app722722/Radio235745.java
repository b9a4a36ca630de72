/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloads and cache records. onCreate either builds the playlist
 * straight from string-array resources or asks Radio235745_PlaylistManager to load a saved JSON
 * copy; the manager's answers arrive as local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers four local receivers, and onStop may save the
 * playlist, then unbinds and unregisters them, so these two methods must stay paired. Player
 * buttons, row clicks and context-menu items become service intents, and service broadcasts update
 * the title, time, seek bar and play/pause buttons only while the service is playing this
 * activity's playlist. Track info is fetched by background tasks behind managed dialogs, and
 * setting a sound goes through a write-settings and storage permission chain before
 * SetRingtoneService is started.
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
 * The activity is its own click listener for the inline player buttons. refreshList also passes it
 * to PlaylistAdapter as both the row-click listener and the context-menu builder, so every user
 * action on the list comes back through onTrackClick, onCreateTrackContextMenu and
 * onContextItemSelected in this class.
 */
public class Radio235745
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Maximum playlist age sent with a LOAD request from onCreate and onRestart. onCreate sends 0
     * instead while a restored dialog is pending, so these two values decide which age limit the
     * manager receives.
     */
    private static final long DEFAULT_PLAYLIST_AGE_MILLIS = 86400000L; // 24 * 60 * 60 * 1000, 1 day

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker. isParentReachable queries it with the key
     * "material" each time the base activity asks whether an up target exists.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field doubles as a registered flag. onStart creates and registers a receiver
     * only while its field is null, and onStop unregisters it and sets the field back to null, so
     * repeated start and stop cycles never register the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Every receiver goes through this local manager. onCreate obtains it first thing, so it is
     * non-null before onStart registers and before onStop unregisters.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Primary toolbar color reported by onToolbarSwatchReady. It is painted behind the player
     * controls and is only replaced when a color other than -1 arrives.
     */
    private int toolbarSwatch;
    /**
     * -1 marks the value as not yet set. onCreate fills it once from AppInfo.getAppNameResId, and
     * the share actions later pass it to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    // keys for saving/restoring state
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written to the activity's private preferences
     * by savePlaybackState, so they outlive the process. The other keys live only in the
     * instance-state Bundle, written by onSaveInstanceState and read back in onCreate.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PLAYER_STATE = "playerState";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, the URI whose live stream lookup last reported an error, so a rebuilt
     * activity still skips that lookup through isNewHtml.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    // Intent actions
    private static final String ACTION_PLAY = "com.mivorio.dev665280.app722722.audio.action.PLAY";
    /**
     * onStart binds with ACTION_START. ACTION_PLAY is packed into the PendingIntent that the cache
     * service fires after a download-then-play request.
     */
    private static final String ACTION_START = "com.mivorio.dev665280.app722722.audio.action.START";

    // Intent extras
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev665280.app722722.extra.PLAYER_TYPE";
    /**
     * Carries the zero-based playlist position of the track to start; playTrack, the play button
     * and the download-then-play intent all send it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev665280.app722722.extra.TRACK_INDEX";

    /**
     * Both colors keep these defaults until applyToolbarTheme replaces them from the toolbar theme
     * or from a swatch color. textColor tints the controls, and accentTextColor follows textColor
     * unless the theme supplies a tint.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * True only for a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshList first runs auto-play with both a playlist and a service
     * clears it, so playback starts at most once per launch.
     */
    private boolean startAutoPlay;
    private boolean retainingInstance;
    /**
     * These flags gate both the entries built in onCreateTrackContextMenu and their handling in
     * onContextItemSelected. With the values set here, the ringtone, notification and alarm
     * entries are not offered, while share is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should be running while refreshItem does not exist yet.
     * onCreateOptionsMenu replays the spin, and the flag is kept across recreation under
     * START_PROGRESS.
     */
    private boolean refreshSpinning;
    /**
     * True when Radio235745_PlaylistManager loads, expands and saves the playlist as JSON, rather
     * than onCreate building it directly from resources. onStop and onRestart only talk to the
     * manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for manager-backed
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = true;

    // Managed dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position while that dialog is showing.
     */
    private View trackInfoView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceStarting turns true when bindService is called, and serviceBound turns true when the
     * connection arrives. onStop unbinds if either is set, because a bind request has already been
     * made even if onServiceConnected has not run yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with files and player state; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    boolean showingTrackInfo;
    private CacheRequest playlistLoader;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current time
     * text.
     */
    private boolean titleVisible = false;

    /**
     * The trackInfo fields hold the text of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog displays them, and onSaveInstanceState stores them so the dialog can be
     * shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Record which sound type (1 ringtone, 2 notification, 3 alarm, as in setSoundWithPermission)
     * and which track are waiting for a permission answer. Both are -1 when nothing is pending,
     * and every exit from the permission chain resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is waiting. It is saved
     * as a Parcelable so onCreate can detect a lookup that recreation interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by the live stream lookup's onError callback and read by isNewHtml; volatile makes
     * each write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Created together with the activity, so its posts run on the thread that created the
     * activity. Lookup callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-casing "Radio" gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio235745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * can be a different object when the service plays another list. It then stores the mode name
     * under PLAYLIST_MODE in getAudioPreferences.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String messageText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        // Remember the state for next time
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Menu items pass null and stay silent; the shuffle indicator passes a message, which is
        // shown as a toast.
        if ((messageText != null) && (messageText.length() > 0))
            showToast(messageText);
    }

    /**
     * The service receives the mode through setRepeatMode so the running player follows it at
     * once, while the activity's playlist field is set directly. The mode name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String messageText)
    {
        // Update the player to make the repeat mode take effect
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0))
            showToast(messageText);
    }

    /**
     * Null and empty messages are ignored. The Toast is created once with empty text, and after
     * that only its text changes before each show.
     */
    private void showToast(final String messageText)
    {
        if ((messageText != null) && (messageText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * Builds the screen, restores saved state and decides where the playlist comes from. Services
     * are not bound here, so on a fresh instance audioService is still null and any auto-play
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235745_activity_title);

        // The player controls are inflated from radio_controls into the stub. With NO_ID, the
        // inflated root keeps the id from its own layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null)
                vs.setVisibility(View.GONE);
        }

        // Each button is looked up lazily and wired to onClick, which routes by view id; a button
        // missing from the layout is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // There is no null check here, so audio_main must provide the recycler. setHasFixedSize
        // lets RecyclerView skip relaying out its own bounds when the adapter's contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // showingOtherDialog becomes true when the track info dialog was open or a track info
        // lookup was pending. That later makes the playlist load request carry a max age of 0.
        boolean savedInstanceStateExists = (savedInstanceState != null);
        boolean showingOtherDialog = false;
        if (savedInstanceStateExists)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingOtherDialog = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            showingOtherDialog |= trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // A missing scroll key restores 0, so the description opens at the top.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restoring the status text shows the last title at once, before the service
            // reconnects and sends fresh text.
            if (statusText != null)
                setTrackTitle(statusText);

            // A spinner that was running before recreation is replayed once onCreateOptionsMenu
            // has created refreshItem.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher has no Bundle and no notification flag, so auto-play
        // is armed. A rotation (Bundle present) or a tap on the notification leaves playback
        // alone.
        startAutoPlay = !savedInstanceStateExists && !openedFromNotification;
        // When the manager is idle, this instance starts its own playlist work. Otherwise a load
        // or expansion already in flight reports through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Radio235745_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Prefer saved/expanded playlist types over the default set from code, if we have
            // any such types.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235745_track_types,
                    R.array.Radio235745_track_files);

            if (playlistExpandable)
            {
                // Sends 0 instead of one day when a dialog is being restored. needRefreshAction
                // keeps the refresh item available for manager-backed playlists.
                long maxAge = ((!showingOtherDialog) ? DEFAULT_PLAYLIST_AGE_MILLIS : 0L);
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // code-only playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235745/" + "radio_playlist_722722_665280_235745";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio235745_track_files,
                        R.array.Radio235745_track_titles, R.array.Radio235745_track_descriptions,
                        R.array.Radio235745_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id here and in expandPlaylist, so both
                // paths produce playlists with the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // audioService is normally still null at this point, so refreshList only sets up
                // the adapter and scroll position; onServiceConnected handles auto-play later.
                refreshList();
            }
        }
        else
        {
            // A fresh instance still works out whether the playlist is expandable, so the refresh
            // item appears. A restored instance already has these flags from the Bundle.
            if (!savedInstanceStateExists)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio235745_track_types,
                        R.array.Radio235745_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion spins the refresh item; a plain load in progress does not.
            if (Radio235745_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            lastRotation = disp.getRotation();
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Saves list position and track state every time the activity leaves the foreground, so they
     * are in preferences before the process can be killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes everything onStart set up (bindings, receivers and the cache pass), so the activity
     * holds no service connection while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding. An expansion saves on its own, because
        // expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Radio235745_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the expanded playlist so it can be loaded again later.
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting)
        {
            // Unbinding does not clear audioService; that reference is only dropped in onDestroy,
            // so a later onStart can still use it before the new connection arrives.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // updatePlayerUi only sets the title while trackTitleView is null, so dropping the cached
        // view makes it load the now-playing text again after restart. Without a seek bar,
        // progressUpdater posts on the time view instead.
        trackTitleView = null;
        seekBar = null;
        // Blinking restarts from onServiceConnected when onStart binds again.
        stopBlinking();
        // Clears the spinner and its pending flag. A restart respins it only if onRestart starts a
        // new expansion.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * primary is -1 when no color is available, and then the controls keep their background.
     * secondary is always passed on, and -1 there means the theme's text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        if (primary != -1)
        {
            toolbarSwatch = primary;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarTheme(secondary);
    }

    /**
     * Resolves textColor and accentTextColor, then tints the player controls. Example: with -1 and
     * no toolbar_theme attribute, textColor keeps its previous value and accentTextColor equals
     * it; with a swatch color, that color becomes textColor directly.
     */
    private void applyToolbarTheme(int listTextColor)
    {
        // -1 means: take the text color from the toolbar theme, if there is one
        if (listTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                listTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = listTextColor;
            }
        }
        else
        {
            textColor = listTextColor;
        }
        accentTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The tint color falls back to textColor inside getTintColor.
            accentTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's shape and fills it with textColor, so the icons match the title
        // and time text.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the player type, binds the audio and cache services and registers the four local
     * receivers. It then refreshes the controls from whatever service reference is still held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind while an earlier one is pending or connected.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent target = new Intent(ACTION_START, null, this, AudioService.class);
            // The same player type value 3 is written to audioService.playerType wherever this
            // activity hands the service a playlist.
            target.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(target, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!cacheBound)
        {
            // cacheBound takes the result of bindService, so onStop only unbinds when the system
            // accepted the binding; onServiceConnected sets the flag again once the service is
            // live.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            // All four receivers are registered with the local broadcast manager, so they only
            // get broadcasts sent inside this app process. onStop unregisters them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            // The cache receiver listens for status, download, delete and error broadcasts, with
            // the action strings written out here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // On the first start audioService is null and this does nothing. After a stop and restart
        // it uses the service kept from the earlier binding, so the controls are current before
        // the new connection arrives.
        updatePlayerUi();
    }

    /**
     * Runs only when returning from a stop, before onStart. For a manager-backed playlist it asks
     * what the manager last did: EXPANDED starts a new expansion, SAVED reloads the JSON copy with
     * the one-day limit, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Radio235745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // this will kick off the playlist expander
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DEFAULT_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A lookup that is still running is cancelled and its item cleared before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items are only handled when a playlist exists. Shuffle items change the mode but
     * leave handled false, so they are still passed to the base class afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stopping goes through a service intent that uses the service's own stop action.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text comes first from the service's now-playing text and remote URI, then from
            // the playlist's current item, and last from the app name. Example: a remote track
            // whose now-playing text is "Evening Show" gives the listening_to text for "Evening
            // Show", a space, then the item's URI.
            case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no title, so it is never shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Saves list position first, then asks the manager to rebuild the playlist from
            // resources. The spinner starts inside expandPlaylist and stops when PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                final String event = getAnalyticsEventName();
                final String activity = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu and pins share to the toolbar or removes it. The refresh item is
     * kept only when needRefreshAction is set, and it is stored in refreshItem so the spinner can
     * be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spin requested before the menu existed; startRefreshAnimation clears
            // refreshSpinning once the item is expanded.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without the refresh item, refreshItem is nulled, so the spinner methods only adjust
            // the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Stores everything onCreate reads back. trackInfoItem is written only when non-null, so its
     * presence on restore means recreation cut off a lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
            state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        state.putString(LAST_BAD_HTML, lastBadHtml);

        // Save the track info, and the scroll position of the track info dialog while it is showing.
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS, refreshSpinning);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Connection to AudioService. On connect it adopts the service's copy of the same playlist or
     * hands the service this one, restarts blinking for a paused track, and runs the one-time
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the service; any other
            // binder type fails this cast.
            final ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // onStop stopped the blinking, so a track paused on this playlist starts blinking
            // again when the binding returns.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                final Playlist serviceList = audioService.getPlaylist();
                // If the service already has a non-empty list for the same playlist, the activity
                // switches to the service's object so both share one current index and state. A
                // different playlist in the service is left playing untouched.
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over the default of track 0. Both flags are
                // cleared, so a later reconnect does not start playback again. As in refreshList,
                // playback starts only when the service is stopped, or paused on another playlist.
                final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this playlist gives false, so coming back to a
                // paused station does not restart it. A stopped service, or one paused on another
                // playlist, gives true.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist);
                if (autoPlayTrack >= 0)
                {
                    // play whatever track we were told to play
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                }
                else if (startAutoPlay)
                {
                    // play the first track by default, if we're to start immediately
                    if (canAutoPlay)
                        playTrack(0);
                    startAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On every connection the service switches to audio_cache.dat
     * and then loads and merges Radio235745_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            final ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio235745_" + "cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A non-empty string is then placed into the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        String nowPlayingText = "";
        // Three cases: a titled item gives the title plus optional details and URI, an untitled
        // item with a URI gives just the URI, and anything else gives an empty string.
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
            boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
            boolean haveYear = ((item.year != null) && (item.year.length() > 0));
            nowPlayingText = item.title;
            // The details join the fields that are present with ", ". Example: no artist, album
            // "Live" and an empty year give "Song (Live)"; with all three missing, no parentheses
            // are added.
            if (haveArtist || haveAlbum || haveYear)
            {
                nowPlayingText += " (";
                if (haveArtist)
                {
                    nowPlayingText += item.artist;
                    if (haveAlbum)
                    {
                        nowPlayingText += ", " + item.album;
                    }
                    if (haveYear)
                        nowPlayingText += ", " + item.year;
                }
                else if (haveAlbum)
                {
                    nowPlayingText += item.album;
                    if (haveYear)
                        nowPlayingText += ", " + item.year;
                }
                else if (haveYear)
                    nowPlayingText += item.year;
                nowPlayingText += ")";
            }
            // Remote items also get their URI after a space.
            if (item.isRemote())
            {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            nowPlayingText = item.uri;
        }
        // Only a non-empty result is wrapped in listening_to, so callers can test for an empty
        // string and choose their own fallback.
        nowPlayingText = nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Maps a RingtoneManager type to its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted, and these are the only values setAsSound receives from this class.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's cached path exists on disk.
     */
    private boolean isCachedFileAvailable(final String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Background pass that compares each playlist item's cache record with the files on disk and,
     * when a player is connected, with what the player is doing. The radio field must be set
     * before execute, because doInBackground reads the activity's playlist and services through
     * it.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Radio235745 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread and reads the activity's playlist and services directly;
            // the loops exit early once a cancel is requested.
            Playlist playingPlaylist = radio.playlist;
            boolean updatedCache = false;
            if ((playingPlaylist != null) && (radio.cacheService != null))
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    final boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, isCurrentTrack is only ever combined with
                    // isCurrentPlaylist being false, so its value changes no outcome below.
                    final AudioItem playingTrack = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String track = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playingTrack);
                            // A record marked downloaded keeps the mark only while caching is
                            // enabled and its file exists; otherwise the flag is cleared.
                            if (radio.cacheService.isItemDownloaded(track))
                            {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(track);
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setItemFlag(track, false);
                                        updatedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        radio.cacheService.setItemFlag(track, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                    updatedCache = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they are live streams or not downloadable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.cacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // Remove the playing state from a track that's not playing.
                                    radio.cacheService.setItemStatus(track, CacheItem.CacheState.STOPPED);
                                    updatedCache = true;
                                }
                            }
                            // The current track's state is rewritten from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When it is neither, the
                            // loop continues and the record is left unchanged.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying())
                                {
                                    cacheState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setItemStatus(track, cacheState);
                                updatedCache = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. Consistent records are skipped with continue, and every other
                    // handled record counts as an update.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String track = item.uri;
                            if (radio.cacheService.isItemDownloaded(track))
                            {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(track);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    radio.cacheService.setItemFlag(track, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        radio.cacheService.setItemFlag(track, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemStatus(track, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedCache = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }
            // The result is true when any record changed; onPostExecute uses it to decide whether
            // to redraw.
            return new Boolean(updatedCache);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only for a pass that finished uncancelled
         * and changed something.
         */
        @Override
        protected final void onPostExecute(Object pUpdatedCache)
        {
            final Boolean updatedCache = (Boolean)pUpdatedCache;
            if (!isCancelled() && updatedCache && (radio.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view is found, so it is still saved and restored.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent carrying the
     * index. The item is looked up through the adapter, so nothing plays before refreshList has
     * set an adapter, or while the service reference is null.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ?
                (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // Clearing the cached title view lets the next updatePlayerUi put in the new track's
            // title.
            trackTitleView = null;

            // If the binding was lost, the play intent itself is used to bind again, and the
            // connection callback then syncs the playlist.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Updates the time text, and the seek bar when one is known, then reposts itself one second
     * later while the service is playing. Once playback stops it does not reschedule. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // We're playing. We want to update the progress.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar, the repost goes through currentTimeView, which
                    // setTimeText has just looked up.
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // We're playing. We want to update the progress.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick of the Blinker shows or hides the current time text; startBlinking runs it while a
     * track is paused.
     */
    private Blinker blinkHandler = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                final int newVisibility = titleVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Acts only once the time view is known, and then forces the view visible so stopping
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinking()
    {
        if ((blinkHandler != null) && (currentTimeView != null))
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index,
     * into the activity's own preferences; refreshList reads LIST_INDEX back to restore the scroll
     * position. When no row is fully visible, NO_POSITION is stored as 0.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt(LIST_INDEX, firstItem);
                    if (playlist != null)
                    {
                        ed.putString(PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service is playing this
     * playlist. Example: if the service is playing another station, the play button stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean playToUse = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playToUse)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playToUse)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar if needed, then sets it and the time text back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist. It sets the title only while no title
     * view is cached, shows the position, starts the once-a-second progress loop when playing, and
     * finally syncs the play and pause buttons.
     */
    private void updatePlayerUi()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                setTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // We're playing. We want to update the progress.
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when a service reference exists, a playlist exists, and Playlist.isSamePlaylist matches
     * the two.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist goes to the manager's static setCurrentPlaylist before the SAVE intent is
     * started, and it is written to Radio235745_playlist.json.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.SAVE",
                null, this, Radio235745_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235745_playlist.json");
        Radio235745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        refreshSpinning = true; // this method may be called before the action bar is ready,
                                // so we'll stash the fact that it needs to be started here and
                                // then invoke it later when we've had a chance to load the action
                                // bar.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity preferences
     * that savePlaybackState uses.
     */
    private SharedPreferences getAudioPreferences()
    {
        return (this.getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Asks the manager to load Radio235745_playlist.json with the age limit in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(final long olderThanMs)
    {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.LOAD",
                null, this, Radio235745_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235745_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", olderThanMs);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander that has only the path, modes and
     * id set. It sends the resource ids of the four track arrays and asks the manager to save
     * after expanding; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio235745_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235745/" + "radio_playlist_722722_665280_235745";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio235745_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio235745_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio235745_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio235745_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio235745_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235745_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shuffle mode comes from the activity's playlist first, then from the service, and otherwise
     * is SEQUENTIAL. def is null at the check, so that branch always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode def = null;
        if (def == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            def = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return def;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row. When a service is known, it runs the one-time auto-play under the same rules as
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, as row-click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235745));
        }
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // handle the autoPlay
        if ((playlist != null) && (audioService != null))
        {
            // if a track was specified via an intent extra, play that, else the first track
            if (autoPlayTrack >= 0)
            {
                final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays the requested track only if the service is stopped, or paused on a
                // different playlist; either way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips clearing startAutoPlay, which is already false in this
                // case.
                if (!startAutoPlay)
                    return;
                final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
            }
            startAutoPlay = false;
        }
    }

    /**
     * Prepares a freshly loaded playlist before giving it to the service. When the service plays
     * the same playlist under an older object, the current track is carried over by index, item or
     * URI, the service's playback state is copied, and the loaded list is installed. A service
     * list that neither matches the activity's playlist nor is the same playlist as the loaded one
     * is left untouched.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    // The service plays this playlist, so carry the current track over to the loaded one.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is set and points at the
                    // item the service is actually playing. Otherwise the playing item is searched
                    // for in the loaded list. Example: index 2 while the service plays what is now
                    // item 4 of the loaded list resolves to 4 through indexOf.
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Match the track by item first, then by its URI.
                            currentTrack = loadedPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the loaded list's own current index in
                    // place.
                    if (loadedPlaylist.isValidIndex(currentTrack))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The loaded list takes over the service's playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which installs the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        public static final String ACTION_RINGTONE_SET = "com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET";
        public static final String ACTION_ERROR = "com.mivorio.dev665280.app722722.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Receives player broadcasts but ignores all of them unless the service is playing this
     * activity's playlist, so events from another station never change these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        public static final String ACTION_STATE_CHANGED = "com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_TRACK_CHANGED = "com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED";
        public static final String ACTION_POSITION_CHANGED = "com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED";
        public static final String ACTION_ERROR = "com.mivorio.dev665280.app722722.broadcast.ERROR";

        public static final String EXTRA_STATE = "com.mivorio.dev665280.app722722.extra.STATE";
        public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev665280.app722722.extra.PLAYER_TYPE";
        public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev665280.app722722.extra.SEEK_POSITION";
        public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE";
        public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action))
            {
                final String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // EXTRA_STATE must hold the name of a PlaybackState constant; valueOf throws for
                // any other string, including a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the title and the pause button and resets the progress
                    // display to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and shows play; the title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                // Error messages are shown in the title line; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist, are synced into the service and shown. A missing saved copy triggers an
     * expansion, and errors stop the spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_ERROR = "com.mivorio.dev665280.app722722.Radio235745.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist field is replaced: it is true when the service has
                // no list or is playing the old one, and then the service is switched to the new
                // one.
                final boolean wasPlayingOldPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set to factory playlist defaults for loaded playlist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the result through its static current playlist; the broadcast
                // itself does not carry it.
                final Playlist loadedPlaylist = Radio235745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again at once, with the repeat and shuffle modes
                    // just applied.
                    savePlaylist();

                    if (wasPlayingOldPlaylist)
                    {
                        // update the player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // A paused track of this playlist starts blinking, as in onServiceConnected.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // With no usable saved copy, the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                final boolean wasPlayingOldPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio235745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (wasPlayingOldPlaylist)
                    {
                        // update the player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the spinner; loading and saving errors change nothing.
                final String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Menu items come from onCreateTrackContextMenu, where the group id names the action and the
     * item id is the track position. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            // Storing the item and showing the progress dialog is enough, because onPrepareDialog
            // for GETTING_TRACK_INFO_DIALOG starts the lookup.
            case 6: // track info
            {
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Builds a play intent for the service with the index, player type, playlist id, the
            // manager's action prefix, the title, and a PendingIntent that reloads the saved
            // playlist. It wraps that intent in a PendingIntent and hands it to the download, so
            // the track plays once it has been fetched.
            case 11: // download, then play
                // download the track, and tell the service to play it after it completes
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code. PendingIntent matching
                        // ignores extras, so two requests for different tracks would otherwise
                        // resolve to one PendingIntent with the first one's extras.
                        final int requestId = IdGenerator.next();
                        final Playlist listToUse = playlist;
                        final String trackTitle = item.title;
                        Intent intent = new Intent(ACTION_PLAY, null, this,
                                AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                        if (listToUse != null)
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", listToUse.id);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio235745_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", trackTitle);
                        }

                        final Intent loadCallback = Radio235745_PlaylistManager.newLoadIntent(this,
                                "Radio235745_playlist.json");
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadCallback, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoPlay = PendingIntent.getService(
                                this, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlay != null)
                        {
                            // start the download service
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        final String event = getAnalyticsEventName();
                        final String activity = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Downloads without auto-play, and only for downloadable items that are not live
            // streams.
            case 12: // download
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadWithDefaults(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; this branch has no intent fallback.
            case 13: // cancel download
                if ((playlist != null) && (cacheService != null))
                {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Both group ids play the track at that position.
            case 14: // play
            case 15:
            {
                playTrack(index);
                final String event = getAnalyticsEventName();
                final String activity = getActivityTitleForAnalytics();
            }
            return true;

            // Pause and stop only apply when the row is the service's current track of this
            // playlist.
            case 16: // pause
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17: // stop
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // Resets a track's stored progress to 0. For the service's current track of this
            // playlist the player position is reset too, and the list is redrawn when an adapter
            // exists.
            case 18: // clear the cache state of a track
                if ((audioService != null) && (playlist != null))
                {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        update = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        update = true;
                    }
                    if (update)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete cached track
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // The sound entries check write-settings access first, then go through
            // setSoundWithPermission, which checks storage permission. The group number doubles as
            // the request code used later.
            case 1: // ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Shares the item's text, or the app-name text when buildNowPlayingText returns
            // nothing; a missing item or playlist shows an error toast instead.
            case 4: // share
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Groups that leave the switch through break also end here and report the item as handled.
        return true;
    }

    /**
     * Builds the long-press menu for one row: the group id selects the action, and the item id
     * stores the position that onContextItemSelected reads back. Invalid positions get no items,
     * and the ringtone entry also requires a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Before Android M the system write-settings grant does not exist, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings page for
     * this package with request code 50, which onActivityResult picks up; cancel or dismiss clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Records the pending request, then makes sure storage write permission is granted: if a
     * rationale is needed it asks first, otherwise it requests directly. The sound type number
     * doubles as the permission request code, so onRequestPermissionsResult can map it back. When
     * permission is already granted, it sets the sound at once and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog answers later, so the stored pendingRequestCode
                                    // serves as the request code.
                                    ActivityCompat.requestPermissions(Radio235745.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Radio235745.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1: // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // A direct call ends the request here. The deferred paths clear it in
            // onRequestPermissionsResult or in the dialog listeners.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Back from the write-settings page: if access is now granted and a request is pending, the
     * chain continues with the storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the sound types sent by setSoundWithPermission, and an empty
     * result array counts as denied. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener handles a dialog dismissed without a button.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and, for ringtones, that the device has a phone. It then
     * starts SetRingtoneService with the item, folder and sound type. Each failed check shows its
     * own toast and stops.
     */
    private void setAsSound(final int position, final int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean sdCardWritable = "mounted".equals(Environment.getExternalStorageState());
        if (sdCardWritable)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type travel as extras;
                    // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        final String event = getAnalyticsEventName();
        final String activity = getActivityTitleForAnalytics();
    }

    /**
     * Routes the player buttons by view id. Play, pause and stop need the service reference, while
     * previous and next fall back to moving the selection locally.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int vid = v.getId();
        if (vid == R.id.play)
        {
            if (audioService == null)
                return;

            // Play sends this activity's playlist again and starts its current index; the index
            // falls back to 0 only when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            startService(intent);

            final String event = getAnalyticsEventName();
            final String activity = getActivityTitleForAnalytics();
        }
        else if (vid == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.prev)
        {
            // When the service plays this playlist, previous goes to the service; otherwise only
            // the local selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.indicator_shuffle)
        {
            // Toggles based on getPlaylistMode, so the activity's playlist decides before the
            // service does.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vid == R.id.indicator_repeat)
        {
            // Each tap moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // the new mode.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String newRepeatMessage;
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    newRepeatMessage = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    newRepeatMessage = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    newRepeatMessage = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }
            setRepeatMode(mode, newRepeatMessage);
        }
    }

    /**
     * Builds each managed dialog once. trackInfoView is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the info dialog clears showingTrackInfo, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait aborts a running lookup and removes the dialog, so it is
                // rebuilt next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Called on every showDialog, including the automatic re-show after recreation, so a restored
     * GETTING_TRACK_INFO_DIALOG restarts its lookup here from the saved trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The fields are only filled once showTrackInfo has prepared them.
                if (!showingTrackInfo)
                    return;

                View dialogView = trackInfoView;
                if (dialogView == null)
                    return;

                TextView titleView = (TextView)dialogView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title falls back to track_has_no_title.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeadingView = dialogView.findViewById(R.id.artist_heading);
                View artistLineView = dialogView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)dialogView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, the trackInfoShoutcast statistics
                // and the description) shows its heading, divider and text only when its field is
                // non-empty, and is GONE otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = dialogView.findViewById(R.id.album_heading);
                View albumLineView = dialogView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)dialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = dialogView.findViewById(R.id.year_heading);
                View yearLineView = dialogView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)dialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = dialogView.findViewById(R.id.description_heading);
                View descriptionLineView = dialogView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)dialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams are queried with StreamInfoTask2 unless this URI failed last
                    // time; in that case the dialog shows the basic item info at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            final StreamInfoTask2.ResolveListener listener = new StreamInfoTask2.ResolveListener()
                            {
                                @Override
                                public void onError(String url, int code)
                                {
                                    // Remembering the failed URI keeps a rebuilt dialog from
                                    // retrying the same lookup; the dialog is removed through the
                                    // handler.
                                    lastBadHtml = item.uri;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResolved(StreamInfo stream)
                                {
                                    showTrackInfo(item, stream);
                                }
                            };
                            // Keeping the task in trackInfoTask lets onDestroy and the wait dialog
                            // cancel it.
                            StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(listener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Other items read their tags: assets through an AssetFileDescriptor,
                        // everything else by URI with StreamInfoTask. The TrackInfo result is
                        // passed to showTrackInfo, which takes a StreamInfo.
                        trackInfoItem = item;
                        final InfoCallback listener = new InfoCallback()
                        {
                            // Tags that could not be read only end the wait, with no info dialog.
                            private void onFailed()
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo stream)
                            {
                                if (stream == null)
                                {
                                    onFailed();
                                    return;
                                }
                                showTrackInfo(item, stream);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String uri = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder leaves the uri as it is.
                                if ((audioFolder != null) && !"".equals(audioFolder))
                                {
                                    uri = audioFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException exception)
                            {
                                // An unreadable asset still ends in the basic info dialog, after
                                // the wait dialog is removed.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * False for a null URL or for the URL that failed last; while lastBadHtml is null, every
     * non-null URL passes.
     */
    private boolean isNewHtml(final String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state, then, through the handler, removes the wait dialog, fills the info
     * fields from the item and any metadata, and shows TRACK_INFO_DIALOG.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Metadata counts as present when it is non-null and is not the
                    // StreamInfo.empty() object, compared by reference.
                    final boolean hasMetadata = (metadata != null) && (metadata != StreamInfo.empty());
                    if (hasMetadata)
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String shoutcastText;
                        // A non-zero status shows online. The lines that follow list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        shoutcastText += newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        trackInfoShoutcast = shoutcastText;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied, so those sections stay hidden.
                    // The description comes from the item, and the dialog opens scrolled to the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }
}
