/*
 * Shows a playlist of audio items in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to AudioService while also binding to it to read its state.
 * The playlist is built at once from string-array resources, or, when Playlist.isExpandable says
 * so, obtained from Radio235733_PlaylistManager, which loads, expands and saves it in the
 * background and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver updates the title, time text, button visibility and blinking only while the
 * service holds this screen's playlist. Bindings and receivers are set up in onStart and released
 * in onStop, and onPause stores scroll position and playback state in the activity preferences.
 * Context-menu entries set a track as a ringtone, notification or alarm sound through a permission
 * chain, share it, work with the download cache, or show a track-info dialog filled by background
 * tasks.
 */
package com.mivorio.dev665280.app722722;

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
 * Registers itself as the click listener of the play, pause and stop buttons in onCreate, and is
 * passed for several of the PlaylistAdapter constructor arguments in refreshPlaylistView, covering
 * track clicks and row context menus. Most state lives in instance fields shared by the lifecycle
 * callbacks, the two ServiceConnections and the inner receivers, all of which read and replace
 * playlist and audioService.
 */
public class Radio235733 extends MivorioActivity implements 
    View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /*
     * Member variables
     */
    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour for the controls bar; assigned only when onToolbarSwatchReady receives a
     * value other than -1, and applied to the music_controls layout there.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * Stopped state or a late now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and set back to null in onDestroy, so every use checks it first.
     * onServiceDisconnected leaves it in place and only clears audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart and is set again on connection; onStop
     * unbinds only while it is true and then clears it, so unbindService is not called for a bind
     * that failed.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. The download and delete context-menu actions fall
     * back to sending intents to AudioCacheService while it is null, whereas cancel (group 13)
     * does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created in onCreate; onStart registers all four receivers with it and onStop unregisters
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so its background loop stops at the next isCancelled check
     * and onPostExecute skips the row refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * children and onSaveInstanceState reads the scroll offset from its scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. Saved only while the dialog is showing,
     * read back in onCreate with a default of 0, and applied by a posted scrollTo in
     * onPrepareDialog once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, filled by the tag callback or by setTrackInfo and carried through the
     * saved state so a recreated dialog shows the same values. In onPrepareDialog a null or empty
     * value hides the heading, line and text of its section; only the title falls back to a
     * placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as the
     * GettingTrackInfo parcelable, so after recreation onCreate treats an info request as still
     * open, and it is cleared when a fetch finishes, is cancelled, or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled from dialog 3's cancel listener and from onDestroy, and
     * set to null by each completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose metadata request reported an error. shouldFetchMetadata skips exactly this
     * URL, so a second info request for the same stream opens the dialog with playlist data only.
     * It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Set when Playlist.isExpandable reports that the list comes from Radio235733_PlaylistManager.
     * It decides whether onCreate loads through the manager, whether onStop saves the playlist
     * file, and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once the service and the playlist are both ready. onCreate sets it
     * only for a first launch that did not come from a notification; onServiceConnected or
     * refreshPlaylistView consumes it, whichever finds both pieces first.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the framework asks for a non-configuration instance during recreation, and cleared
     * again in each onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh item of the options menu, whose action view is expanded and collapsed as a spinner.
     * Null until onCreateOptionsMenu runs and whenever the refresh action was removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner when it is set, and it is kept in the saved state so a recreated menu resumes the
     * spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable, because
     * only then can a refresh rebuild it through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. The OK button and cancel clear it;
     * onSaveInstanceState stores it and uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It is replaced by the service's own instance when both have the
     * same identity on connection, and by the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED; the adapter is then pointed at the new object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheListener;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. Both share
     * actions use it in the fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Request code waiting for a permission step: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. It is stored together with pendingPermissionTrack, the chosen track index, and both
     * are reset to -1 after every grant, denial or cancel.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode changes updates the visible message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colours applied to the control icons and texts; applyToolbarTheme overwrites them from the
     * toolbar theme or from the swatch colour.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * audioServiceBinding marks a bind request in flight and audioServiceBound a live connection.
     * onStart binds only while both are false and onStop unbinds while either is true, which keeps
     * bind and unbind calls paired.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches for the context-menu entries; onCreateTrackContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again. With the values shown
     * only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false it removes the item.
     */
    private boolean shareInActionBar = true;
    /**
     * Next visibility the blinker applies to the time text; flipped on every blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the info
     * callbacks run there, where showDialog and removeDialog are called.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Consumed once by
     * onServiceConnected or refreshPlaylistView, and reset to -1 even when playback was not
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the service hand-over: on connection the UI is synced to any playback already
     * running, the two playlists are reconciled, and a pending auto-play request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder carries a reference to the service; the checks below guard against its
            // result being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isTimeDisplayEnabled();
            // Redraws title, time and buttons at once, so a playback started before this bind
            // shows right away instead of waiting for the next broadcast.
            refreshPlaybackUi();
            // A playback of this list that is paused makes the time text blink, the same signal
            // the Paused broadcast gives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two lists. Example: the service already plays a non-empty list with
            // this screen's identity, so this screen adopts the service's object and both share
            // one current index. If the service's list is null or empty it receives this screen's
            // list instead. A non-empty list of another identity is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is null until refreshPlaylistView has run, as happens while
                        // an expandable list is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Both auto-play requests fire at most once. An explicit track index from the
                // launching intent wins and also clears the first-track request. If it were not
                // cleared, a later refreshPlaylistView could start track 0 over the requested
                // track. As in refreshPlaylistView, playback starts only when the service is
                // stopped, or paused on another list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and on another list.
                // Example: paused on this same list gives false, and the paused track is not
                // replaced.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // audioServiceBinding stays set, so onStart does not bind again and onStop still
            // unbinds.
            audioServiceBound = false;
        }
    };
    /**
     * Binds the download cache; the context-menu cache actions and the cache check call it
     * directly while it is connected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file by name first and merges this screen's own cache file
            // second; both calls run in that order on every connection.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio235733_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the flag so onStop skips unbindService, and drops cacheListener;
            // audioCacheService itself keeps its last reference.
            cacheServiceBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };
    /**
     * Each tick flips the time text between visible and invisible; nothing changes until
     * timeCurrentView has been looked up. stopBlinking and onStop set the view back to visible, so
     * stopping does not leave it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Advances the time display once a second. It posts itself again only while the service
     * reports playing, so the loop ends on its own after a pause or stop, and Playing broadcasts
     * restart it through refreshPlaybackUi. A position of -1 means none is known and shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated. setCurrentTimeText runs before
                    // the repost below and looks up timeCurrentView if it is still null.
                    isTimeDisplayEnabled();
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isTrackTitleEnabled() {
        return true;
    }

    /**
     * Constant false, so setAutoPlay receives false wherever its result is passed, as in
     * onServiceConnected.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Constant OFF; PlaylistManagerReceiver writes it into every loaded or expanded playlist,
     * replacing the mode that list carried.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored, so a click reported without a valid row does not start
     * playback.
     */
    @Override
    public final void onTrackClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the track index;
     * onContextItemSelected reads both back. Group 6 (track info) is offered only when the item
     * exists, and the ringtone entry also needs a device with telephony. An index the playlist
     * rejects gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Storage step of the sound chain. If the storage permission is already granted the sound is
     * set at once; otherwise the request goes to a dialog or the system prompt, and
     * onRequestPermissionsResult finishes it from the stored pending values.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Stored before any prompt, because the dialog button handler and
        // onRequestPermissionsResult run after this method has returned and need the code and the
        // track.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and only its positive
            // button starts the system request, reusing the stored code so the result reaches the
            // same case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // One listener serves both buttons, so the button id decides; any
                                // choice other than positive drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio235733.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: request codes map to sound types 1 to 1, 2 to 2 and 3 to 4.
        // Example: an alarm sound is requested with code 3, reaches setTrackAsSound as type 4, and
        // getSoundTypeName names it alarm_sound.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, 1);
                break;
            case 2:
                setTrackAsSound(position, 2);
                break;
            case 3:
                setTrackAsSound(position, 4);
                break;
            default:
                break;
        }
        // Nothing stays pending once the sound was set without a prompt.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Step taken before the storage permission when the app may not change system settings. It
     * stores the pending code and track, explains in a dialog, and on OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult continues the
     * chain.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI matches the package declared at the top, so the
                                // settings screen opens this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share onClickListener, which tells them apart by the button id;
     * onCancelListener covers dismissing by back or by a touch outside, so each way out of the
     * dialog reaches one of the two.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the permission is taken as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, means no phone. The ringtone entry and ringtone setting
     * depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Handles the return from the write-settings screen, request 50. If the grant is now in place
     * and a request is still pending, the chain moves on to the storage step with the same code
     * and track; if not, the request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Final step of the sound chain. Codes 1 to 3 use the same mapping to types 1, 2 and 4 as
     * requestStoragePermission; an empty or denied result sets nothing. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // Cleared after every code, including those passed to the superclass, so a stale track
        // index cannot reach a later request.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Brings title, time and play/pause buttons in line with the service, but only while the
     * service holds this screen's list. The title is read from the service only while
     * trackTitleView is null, which playTrack arranges by clearing it. A playing service also
     * restarts the one-second progress loop.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Decided only by playlist identity; the service's playback state is not consulted, so a
     * stopped or paused service holding this list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Starts track i: marks it current in the local list, checks through the adapter that a row
     * exists, gives the service the list, and sends the play action with the track index. Without
     * a service or a row nothing is sent, though the local current index has already moved.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(i) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next refreshPlaybackUi reads the new track's title from the service.
            this.trackTitleView = null;
            // Not yet bound: the same intent is used to bind, and onServiceConnected refreshes the
            // UI when the connection arrives.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play restarts the list's current track, or track 0 without a list;
     * pause and stop only send actions. Previous and next go to the service when it holds this
     * list; otherwise only the local current index moves and the rows redraw, and without any list
     * a toast explains.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.mRecyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. A null mode from getPlaybackOrder is not
                // SEQUENTIAL, so a tap then turns shuffle off.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts
                // as OFF, so the first tap then selects ONE_TRACK.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    /**
     * Looks the view up lazily and keeps it; a layout without time_current is tolerated, with a
     * fresh lookup on each call.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is absent, so saved state and the Stopped
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Applies the order to this screen's list and to the service's list, which may be the same
     * object, persists its name under PLAYLIST_MODE in the shared player preferences, and toasts
     * the text only when it is non-empty; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Creates the toast on first use with empty text and afterwards only changes its text, so
     * rapid calls replace the message shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Lookup order: this screen's playlist, then the service, then SEQUENTIAL. Once a local list
     * exists its mode is returned as it is, even when null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Preferences file with a fixed name, opened in private mode 0; shuffle and repeat choices are
     * written here.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", 0);
    }

    /**
     * Saves where the list is scrolled and, with a list, its playback state name and current index
     * in this activity's own preferences. A first completely visible position of -1, as for an
     * empty list, is stored as 0, so refreshPlaylistView scrolls to the top.
     */
    private void savePlaybackState() {
        if (this.mLayoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the item id carrying the track index.
     * Groups 1 to 3 set sounds through the permission chain, 4 shares, 6 opens track info, 11 to
     * 13 and 19 work with the download cache, 14 to 18 control playback. Every break lands on the
     * final return true; only item id -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and progress dialog 3 is shown; onPrepareDialog then
        // starts the fetch that fits the item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Without the write-settings grant the chain starts at that screen and
                    // onActivityResult later moves on to the storage step; with it, the storage
                    // step runs directly. Groups 1, 2 and 3 pass their group id as the request
                    // code.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // An empty text, as for an item with neither title nor uri, falls back
                            // to the listening_to string with the app name.
                            String str = buildNowPlayingText(item);
                            String shareText = str.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : str;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Download then play: only items the cache can download that are not live
                    // streams qualify. The play intent names the track index, player type,
                    // playlist id, manager prefix and non-empty title, and carries a PendingIntent
                    // that reloads the playlist file.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Otherwise, without FLAG_UPDATE_CURRENT,
                        // an earlier matching PendingIntent would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235733_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio235733_PlaylistManager.createLoadIntent(this, "Radio235733_playlist.json");
                        // The load PendingIntent gets its own request code from IdGenerator,
                        // separate from the play PendingIntent's code, and both are immutable.
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent hands the uri, AUTOPLAY true and the play
                            // PendingIntent to AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Download only: same eligibility as group 11, but AUTOPLAY is false and no
                    // play intent is attached.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithDefaults(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice still reports
                // handled through the final return.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track the same way a row tap does.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause here, and stop in group 17, act only on the track the service is currently
                // on in this same list; for any other row nothing is sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets listening progress. For the service's current track of this list the
                // playing position is reset as well as the cached progress; for another row only
                // the cached progress is set to 0, which needs the cache service. The rows redraw
                // after either change.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly while the cache service is bound and by a
                // DELETE intent otherwise.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Overridden with an empty body, so the superclass's handling of this callback does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the options menu: the share item is pinned with its icon or removed, and the refresh
     * item is kept only when needRefreshAction is set. A spinner requested before the menu existed
     * starts here through startProgressWhenActionReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled; unhandled items, including the two shuffle items after they change
     * the mode, continue to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Answers with the no_current_track toast; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves scroll and playback state first, then rebuilds the list from resources
                // through the manager, which also shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text unless it is empty or equals
            // no_track, and adds the uri of a remote current item after a space. Example: text
            // "News" with a remote item gives listening_to formatted with "News", then a space and
            // the uri. Without a service track, the list's current item is formatted by
            // buildNowPlayingText.
            case R.id.share: {
                String str = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // When neither source yields text, listening_to with the app name is shared.
                String shareText = str.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up views, restores saved fields, reads the launch extras and then obtains the playlist,
     * either at once from resources or by asking the manager, which answers later by broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235733_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in the radio_controls
            // layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means adapter changes do not make the RecyclerView re-measure itself.
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restoring after recreation: restoringTrackInfo becomes true when the info dialog was
        // showing or an info fetch was under way, which makes the playlist load below use max age
        // 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A saved title is shown again right away instead of waiting for a service broadcast.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is requested only on a fresh start; recreation (bundle present) or
        // a launch from the notification leaves playback as it is.
        this.autoPlayFirstTrack = bundle == null && !fromNotification;
        // If the manager is already loading or expanding, for example after rotation, no new
        // request is sent; the flags are recomputed only on a fresh start and the spinner is shown
        // while expansion runs. The outcome arrives through PlaylistManagerReceiver.
        if (!Radio235733_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio235733_track_types,
                    R.array.Radio235733_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Expandable lists are requested from the saved file with a max age of 86400000
                // ms, one day, or 0 while track info is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // repeat OFF, the current shuffle order and this class name as id, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio235733/radio_playlist_722722_665280_235733";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio235733_track_files,
                        R.array.Radio235733_track_titles,
                        R.array.Radio235733_track_descriptions,
                        R.array.Radio235733_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a new instance neither a list nor a service exists here yet, so
                // getPlaybackOrder yields SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio235733_track_types,
                        R.array.Radio235733_track_files);
            }
            if (Radio235733_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation recorded into displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows the collected track info, 3 is an indeterminate
     * progress dialog while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog, while a task exists, stops the fetch, forgets
                // the item so it is not restored later, and removes the dialog so a later request
                // builds it fresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services and registers the four local receivers, each guarded so a
     * second onStart does not register twice; onStop releases them in turn. The bind intent
     * carries the START action and player type value 3.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!this.cacheServiceBound) {
            // The bind result is kept, so a failed bind leaves the flag false and onStop skips the
            // unbind.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts the UI follows: state, now-playing text, position, track change
            // and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter4.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        // Refreshes the controls from a service that is already bound; on the first start
        // audioService is still null and the connection callback does it instead.
        refreshPlaybackUi();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled, and both the pending item and the service reference are
        // dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause, so refreshPlaylistView in a later instance can return to
        // the scroll position.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. The manager's stored status decides: EXPANDED triggers a
        // fresh expansion, SAVED a reload with a one-day max age; other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus readStatus = Radio235733_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already busy saving or expanding.
        if (this.playlistIsExpandable && !Radio235733_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds while bound or while a bind is still pending, then clears both flags so the next
        // onStart binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Cached views are dropped, the blinker is stopped and the time text made visible so a
        // stop during a blink does not leave it hidden, and the spinner is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        hideRefreshSpinner();
    }

    /**
     * A background colour of -1 means none is given and the bar keeps its look; the text colour
     * goes to applyToolbarTheme in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the dialogs each time they are shown. For 2 every section is set from the trackInfo
     * fields; for 3 the fetch matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title placeholder.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one rule: a non-empty
                // value shows heading, line and text; null or empty hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the dialog content
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // Dialog 3 picks the fetch by item kind and every path ends by replacing it with
            // dialog 2; without a pending item it is only removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams: metadata is fetched unless this URL failed before, in which case
                // the dialog opens at once with StreamInfo.empty() and only playlist data.
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.ResolveListener() {
                            @Override
                            public void onResolved(StreamInfo metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembering the URL makes the next request for this stream skip
                                // the fetch.
                                lastBadUrl = url;
                                // The failure reaches onResolved as StreamInfo.empty().
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Tag reader callback for files; it clears the task fields and posts the switch
                // from dialog 3 to dialog 2 to the handler.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Tags that could not be read (null) leave the fields empty; the title
                        // then falls back below.
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The tag title wins when non-empty, otherwise the playlist
                                    // title is used. The shoutcast section is set to "" so it
                                    // stays hidden for files.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read relative to the playlist folder. Example: folder "music" and uri
                // "a.mp3" give "music/a.mp3"; a null or empty folder uses "a.mp3" alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            // Without readable tags, show what the playlist entry itself provides.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by StreamInfoTask from its uri with the same callback.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed, posted so this happens after this
            // prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shared finish for stream metadata: clears the task fields at once, then on the handler
     * thread swaps dialog 3 for dialog 2 filled by setTrackInfo.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcast;
        // Only real metadata counts; null and the StreamInfo.empty() object, matched by reference,
        // take the plain path.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators, leaving a blank line.
            // Example: item "Station" and song "Tune" give "Station", a blank line, then "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            // Five lines joined by the line separator: online when status is non-zero, else
            // offline; current and unique listeners; peak; maximum; bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Stream info carries no artist, album or year, so those sections are emptied and hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * A null URL is never fetched, nor the URL that last failed.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Needs the bound cache service and a non-empty name, then checks the file on disk;
     * CacheSyncTask calls it from its background loop.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Prepares a newly loaded list before it replaces this screen's list. If the service's list
     * does not match the current list but has the new list's identity, the service's position is
     * carried over; the service's state is copied and the service then gets the new list. A
     * service list of another identity is left untouched, and a service without a list simply
     * receives the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item is the one the service is on;
                    // otherwise the service's current item is searched in the new list by identity
                    // and then by uri. Example: the service is on item Y while its list points at
                    // index 3; Y found at 5 in the new list makes 5 current. Not found gives -1,
                    // applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list reports the service's current playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Acts only once the time view is known, and restores its visibility so a blink cannot end
     * with the text hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks the seek bar up lazily; once found, progressUpdater and the position broadcast update
     * it too.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.action.LOAD", null,
                this, Radio235733_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235733_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list travels through the manager's static last-playlist slot, not through the intent;
     * the slot is filled before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.action.SAVE", null,
                this, Radio235733_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235733_playlist.json");
        Radio235733_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the manager. A template list with path, repeat
     * OFF, current order and this class name as id goes into the static slot; the intent names the
     * four arrays and the file and asks the manager to save after expanding. The spinner stays
     * until EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235733_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio235733/radio_playlist_722722_665280_235733";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio235733_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio235733_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio235733_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio235733_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio235733_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235733_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Shows this.playlist: the adapter is created on the first call and only re-pointed
     * afterwards. Scrolls to the saved listIndex, then serves a pending auto-play once the service
     * is bound; without a service both requests wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.mRecyclerView == null) {
            return;
        }
        if (this.mRecyclerView.getAdapter() == null) {
            this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio235733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                // The explicit index is consumed even when playback was not started, and the
                // first-track request is cleared below as well.
                this.autoPlayTrack = -1;
            } else {
                // No first-track request: returns without touching the flags.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Shows pause only when the service plays this screen's list and play otherwise, so exactly
     * one of the two is visible once both are found.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats share text as "title (artist, album, year)", skipping absent parts. For example
     * "Song", "A", "" and "1999" give "Song (A, 1999)". Remote items get " " plus the uri
     * appended. Without a title, the uri alone is used. A non-empty name is wrapped in the
     * listening-to text; an empty one, as for a null item, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: artist empty, album "B", year empty gives "Song (B)"; a title with no
                // other parts is left unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                if (item.isRemote()) {
                    // The title is non-empty in this branch, so a space separates it from the uri.
                    name = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    name = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return name.length() == 0 ? "" : getString(R.string.listening_to, name);
    }

    /**
     * -1 means take the text colour from the toolbar_theme attribute; if that theme is missing (id
     * 0) textColor keeps its previous value. tintColor is derived from the same theme with
     * textColor as fallback. SRC_IN recolours the play, pause and stop icons while keeping their
     * shapes, and the title and time texts take textColor.
     */
    private void applyToolbarTheme(int color) {
        int resid;

        if (color == -1) {
            resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;
        resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resid), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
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
     * Checks in order: external storage mounted, a list, a valid index with an item, not a live
     * stream, and for ringtones (type 1) a phone. Each failure shows a toast naming the problem;
     * success sends the item, the folder and the type to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only 1, 2 and 4 are valid sound types; anything else throws IllegalArgumentException, so
     * request codes must be mapped before they reach here.
     */
    private String getSoundTypeName(int type) {
        int titleId;
        switch (type) {
            case 1:
                titleId = R.string.ringtone;
                break;
            case 2:
                titleId = R.string.notification_sound;
                break;
            case 4:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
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
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's last playlist,
     * NOT_LOADED falls back to expanding from resources, and among errors only ERROR_EXPANDING
     * acts, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchesCurrent = false;

            if ("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: true when the service has no list or holds
                // this screen's current one, so the service should follow the replacement.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchesCurrent = true;
                }
                Playlist.RepeatMode repeatModeToUse = getRepeatMode();
                // Read while playlist is still the old list, so the new list keeps the shuffle
                // order in use; repeat is set to OFF.
                Playlist.ShuffleMode orderToUse = getPlaybackOrder();
                Playlist loadedPlaylist = Radio235733_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatModeToUse;
                    loadedPlaylist.shuffleMode = orderToUse;
                    syncPlaylistWithService(loadedPlaylist);
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                    // The loaded list is written back to the file right away.
                    savePlaylist();
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    // Same blinking rule as on connection: a paused playback of this list blinks.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchesCurrent = true;
                }
                Playlist.RepeatMode repeatModeToUse = getRepeatMode();
                Playlist.ShuffleMode orderToUse = getPlaybackOrder();
                Playlist expandedPlaylist = Radio235733_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    expandedPlaylist.repeatMode = repeatModeToUse;
                    expandedPlaylist.shuffleMode = orderToUse;
                    syncPlaylistWithService(expandedPlaylist);
                    playlist = expandedPlaylist;
                    refreshPlaylistView();
                    // No separate save here; expandPlaylist already asked the manager to save
                    // after expanding.
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665280.app722722.Radio235733.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            isCacheEnabled();
        }
    }

    /**
     * Follows the service's broadcasts, but only while the service holds this screen's list;
     * broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. Preparing and Playing show
                // the pause button and stop blinking, Stopped and Paused show play; Paused blinks,
                // and Stopped clears progress and the title.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        // Restarts the one-second progress loop and re-reads the title if its view
                        // was cleared.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; seek bar and time text
                    // move together when the bar exists.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTrackTitleEnabled();
                String title = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Example: a text arriving while the
                // service is Stopped and the title shows something other than no_track is replaced
                // by "", matching the Stopped branch.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title when present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every track with the files on disk and with the service's
     * playback, off the main thread. The activity field must be set before execute. The result
     * says whether anything changed, and onPostExecute redraws the rows only then and only if not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio235733 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds this list its current item is compared with each
                    // track; otherwise AudioItem.empty() is compared, and isCurrentTrack only
                    // matters together with isCurrentList below.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentItem);
                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Flag and file are brought into agreement: a flagged item whose cache
                            // is off or whose file is gone loses the flag; an unflagged item in
                            // DOWNLOADED state gains it when the file is there, or falls back to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // State as read before the updates above. QUEUED items are downloaded
                            // when auto-download is on and the item qualifies; PLAYING or
                            // STREAMING on any track that is not the service's current one of this
                            // list is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithDefaults(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other states leave its record as it is.
                        if (isCurrentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service: only the flag and file reconciliation runs, with the same rules
                    // as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && changed && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
