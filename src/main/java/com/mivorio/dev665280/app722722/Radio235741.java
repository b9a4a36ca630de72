/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. A
 * bound AudioCacheService handles downloads and cache state, and a separate playlist manager
 * service loads, expands and saves the playlist as JSON. onCreate either builds the playlist
 * straight from resource arrays or asks the manager for it, and the manager's reply arrives later
 * as a local broadcast handled by PlaylistManagerReceiver. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves a stored playlist, unbinds and
 * unregisters them, so service updates reach the UI only between those two calls. Once the audio
 * service connects, the activity and the service share one playlist instance when their playlists
 * match, and a one-time auto-play may start.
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
 * Gets three kinds of callbacks on itself: player button clicks through onClick, row taps through
 * onTrackClick, and per-row context menu creation through onCreateTrackContextMenu. refreshAdapter
 * passes this instance to the PlaylistAdapter constructor three times, once for each role.
 */
public class Radio235741 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_PROGRESS makes onPrepareDialog start the
     * info fetch for mPendingItem, and the result then opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code for the "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups (1-3 also serve as permission request codes)
    private static final int GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 are also the request codes given to requestPermissions, so
     * onRequestPermissionsResult maps a returned code straight back to a ringtone type. Any other
     * code is passed on to the superclass.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * In every group, the menu item id carries the adapter position of the row, which
     * onContextItemSelected reads back with getItemId.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALTERNATE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with this activity and "material".
     */
    private static MivorioActivity.ParentChecker sSharedChecker = new MivorioActivity.ParentChecker();

    // Playlist
    private int mToolbarColor;
    /**
     * The list being shown. It starts null and is set by onCreate's resource path or by a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onServiceConnected swaps in the service's
     * own instance when the two playlists match.
     */
    private Playlist mPlaylist;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    // Audio player UI
    private ImageButton mPlayButton, mPauseButton, mStopButton;
    private SeekBar mProgressBar;
    private TextView mTrackTitleView, mCurrentTimeView;
    private String mStatusText;
    /**
     * Holds the result of AppInfo.getAppNameResId. Both share actions hand it back to
     * AppInfo.getAppName when there is no track text.
     */
    int mAccentColor = -1;

    // Other menu items
    private MenuItem mRefreshItem;
    /**
     * mNeedRefreshAction keeps the refresh menu item. mPlaylistIsExpandable marks a playlist kept
     * in the manager's JSON file, which onStop saves. mStartProgressWhenActionReady remembers a
     * spinner request made before the menu exists. All three go into the saved instance state.
     */
    private boolean mNeedRefreshAction, mPlaylistIsExpandable, mStartProgressWhenActionReady;
    /**
     * mAutoPlayFirst asks for track 0 once the service is known. mAudioServiceBindRequested is set
     * before bindService, so a second onStart or a playTrack does not bind again while the first
     * connection is still pending.
     */
    private boolean mAutoPlayFirst, mAudioServiceBindRequested = false;
    /**
     * -1 means none. The auto-play index comes from the launch intent. The request code and track
     * index remember which sound action and row wait on a permission answer, and they are cleared
     * after each answer.
     */
    private int mAutoPlayTrackIndex = -1, mPermissionRequestCode = -1, mPendingTrackIndex = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Created by the first showToast and reused for every later message.
     */
    private Toast mToast = null;

    // Song info dialog
    boolean mShowingTrackInfo;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is saved with the instance state and reapplied
     * by a post once the description is laid out.
     */
    int mTrackInfoScrollY;
    /**
     * Text for the track-info dialog, written by fillTrackInfo and saved in the instance state.
     * After rotation, a recreated dialog therefore shows the same values without another fetch.
     */
    String mTrackInfoTitle, mTrackInfoAlbum, mTrackInfoArtist, mTrackInfoYear, mTrackInfoShoutcast, mTrackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is under way. onCreate treats a
     * restored value that way, and showTrackInfo, cancelling the progress dialog and onDestroy
     * clear it.
     */
    AudioItem mPendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask mStreamInfoTask;
    /**
     * Set by the stream resolver's onError and saved with the instance state. isNewUrl compares
     * against it, so a stream whose last lookup failed shows empty info at once instead of being
     * resolved again. Being volatile, each write is visible to reads on other threads.
     */
    volatile String mLastBadUrl;

    // Receivers
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. There is therefore at most one registration of each per
     * start.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;

    // Capabilities
    private boolean mRingtoneAllowed = false, mNotificationAllowed = false, mAlarmAllowed = false, mShareAllowed = true, mShowShareAction = true;

    // Bound services
    private AudioService mAudioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean mServiceBound = false;
    private AudioCacheService mCacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, and set again
     * on connect. onStop unbinds only while it is true.
     */
    private boolean mCacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest mLoadTask;

    /**
     * Cancelled with interruption and cleared in onStop; its loop checks isCancelled for each
     * track.
     */
    private PlaylistCacheTask mCacheTask;

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int mRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * applyToolbarColors replaces both values. textColor tints the player controls, and
     * themedTextColor receives the toolbar theme's tint of that color.
     */
    private int textColor = -536870913, themedTextColor = -536870913;

    /**
     * Visibility that the next blink step applies to the current-time view; flipped on each step.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Runnables posted here from task callbacks
     * therefore run on the UI thread, where dialogs are removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * Callbacks for the audio service bind started in onStart or playTrack.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; later code checks mAudioService
            // for null before using it.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;

            // Refresh the title so if activity has just come back
            // to the foreground, we'll get this right away
            refreshPlaybackUi();

            // We might also need to set the Blinker properly
            if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist with the same identity, the
            // activity adopts the service's instance, so both share one current index and state.
            // If the service holds nothing or an empty list, it gets ours. A different non-empty
            // playlist in the service is left alone.
            if (mPlaylist != null && mAudioService != null) {
                Playlist loadedPlaylist = mAudioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(loadedPlaylist)) {
                        mPlaylist = loadedPlaylist;
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                }

                // A track index passed in the launch intent wins over auto-play of the first
                // track. Both are cleared after one use so a later reconnect does not start
                // playback again. As in refreshAdapter, playback starts only when the service is
                // stopped, or is paused on another playlist.
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                boolean canAutoPlay = mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist);
                if (mAutoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(mAutoPlayTrackIndex);
                    }
                    mAutoPlayTrackIndex = -1;
                    mAutoPlayFirst = false;
                    return;
                }
                if (mAutoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    mAutoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; mAudioService keeps its reference until onDestroy
            // sets it to null.
            mServiceBound = false;
        }
    };

    /**
     * Callbacks for the cache service bind made in onStart.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            // Each connect first selects "audio_cache.dat" and then calls loadAndMerge with this
            // activity's own "Radio235741_cache.dat", in that order.
            mCacheService.switchFile("audio_cache.dat");
            mCacheService.loadAndMerge("Radio235741_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            mCacheServiceBound = false;
            mLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker mBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the view between shown and hidden. With blinkVisible false the view
            // is hidden and the flag becomes true, so the next run shows it again. Without a time
            // view the flag does not change.
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position on each run and reposts itself after 1000 ms only while the
     * service is playing. A pause or stop therefore ends the loop without an explicit removal. A
     * position of -1 shows as 0:00. The delay is posted through the progress bar when one is held,
     * and otherwise through the time view.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService == null) {
                return;
            }
            if (mProgressBar != null) {
                int p = mAudioService.getPosition();
                if (p != -1) {
                    mProgressBar.setProgress(p);
                    setCurrentTime(TimeFormatter.format(p));
                }
                else {
                    mProgressBar.setProgress(p);
                    setCurrentTime("0:00");
                }

                // Run this again if needed
                if (mAudioService.isPlaying()) {
                    mProgressBar.postDelayed(mProgressUpdater, 1000L);
                }
            }
            else {
                int p = mAudioService.getPosition();
                if (p != -1) {
                    setCurrentTime(TimeFormatter.format(p));
                }
                else {
                    setCurrentTime("0:00");
                }

                // Run this again if needed
                if (mAudioService.isPlaying()) {
                    mCurrentTimeView.postDelayed(mProgressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Supplies the layout. audio_main must contain the ids looked up in onCreate, such as the
     * music_controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235741_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sSharedChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, and reads auto-play
     * instructions from the intent. It then chooses how the playlist arrives: built here from
     * resources, requested from the manager, or awaited from a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio235741_activity_title);

        // Set up the audio player UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by radio_controls; when inflation returns nothing, the stub is
        // hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in radio_controls rather
            // than receiving a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already held. updateControls repeats the same lazy
        // lookup, so either may run first.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // Create the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of itself when items change.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // -1 means not resolved yet. The resolved value is passed to AppInfo.getAppName for the
        // share fallback text.
        if (mAccentColor == -1) {
            mAccentColor = AppInfo.getAppNameResId(this);
        }

        // Some stuff is being kept in a saved instance
        boolean gettingInfo = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadUrl = savedInstanceState.getString("LastBad7Html");
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null) {
                // A saved pending item means an info fetch was running, and that forces a zero max
                // age for the playlist load below.
                gettingInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view, so it shows before the service
            // reconnects.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we have an Intent, it may include instructions for auto-playing tracks
        boolean intentFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1, which is also the default when the extra is absent, means no track was
            // requested. onServiceConnected or refreshAdapter plays a requested index once and
            // then resets it.
            mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intentFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 applies only to a fresh launch that did not come from the
        // notification. A recreation after rotation has a saved state and gives false, and so does
        // an intent with fromNotification true.
        mAutoPlayFirst = savedInstanceState == null && !intentFromNotification;

        // When the manager is not already loading, the source is decided now. Otherwise the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist.
        if (!Radio235741_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio235741_track_types, R.array.Radio235741_track_files);

            // If playlist is expandable, load from persistent storage or start expand; otherwise,
            // expand from resources into current playlist instance
            if (mPlaylistIsExpandable) {
                // The refresh menu item is kept only for a playlist that the manager stores and
                // can rebuild.
                mNeedRefreshAction = true;

                // Force a fresh load while the track info is showing or being fetched
                long maxAge = mShowingTrackInfo || gettingInfo ? 0L : 86400000L;
                // The age goes to the manager as MAX_AGE_MILLISECS. 86400000 ms is 24 hours, and 0
                // is used when track info was showing or being fetched.
                loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist synchronously from the four resource arrays, so no broadcast
                // follows and refreshAdapter can run at once. The path, modes and id match those
                // in startPlaylistExpand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235741/radio_playlist_722722_665280_235741";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio235741_track_files, R.array.Radio235741_track_titles, R.array.Radio235741_track_descriptions, R.array.Radio235741_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                mPlaylist = withTracks.build();

                refreshAdapter();
            }
        }
        else {
            // Playlist is currently loading or expanding, wait for a broadcast
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these; after recreation, the values restored from
                // the bundle are kept.
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio235741_track_types, R.array.Radio235741_track_files);
            }

            // If there's an expand in progress, show the Refresh action in a "spinner" state
            if (Radio235741_PlaylistManager.isExpanding(this)) {
                // Shown as a spinner in the refresh item. It is stopped later by PLAYLIST_EXPANDED
                // or by an ERROR with ERROR_EXPANDING.
                startRefreshAnimation();
            }
        }

        // Volume keys control music playback
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager service to load Radio235741_playlist.json. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand from resources.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Load a previously-saved playlist in a background service
        Intent mpIntent = new Intent("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.action.LOAD", null, this, Radio235741_PlaylistManager.class);
        mpIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235741_playlist.json");
        mpIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(mpIntent);
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object. It then saves the mode under PLAYLIST_MODE in the shared preferences file
     * and shows the toast text, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update current playlist and service
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
        }
        Playlist p = mAudioService != null ? mAudioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread, so the mode is on disk when the
                // method returns.
                editor.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's playlist field is
     * set directly. The mode is then saved under REPEAT_MODE, and a non-empty toastText is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Tell service
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        // Update the playlist
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and album "Live" with year "2001" but no artist gives "Song (Live, 2001)".
     * isRemote appends a space and the URL.
     */
    private String buildListeningText(AudioItem item) {
        // Stays empty when there is no item, or when it has neither a title nor a URI. The empty
        // result tells callers to fall back to the app name.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With none of artist, album or year present, the title stands alone: title "Song"
                // gives "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    String pre = title + " (";
                    if (haveArtist) {
                        pre += artist;
                        if (haveAlbum) {
                            pre += ", " + album;
                        }
                        if (haveYear) {
                            pre += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        pre += album;
                        if (haveYear) {
                            pre += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        pre += year;
                    }

                    title = pre + ")";
                }

                // For a remote item the URI follows a space, so "Song (A, 1999)" becomes that
                // text, a space, and the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackText = title;
            }
            else {
                // No title, fall back to the URL
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // Non-empty text is wrapped by the listening_to string resource; empty text stays empty.
        return trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
    }

    /**
     * A row tap plays the tapped track.
     */
    @Override
    public final void onTrackClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (adapterPosition < 0) {
            return;
        }

        // Play the selected track
        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist index first, then asks the service to play that index. Without an adapter
     * item or a service reference, only the index changes.
     */
    private void playTrack(int newIndex) {
        // Tell the playlist we're starting a new track
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(newIndex);
        }
        // The item comes from the adapter at the same position, so the adapter's playlist must
        // line up with mPlaylist.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;

        // The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
        if (item != null && mAudioService != null) {
            // Start playing track
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoPlay(false);
            Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", newIndex);
            startService(playIntent);
            // Clearing the held title view makes refreshPlaybackUi look it up again and load the
            // now-playing text.
            mTrackTitleView = null;

            // When the service is not bound, the play intent also serves as the bind intent.
            // onServiceConnected then refreshes the UI instead of the call below.
            if (!mServiceBound) {
                mAudioServiceBindRequested = true;
                bindService(playIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Each entry's item id is the adapter position. The track-info entry appears only for a
     * non-null track, and the ringtone entry also needs a phone. Every other entry needs its
     * capability flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
        if (mPlaylist != null && mPlaylist.isValidIndex(adapterPosition)) {
            AudioItem track = mPlaylist.getItem(adapterPosition);

            // Build the context menu
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneAllowed && hasPhone()) {
                menu.add(GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationAllowed) {
                menu.add(GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmAllowed) {
                menu.add(GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareAllowed) {
                menu.add(GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true for every handled group. Ids of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        AudioItem selectedItem;
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (mPlaylist != null) {
                    selectedItem = mPlaylist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // showDialog runs onPrepareDialog for DIALOG_PROGRESS, which starts the
                        // fetch for this pending item.
                        mPendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // For the three sound groups, write access to system settings lets the storage
            // permission step run at once. Without it, the user is first sent to the
            // write-settings screen, and onActivityResult resumes with the remembered group and
            // row.
            case GROUP_RINGTONE:
                if (mRingtoneAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_ALARM:
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(GROUP_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (mShareAllowed) {
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(position);
                        if (track != null) {
                            // Follows the same text rules as the options-menu share for a track
                            // when no service track is playing.
                            String message = buildListeningText(track);

                            // Fall back to the app name if there is no track text
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // A share activity starts only when an intent was built; a missing playlist or
                    // track shows a toast instead.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (mPlaylist == null) {
                    break;
                }
                selectedItem = mPlaylist.getItem(position);
                // Only downloadable, non-live tracks of a loaded playlist are downloaded; in any
                // other case nothing happens and true is still returned.
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                // Download the track, then play it when the download is done
                int mediaReq = IdGenerator.next();
                // Each PendingIntent gets a fresh request code from IdGenerator. Without
                // FLAG_UPDATE_CURRENT, a PendingIntent whose code and intent match an existing
                // one reuses that one without comparing extras, so a fixed code would replay the
                // first download's track index and title.
                Playlist playlist = mPlaylist;
                // The title goes into the play intent only when it is non-empty.
                String title = selectedItem.title;
                Intent audioIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
                audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", playlist.id);
                }
                audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235741_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                }
                // The request to reload the saved JSON playlist travels inside the play intent as
                // its own PendingIntent, also with a fresh request code.
                Intent playlistLoadIntent = Radio235741_PlaylistManager.createLoadIntent(this, "Radio235741_playlist.json");
                audioIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                // FLAG_IMMUTABLE stops whoever sends this intent from changing its extras.
                PendingIntent downloadedIntent = PendingIntent.getService(this, mediaReq, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                // On null, a toast is shown and true is returned, so no download starts.
                if (downloadedIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With the cache service bound, the download is requested directly. Otherwise a
                // DOWNLOAD intent carries the same URI, the auto-play flag and the play
                // PendingIntent.
                if (mCacheService != null) {
                    mCacheService.download(selectedItem.uri, false, true, downloadedIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", downloadedIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Same checks as download-and-play, but nothing is played afterwards.
            case GROUP_DOWNLOAD:
                if (mPlaylist == null) {
                    break;
                }
                selectedItem = mPlaylist.getItem(position);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                    break;
                }
                // Download the track without playing it
                if (mCacheService != null) {
                    mCacheService.downloadWithDefaults(selectedItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete, it has no
            // intent route.
            case GROUP_CANCEL_DOWNLOAD:
                if (mPlaylist == null || mCacheService == null) {
                    break;
                }
                selectedItem = mPlaylist.getItem(position);
                if (selectedItem != null) {
                    mCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            // Both play groups behave the same.
            case GROUP_PLAY:
            case GROUP_PLAY_ALTERNATE:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of a playlist the service is playing;
            // any other row does nothing.
            case GROUP_PAUSE:
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    // Tapped the current track, toggle pause
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP:
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                    // Tapped the current track, stop it
                    mAudioService.playerType = 3;
                    mAudioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            // On the current track of this playlist, the service position is reset and the cached
            // progress is set to 0. On any other row only the cached progress is reset, which
            // needs the cache service. The list redraws only when something was reset.
            case GROUP_RESET:
                if (mAudioService != null && mPlaylist != null) {
                    boolean reset = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoPlay(false);
                        mAudioService.resetPosition();
                        if (mCacheService != null) {
                            mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (mCacheService != null) {
                        mCacheService.setItemProgress(mPlaylist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file through the bound service, or with a DELETE intent
            // when the service is unbound.
            case GROUP_DELETE:
                if (mPlaylist != null) {
                    // Delete file from cache
                    selectedItem = mPlaylist.getItem(position);
                    if (selectedItem != null) {
                        if (mCacheService != null) {
                            mCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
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
     * Remembers the group and row before asking, because the rationale dialog and
     * onRequestPermissionsResult read them back. When storage permission is already granted, the
     * sound is set at once and both values are cleared.
     */
    private void saveRingtoneWithPermission(int groupId, int position) {
        mPermissionRequestCode = groupId;
        mPendingTrackIndex = position;
        // Without storage permission, Android reports whether a rationale should come first. In
        // both cases the request code is the group id, 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check for the "rationale" state
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show our own explanation
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the remembered group as the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio235741.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request.
                                        mPermissionRequestCode = -1;
                                        mPendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request now
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
        else {
            // Has the requisite permission
            switch (groupId) {
                case GROUP_RINGTONE:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct path too, so a later permission answer cannot reuse this
            // row.
            mPermissionRequestCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings access is checked only on API 23 and later; below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only a phone type of PHONE_TYPE_NONE,
     * as on devices without telephony, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the group and row, then explains why write-settings access is needed. OK opens the
     * system screen for this package, and the answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int groupId, int position) {
        mPermissionRequestCode = groupId;
        mPendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                // The settings screen reports no grant result, so onActivityResult
                                // checks canWriteSettings again rather than reading the result
                                // code.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here; the superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestId, int resultId, Intent resultData) {
        switch (requestId) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // With access now granted and a remembered group and row, the flow continues
                    // through the storage permission step. Otherwise both values are cleared.
                    if (mPermissionRequestCode != -1 && mPendingTrackIndex != -1) {
                        // Have the requisite permission now, try again
                        saveRingtoneWithPermission(mPermissionRequestCode, mPendingTrackIndex);
                    }
                }
                else {
                    // No changes
                    mPermissionRequestCode = -1;
                    mPendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestId, resultId, resultData);
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * dismissal by back press or an outside tap.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm sounds. An empty grantResults,
     * as after an interrupted request, counts as a denial. The pending index must still hold the
     * row saved when the request started.
     */
    @Override
    public void onRequestPermissionsResult(int groupId, String[] permissions, int[] grantResults) {
        switch (groupId) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(groupId, permissions, grantResults);
                break;
        }

        // Reset these values for the next attempt.
        mPermissionRequestCode = -1;
        // Cleared after every answer, including codes handled by the superclass.
        mPendingTrackIndex = -1;
    }

    /**
     * Binds the audio and cache services, registers the four local receivers, and refreshes the
     * controls from whatever service reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refresh player type in case the user changed it in prefs since starting
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // If we're not already bound to the audio service and we haven't yet requested a bind,
        // do that now
        if (!mServiceBound && !mAudioServiceBindRequested) {
            // The flag is set before bindService, so both this check and the one in playTrack see
            // a bind in flight.
            mAudioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu go to the bound cache service
        if (!mCacheServiceBound) {
            // bindService returns whether the bind was started; that becomes the flag onStop uses
            // to decide whether to unbind.
            mCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts status
        if (mAudioServiceReceiver == null) {
            // State, text, position, track and error broadcasts. AudioServiceReceiver ignores them
            // unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            mBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
        }
        // Uses the service reference kept from an earlier connection, if any; onServiceConnected
        // refreshes again when the new bind completes.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist, cancels cache work, unbinds and unregisters. It also
     * drops held views, so the next start reads fresh state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if we got it from persistent storage
        if (mPlaylistIsExpandable && !Radio235741_PlaylistManager.isSaving(this)) {
            // Only a stored playlist is saved, and not while the manager is already saving.
            savePlaylist();
        }

        // Stop any cache tasks
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        // Unbind from the service
        if (mServiceBound || mAudioServiceBindRequested) {
            // Unbinds when connected, or when a bind was only requested, and clears both flags so
            // onStart binds again.
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mAudioServiceBindRequested = false;
        }

        // Unregister for broadcast notifications
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
        }
        if (mAudioCacheServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
        mTrackTitleView = null;
        mProgressBar = null; // so next time we bind, we can see actual state
        // Blinking restarts from onServiceConnected when onStart binds again.
        stopBlinking();

        // Stop any running progress animation
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For a stored playlist, reads the manager's status. Status EXPANDED starts a new expand, and
     * SAVED reloads with a one-day max age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Updates title, time and buttons only when the service plays this playlist; otherwise nothing
     * changes.
     */
    private void refreshPlaybackUi() {
        if (mAudioService != null && isPlayingThisPlaylist()) {
            if (mAudioService.hasCurrentTrack()) {
                // The title is fetched only when no title view is held; playTrack and onStop clear
                // the view to force this.
                if (mTrackTitleView == null) {
                    // Make sure we have the title showing
                    setTrackTitle(mAudioService.getNowPlayingText());
                }
                // A position of -1 shows as 0:00.
                int p = mAudioService.getPosition();
                setCurrentTime(p != -1 ? TimeFormatter.format(p) : "0:00");

                // Start updating status if it's running
                if (mAudioService.isPlaying() && mCurrentTimeView != null) {
                    // Starts the one-second updater loop, which ends by itself when playback
                    // stops.
                    mCurrentTimeView.postDelayed(mProgressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updateControls(mAudioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing on this playlist,
     * and play shows in every other case.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares this playlist with the service's through isSamePlaylist; false without a service or
     * a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * Needs the bound cache service and a non-empty name; the file at getCachedPath must exist.
     * PlaylistCacheTask calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the service's place. When the service's
     * playlist does not match mPlaylist but has the same identity, the playing track's index is
     * carried over. The playback state is copied whenever the service holds a playlist. A service
     * playlist with a different identity is left in place, and the method returns without setting
     * anything.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist current = mAudioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) mPlaylist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the playing track's position over to the new playlist
                    int index = current.getCurrentIndex();
                    // The old index is kept when it still points at the item being played.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, with no old index and the playing item at 5 in
                    // the new list, index 5 is chosen.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem playing = mAudioService.getCurrentItem();
                        if (playing != null) {
                            index = playlist.indexOf(playing);
                            if (index == -1) {
                                index = playlist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new list's own
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = mAudioService.getState();
            }
            // Reached when the service had no playlist, or when its playlist matched or had the
            // same identity.
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
     * JSON file. The static slot is first given a playlist built with the same name, modes and id
     * as the non-expandable path in onCreate, without fromResources. The result comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void startPlaylistExpand() {
        // Tell the manager to expand the playlist now
        Intent expandIntent = new Intent("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235741/radio_playlist_722722_665280_235741";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The static slot is filled before startService, so a playlist with these settings is in
        // place when the request is sent.
        Radio235741_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235741_track_files);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235741_track_titles);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235741_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235741_track_types);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235741_playlist.json");
        // The expanded result is written back to Radio235741_playlist.json.
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Passes mPlaylist through the manager's static slot rather than in the intent. The reply
     * comes as PLAYLIST_SAVED, or as ERROR with ERROR_SAVING, and the receiver takes no action on
     * either.
     */
    private void savePlaylist() {
        // Tell the manager to save the playlist in a background service.
        Intent saveIntent = new Intent("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.action.SAVE", null, this, Radio235741_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235741_playlist.json");
        Radio235741_PlaylistManager.setLoadedPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mAudioService != null) {
                return mAudioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named file for shuffle and repeat modes. It is separate from getPreferences, which holds
     * this activity's scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Without a refresh item yet, the flag stays set, so onCreateOptionsMenu starts the spinner
     * once the item exists. The flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        mStartProgressWhenActionReady = true;
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mStartProgressWhenActionReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mStartProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * The time view is forced visible after stopping, since a blink can leave it hidden. Without a
     * time view nothing changes.
     */
    private void stopBlinking() {
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on first use, then sets it and the time text to zero.
     */
    private void resetProgress() {
        if (mProgressBar == null) {
            mProgressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Inflates the menu and keeps the share action on the bar when sharing is shown. The refresh
     * item is kept only when a refresh action is needed, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (mShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Without the refresh item, startRefreshAnimation only records its request.
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks the time view up on first use; the blinker and the updater use the same field.
     */
    private void setCurrentTime(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the view is missing. It is saved with the instance state
        // and compared with no_track in the service receiver.
        mStatusText = trackTitle;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(trackTitle);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved position. Any pending auto-play runs if the service is known; without a service,
     * onServiceConnected does the auto-play instead.
     */
    private void refreshAdapter() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            // This activity is passed in three parameters, along with the playlist and the row
            // layout.
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio235741));
        }
        else {
            // Update adapter items
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Scroll to saved first visible position, if it was saved
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                // listIndex comes from savePlaylistState, and is 0 when never saved.
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Might need to autoplay track
        if (mPlaylist != null && mAudioService != null) {
            // A requested index wins over the first track. Playback starts only when the service
            // is stopped, or is paused on a different playlist, so a paused track of this playlist
            // is not replaced here.
            if (mAutoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(mAutoPlayTrackIndex);
                }
                // Even if we didn't play, this should only happen once
                mAutoPlayTrackIndex = -1;
            }
            else {
                if (!mAutoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Even if we didn't play, this should only happen once
            mAutoPlayFirst = false;
        }
    }

    /**
     * Saves the info-fetch state, the dialog text and scroll offset, the menu flags and the status
     * text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when present, since onCreate reads a present item as a fetch in progress.
        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        outState.putString("LastBad7Html", mLastBadUrl);

        // Remember if the details dialog is currently showing in case
        // we turn the screen orientation.
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is saved only while the dialog is showing, taken from its scroll view
        // at that moment.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the share, stop, repeat, shuffle, refresh and go-to-current items. Handled items
     * return true; any others, including the shuffle items, return whatever the superclass
     * returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.share: {
                String sharePhrase = "";
                // With a service track, the share text uses the now-playing text unless it is
                // empty or the no_track placeholder, then appends the URI of a remote current
                // item. For example, now-playing "Song" with a remote item gives listening_to with
                // "Song", a space, and the URI.
                if (mAudioService != null && mAudioService.hasCurrentTrack()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharePhrase = getString(R.string.listening_to, title);
                    }
                    AudioItem current = mAudioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (sharePhrase.length() > 0) {
                            sharePhrase += " ";
                        }
                        sharePhrase += current.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted by
                    // buildListeningText.
                    sharePhrase = buildListeningText(mPlaylist.getCurrentItem());
                }

                // Fall back to the app name if there is no track text
                if (sharePhrase.length() == 0) {
                    sharePhrase = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, sharePhrase);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop:
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The repeat items are handled only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Sets the mode without a toast. handled stays false, so the superclass also sees the
            // item.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case R.id.refresh:
                // Saves the scroll position before starting the expand, which later replaces the
                // list.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and player state whenever the activity goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current scroll position
        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row in this activity's preferences, along with the playlist's
     * playback state name and current index. When no row is fully visible, -1 becomes 0, so the
     * list later opens at the top.
     */
    private void savePlaylistState() {
        // Save current scroll position and player state
        if (mLayoutManager != null) {
            int anchor = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (anchor == -1) {
                anchor = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", anchor);
                    if (mPlaylist != null) {
                        // playerState and currentTrack are written only when there is a playlist.
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the two managed dialogs. The platform keeps each one until removeDialog, and
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated for each created dialog and kept for onPrepareDialog and
                // onSaveInstanceState.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the showing flag,
                                // so a later rotation does not reopen it.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists. It stops the fetch, drops the pending
                        // item and removes the dialog, so the next showDialog creates it afresh.
                        if (mStreamInfoTask != null) {
                            mStreamInfoTask.cancel(true);
                            mStreamInfoTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dlg = dialog;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * For the info dialog, fills the fields from the saved strings. For the progress dialog,
     * starts the fetch that feeds the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is marked as showing and its view exists.
                if (!mShowingTrackInfo || mTrackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows track_has_no_title.
                    tv.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, Shoutcast and description each show their heading, divider
                // and text only when non-empty, and hide all three otherwise.
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(mTrackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only here, after the description is
                        // set. It goes through post so it runs after the new text is laid out.
                        final ScrollView sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Without a pending item there is nothing to fetch. The removal is posted so that
                // it runs after showDialog has finished.
                if (mPendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = mPendingItem;
                // Live streams are resolved with StreamInfoTask2, unless their URL failed last
                // time; in that case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        mPendingItem = item;
                        // onError records the failing URL. onResolved turns a null result into
                        // StreamInfo.empty(), so showTrackInfo always gets a value.
                        StreamInfoTask2.ResolveListener streamListener = new StreamInfoTask2.ResolveListener() {
                            @Override
                            public void onError(String url, int code) {
                                mLastBadUrl = url;
                                // The failure reaches onResolved as StreamInfo.empty().
                            }

                            @Override
                            public void onResolved(StreamInfo streamInfo) {
                                if (streamInfo == null) {
                                    streamInfo = StreamInfo.empty();
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        mStreamInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                mPendingItem = item;
                // Non-stream tracks get a TrackInfo, which is passed on as a StreamInfo; null
                // becomes StreamInfo.empty().
                InfoCallback fileListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        StreamInfo streamInfo = trackInfo;
                        if (streamInfo == null) {
                            streamInfo = StreamInfo.empty();
                        }
                        showTrackInfo(item, streamInfo);
                    }
                };
                // Bundled assets are read through a file descriptor from the playlist folder. For
                // example, folder "radio" and uri "a.mp3" give "radio/a.mp3", and a null or empty
                // folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    mStreamInfoTask = task;
                    try {
                        String filename = item.uri;
                        String path = mPlaylist != null ? mPlaylist.folder : null;
                        if (path == null || "".equals(path)) {
                            path = filename;
                        }
                        else {
                            path += "/" + filename;
                        }
                        // openFd throws IOException when the path cannot be opened, for example
                        // for a missing asset.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        // On failure the fetch state is cleared, and empty info is shown after the
                        // dialog is removed.
                        ex.printStackTrace();
                        mStreamInfoTask = null;
                        mPendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its URI by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(fileListener);
                mStreamInfoTask = task;
                task.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * False for a null URL or for the URL that failed last. For example, after a failure for one
     * URL, that same URL gives false and any other gives true.
     */
    private boolean isNewUrl(String urlAddress) {
        return urlAddress != null && !urlAddress.equals(mLastBadUrl);
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        mStreamInfoTask = null;
        mPendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, streamInfo);
                    // A fresh dialog starts at the top. The showing flag must be set before
                    // showDialog, since onPrepareDialog fills nothing without it.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Builds the dialog text from the item and the fetched info. Artist, album and year are always
     * cleared, so their rows stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // A non-null info that is not the same object as StreamInfo.empty() counts as real data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // We actually got some info here.
            String newline = System.getProperty("line.separator");
            // A non-empty song title follows the item title after two line separators: "Radio A"
            // and "Tune" give "Radio A", a blank line, then "Tune". Otherwise the item title
            // stands alone.
            mTrackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            // Five lines joined by the line separator: online or offline by whether status is
            // non-zero, then current and unique listeners, peak, maximum, and bitrate.
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline +
                    getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            // No stream info
            mTrackInfoTitle = item.title;
            shoutcast = "";
        }
        mTrackInfoShoutcast = shoutcast;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (mStreamInfoTask != null) {
            mStreamInfoTask.cancel(true);
            mStreamInfoTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Always "radio_event": "Radio" lower-cased, plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A color of -1 leaves the controls background as it is. The window color is passed on to
     * color the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int windowColor) {
        // Background tinting
        if (color != -1) {
            mToolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mToolbarColor);
            }
        }

        // Set foreground colors of controls
        applyToolbarColors(windowColor);
    }

    /**
     * A windowColor of -1 takes the toolbar theme's text color when the theme resolves, and
     * otherwise keeps the current textColor. themedTextColor is the theme's tint of textColor, or
     * textColor itself without a theme.
     */
    private void applyToolbarColors(int windowColor) {
        // Pick the text color from the toolbar theme when none is given
        if (windowColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                windowColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = windowColor;
            }
        }
        else {
            textColor = windowColor;
        }
        themedTextColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon's opaque pixels in textColor and keeps its transparent areas.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routes control clicks by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int key = v.getId();
        if (key == R.id.play) {
            // Start playing track
            if (mAudioService != null) {
                // The play button hands the activity's playlist to the service and plays its
                // current index, or 0 without a playlist.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = 3;
                Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (key == R.id.pause) {
            if (mAudioService != null) {
                Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (key == R.id.stop) {
            if (mAudioService != null) {
                Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(stopIntent);
            }
        }
        else if (key == R.id.prev) {
            // Select previous track in list
            if (isPlayingThisPlaylist()) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list redraws, and a toast shows
                // when there is no playlist.
                Intent prevIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(prevIntent);
            }
            else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (key == R.id.next) {
            // Select next track in list
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(nextIntent);
            }
            else if (mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (key == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and tells the user which is now on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (key == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each. A
            // missing playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Checks storage, the track and the device before handing the track, the playlist folder and
     * the sound type to SetRingtoneService. Each failed check shows a toast naming the reason.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        // See if we have storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Shared external storage must be mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (mPlaylist != null) {
            // An invalid position gives a null track and the could-not-get-item toast.
            AudioItem selectedTrack = mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
            if (selectedTrack != null) {
                if (selectedTrack.type.isLiveStream()) {
                    // Radio streams don't work with this
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set a ringtone on a device without a phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    serviceIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other value throws.
     * setRingtoneFor passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; it compares the action and changes no
     * state.
     */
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
     * Applies the manager's results. A loaded or expanded playlist replaces mPlaylist, a missing
     * one starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The PlaylistManager loaded the latest playlist and keeps it
                // in a static variable which we pick up here.
                boolean swap = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                // swap, computed just above before mPlaylist is replaced, is true when the service
                // has no playlist or one matching the old list. The repeat mode is reset to OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Read before mPlaylist is replaced, so the new list takes the old list's shuffle
                // mode, or the service's or SEQUENTIAL when there is no old list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio235741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    // Refresh the existing adapter
                    refreshAdapter();

                    // Begin saving playlist so we don't have to do it onStop
                    savePlaylist();

                    // When swap holds, the service gets the new instance as well.
                    if (swap) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }

                    // If there's a current track for this playlist, show it
                    refreshPlaybackUi();

                    // We might also need to set the Blinker properly
                    if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so it is rebuilt from resources, which also starts
                // the spinner.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The PlaylistManager expanded the default playlist and keeps it
                // in a static variable which we pick up here.
                boolean swap = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                // Same handling as a load, except that the playlist is not saved here, since the
                // expand request already asks the manager to save it. The spinner also stops even
                // without a playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio235741_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();

                    if (swap) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665280.app722722.Radio235741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED falls through without action. For ERROR, the STATUS extra must be
                // an exact PlaylistStatus name for valueOf, and only ERROR_EXPANDING changes the
                // UI.
                String statusName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
     * Updates the player controls from the service's broadcasts, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond if we're really playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // STATE must be an exact PlaybackState name for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops any blink, and zeroes the progress
                    // and the time.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time, which restarts the updater loop.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so its rows reflect the new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (mProgressBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    mProgressBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                        mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    // Playback is already stopped, so clear the text instead of showing it
                    text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored; an ERROR that carries a message shows it in the title
                // view.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Off the main thread, reconciles each track's cache entry with the files on disk and with the
     * service's playback state, then redraws the list when anything changed. The activity field
     * must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio235741 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArrays) {
            Playlist playlist = activity.mPlaylist;
            boolean cacheChanged = false;
            if (playlist != null && activity.mCacheService != null) {
                // The cache settings are read once per run.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.mAudioService != null) {
                    boolean isPlayingThisPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() serves as the
                    // playing track for the comparisons below.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    cacheChanged = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        boolean currentItem = track.isSameAs(playingTrack);
                        // Entries with a downloaded marker but no usable file lose the marker.
                        // Entries in DOWNLOADED state gain the marker if the file exists, or drop
                        // to NONE otherwise. For example, a marked track whose file was deleted,
                        // with caching on, has its flag cleared, and the list redraws.
                        if (activity.mCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // Downloaded marker without a file behind it
                                if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.mCacheService.setItemFlag(url, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.mCacheService.setItemFlag(url, true);
                                } else {
                                    activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED tracks that are downloadable and not
                            // live are requested again. PLAYING or STREAMING entries that are no
                            // longer the service's current track become STOPPED.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.mCacheService.downloadWithDefaults(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !currentItem)) {
                                // Not the playing track any more
                                activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // Reflect the current service state on the playing track
                        if (isPlayingThisPlaylist && currentItem) {
                            CacheItem.CacheState newState;
                            // The playing track's entry gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; otherwise it is left
                            // alone. cacheChanged is therefore true on any run where that track
                            // plays or is paused.
                            if (activity.mAudioService.isPlaying()) {
                                if (activity.mAudioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.mAudioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.mCacheService.setItemStatus(url, newState);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    int count = activity.mPlaylist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.mPlaylist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String url = track.uri;
                        if (activity.mCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.mCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.mCacheService.setItemFlag(url, true);
                                } else {
                                    activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.mCacheService;
            }
            // The Boolean result is passed to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.mRecyclerView != null) {
                // Something changed, so refresh the list
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
