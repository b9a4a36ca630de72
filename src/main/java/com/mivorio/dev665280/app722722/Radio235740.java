/*
 * Android activity that lists the tracks of one radio playlist, drives playback through a bound
 * AudioService and keeps per-track cache records through a bound AudioCacheService. The playlist
 * is either built directly from resource arrays or loaded, expanded and saved by
 * Radio235740_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * uses to swap in the new Playlist and hand it to the service. Playback commands travel as intents
 * to the service, while its state, position and now-playing text come back as broadcasts that
 * AudioServiceReceiver turns into button, seek bar and title updates. A long press on a row opens
 * a context menu whose actions (set as ringtone, notification or alarm sound, share, track info,
 * download, reset, delete) run through permission dialogs, SetRingtoneService, the cache service
 * or asynchronous info tasks. Services are bound and receivers registered in onStart and released
 * in onStop, so handlers check for a null service before use.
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
 * Acts as the click listener for the play, pause and stop buttons and, through the two
 * PlaylistAdapter interfaces, receives row taps and row context-menu requests; refreshList passes
 * this activity to the adapter for all three listener roles.
 */
public class Radio235740 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Activity-result code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult compares against it to resume a pending set-as action, so it must stay
     * distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Request codes 1 to 3 serve twice: as permission request codes passed to requestPermissions
     * and as the pendingRequestCode value, and both requestStorageAndSetAs and
     * onRequestPermissionsResult map them to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Context-menu action codes. onCreateTrackContextMenu passes them as the group id while the
     * item id carries the row position, so onContextItemSelected switches on getGroupId and reads
     * the position from getItemId.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_DEFAULTS = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_SELECTED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_CACHED = 19;
    /**
     * Managed dialog ids handed to showDialog, onCreateDialog, onPrepareDialog and removeDialog;
     * they live in a separate namespace from the menu codes, so sharing the value 2 with
     * MENU_SET_AS_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_INFO = 3;
    /**
     * File name the playlist manager uses for the load, save and expand requests and for the
     * reload intent attached to a download.
     */
    private static final String PLAYLIST_FILENAME = "Radio235740_playlist.json";
    /**
     * Cache folder and cache file handed to the cache service each time cacheConnection connects,
     * through switchFile and loadAndMerge.
     */
    private static final String CACHE_FILENAME = "Radio235740_cache.dat";
    private static final String CACHE_FOLDER = "audio_cache.dat";
    /**
     * Keys of the instance-state bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so a key renamed in one place must be renamed in the other.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_WAITING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_Y = "TrackInfoScrollY";
    private static final String STATE_WAIT_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_STATUS = "StatusText";
    /**
     * Launch extras read once in onCreate: a true FROM_NOTIFICATION_EXTRA suppresses the automatic
     * start of the first track, and AUTO_PLAY_TRACK_EXTRA names a row index to play, defaulting to
     * -1 for none.
     */
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Keys in the activity's private preferences written by savePlaylistState; refreshList reads
     * LIST_INDEX_KEY back to scroll to the row that was at the top.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Reported as the analytics activity type and lowercased by getEventName, giving the event
     * name radio_event.
     */
    private static final String TITLE_STYLE = "Radio";

    /**
     * Storage path given to every PlaylistExpander built here, in both onCreate and
     * expandPlaylist, so the direct build and the manager-driven expansion address the same stored
     * playlist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio235740/radio_playlist_722722_665280_235740";

    /**
     * True from a successful bindService call in onStart, and again on connection, until onStop
     * unbinds; it keeps onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding as soon as a bind is
     * requested; together they stop onStart from binding again while a connection is pending and
     * tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service instances taken from the binders in the two ServiceConnection callbacks; both are
     * null until the first connection, and audioService is dropped in onDestroy, so callers test
     * them before use.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Single Toast reused by showToast: setText on the same instance replaces a message still on
     * screen rather than queueing another one.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared against the no_track placeholder by the playback receiver.
     */
    private String statusText;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track-info texts filled by showTrackInfo and displayed by onPrepareDialog; they are saved
     * and restored with the bundle so an open info dialog comes back with the same content after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The listeners compare their own track with it by
     * reference and drop any result that does not match, so clearing it on cancel, in
     * showTrackInfo and in onDestroy silences late callbacks.
     */
    AudioItem pendingTrack;
    /**
     * Task fetching info for pendingTrack; cancelled when the wait dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info query reported an error; isNewHtml compares against
     * it so the same stream is not queried again, and it survives recreation through
     * STATE_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private CacheRequest cacheServiceHolder;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * A set-as request parked while an explanation dialog, the system permission prompt or the
     * write-settings screen is up; -1 in either field means nothing is pending, and each path that
     * ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the set-as and share context-menu entries, checked when the menu is built and
     * again when an item is chosen; the set-as entries start hidden and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareVisible = true;
    /**
     * True when the track resources need expansion by the playlist manager; it selects the
     * load-from-file path in onCreate, the reload in onRestart and the file save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once the service and playlist are both ready; set only
     * for a fresh launch not opened from a notification, and cleared by whichever of refreshList
     * or the service connection acts on it first.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Colours computed by applyToolbarColors: currentToolbarColor tints the player controls and
     * themeColor holds the themed tint derived from it.
     */
    private int currentToolbarColor = -536870913;
    private int themeColor = -536870913;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * refreshNeeded keeps the refresh item in the options menu; refreshInProgress records that the
     * refresh action view should be expanded once a menu item exists; refreshItem is the item
     * found when the menu was built, or null.
     */
    private boolean refreshNeeded;
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Static, so one ParentChecker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean ready = true;
    /**
     * Row to play on launch, taken from AUTO_PLAY_TRACK_EXTRA; -1 means none, and it is reset to
     * -1 once refreshList or the service connection has dealt with it.
     */
    private int autoPlayTrack = -1;

    /**
     * Name of the custom analytics event logged by this activity.
     *
     * @return the event name
     */
    private static String getEventName() {
        return TITLE_STYLE.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235740_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TITLE_STYLE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key material, whether the parent activity can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as -1 for a row no longer bound, are ignored; any other
        // position goes to playTrack, which also moves the playlist cursor.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Builds nothing when no playlist is loaded or the position is out of range. Each entry
        // uses its action code as group id and the row position as item id, which is how
        // onContextItemSelected decodes it.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem track = playlist.getItem(position);

            // A missing item still gets a menu with the generic title, but without the info entry.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching setAsRingtone, which refuses
            // TYPE_RINGTONE on a device without a phone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; no extra fields means no parentheses. A shareable track then gets " " and its URL.
     * With no title the URL alone is used, and a non-empty result is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem track) {

        String trackTitle = "";

        if (track != null) {
            trackTitle = track.title;
            // The parenthesised part lists only the non-empty fields in artist, album, year order,
            // separated by commas; for example an empty artist, album B and year 2001 give Title
            // (B, 2001).
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                // Remote tracks also carry their URI so the shared text points to the stream;
                // local tracks do not.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                trackTitle = track.uri;
            }
        }

        // A null item, or one with no title and no URI, leaves the text null or empty and yields
        // an empty string; both callers then fall back to the app name.
        String nowPlaying = trackTitle == null || trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);

        return nowPlaying;
    }

    private void requestStorageAndSetAs(final int requestCode, final int itemId) {

        // Parked first because most paths below finish later: the explanation dialog and the
        // system prompt both complete in callbacks that read these fields.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permCheck = ContextCompat.checkSelfPermission(Radio235740.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE the action waits, either behind an explanation dialog
        // when the platform says a rationale should be shown, or behind the system prompt, whose
        // answer reaches onRequestPermissionsResult with the same request code.
        if (permCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio235740.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the code requested
                                // is whatever is pending when the user presses OK.
                                ActivityCompat.requestPermissions(
                                        Radio235740.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the parked request.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                        }
                    }
                };

                // Covers dismissal by back press or a touch outside, which never reaches the click
                // listener.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(
                        Radio235740.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already held, so the action runs now. An unknown request code matches no
            // case and is still cleared below.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in order and the first failing one shows a long toast and stops: external
        // storage mounted, a playlist loaded, an item at a valid position, not a live stream, and
        // telephony present when a ringtone is requested.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    // Live streams are refused for every type; the toast names the requested type
                    // through getSetAsName.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work runs in SetRingtoneService, which gets the item, the playlist
                    // folder and the RingtoneManager type; its outcome comes back as the
                    // RINGTONE_SET or ERROR broadcast registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsName(type)), Toast.LENGTH_LONG).show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE, as
        // reported by a device without a phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the user grants system-settings write access per app, which
        // Settings.System.canWrite reports; on older versions true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio235740.this);
        }

        return true;
    }

    private void requestWriteSettings(int requestCode, final int itemId) {

        // Parked so onActivityResult can resume the same action once the user returns from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(com.mivorio.dev665280.app722722.R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's page of the system write-settings screen; the
                        // outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS, not as
                        // a permission result.
                        Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener handles dismissal without a button.
        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);

        AlertDialog permDialog = dbuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        permDialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. The Toast is created once with empty text and then
        // reused through setText.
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to both the activity's playlist and the service's playlist, which
        // may be different objects, so whichever one drives playback sees the change.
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

        // Persisted as the enum name under PLAYLIST_MODE in the shared audio preferences; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // The options menu passes null and changes the mode silently; the shuffle indicator passes
        // a text and so shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter while the activity playlist gets the field
        // directly; the value is then persisted under REPEAT_MODE in the same preferences as the
        // shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Apply toolbar colours to widgets on the main layout
     *
     * @param color the colour to apply, or -1 for the theme's default
     */
    private void applyToolbarColors(int color) {

        // Cache the colour so we can re-apply it if needed
        if (color == -1) {
            // With -1 the colour is the text colour of the toolbar_theme style; if the theme has
            // no such style, currentToolbarColor keeps its previous value.
            int styleAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleAttr));
                currentToolbarColor = color;
            }
        } else {
            currentToolbarColor = color;
        }

        // themeColor defaults to the control colour and is replaced by the theme's tint of that
        // colour when toolbar_theme resolves.
        themeColor = currentToolbarColor;

        int styleAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleAttr != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleAttr), currentToolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour, so play, pause and stop all take
        // the control colour, matching the title and time text below.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentToolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentToolbarColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(currentToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev665280.app722722.R.menu.radio_list_options_menu, menu);

        // With sharing visible the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cached so updateRefreshItem and hideRefreshItem can expand or collapse
        // its action view later; a refresh requested before the menu existed is applied now
        // through refreshInProgress.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text priority: the service's now-playing text when it has a current track,
                // else the label of the playlist's current item, else the app name. The no_track
                // placeholder never counts as a title.
                String trackLabel = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    // A remote current track appends its URI, after a space when text is already
                    // present.
                    if (track != null && track.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(track);
                }

                // Example: no current track in the service and no current row give listening_to
                // formatted with the app name.
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);

                startActivity(intent);
                handled = true;
                break;
            // Shuffle changes leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            // Repeat changes count as handled only when a playlist is loaded; without one the item
            // goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent as an intent to the service's own class and stop action; without a
            // bound service nothing is sent, yet the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved before the playlist manager rebuilds the list, so
            // refreshList can scroll back to it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist; play, pause and stop do nothing while the
            // service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // While the service holds this playlist, previous and next are forwarded to it;
                // otherwise only the local cursor moves and the list is redrawn, so playback of
                // another playlist is not disturbed.
                if (isPlaylistPlaying()) {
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
                if (isPlaylistPlaying()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, text);

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or a null
                // mode the cycle starts from OFF, so the first tap repeats the current song.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, text);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, text);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position and the group id the action, as added in
        // onCreateTrackContextMenu. An id of -1 belongs to another menu and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_SET_AS_RINGTONE:
                // Each set-as action rechecks its gate, then asks for write-settings access first
                // when it is missing; the storage permission step follows, directly or after the
                // settings screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case MENU_SET_AS_NOTIFICATION:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_SET_AS_ALARM:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetAs(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            // Shares the chosen row's label, falling back to the app name like the toolbar share;
            // a missing playlist or item shows an error toast instead.
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String trackLabel = buildTrackLabel(item1);
                            if (trackLabel.length() == 0) {
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_SHOW_INFO:
                // The fetch is not started here: pendingTrack is stored and the wait dialog shown,
                // and onPrepareDialog starts the task that matches the track type.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(DIALOG_WAIT_INFO);
                    }
                }
                break;
            case MENU_DOWNLOAD:
                // Download with autoplay: only downloadable items that are not live streams
                // qualify. The cache service receives a PendingIntent, as AUTOPLAY_INTENT, that
                // starts AudioService playing this position.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one, since PendingIntents with the same code and an
                        // equal intent are treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, Radio235740.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235740_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent, also with a fresh code, carries a
                        // playlist-manager load of the playlist file as PLAYLIST_LOAD_INTENT; both
                        // use FLAG_IMMUTABLE.
                        Intent loadIntent = Radio235740_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio235740.this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingPlayer = PendingIntent.getService(Radio235740.this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayer != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a DOWNLOAD intent carrying the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlayer);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingPlayer);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev665280.app722722.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD_DEFAULTS:
                // Same checks as the download above, but with the cache service's defaults and no
                // autoplay.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent route.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_SELECTED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index; they also switch off the service's autoplay first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_RESET_TRACK:
                // Resetting the row the service is on rewinds the service and zeroes the cached
                // progress; any other row only has its cached progress zeroed, which needs the
                // cache service. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isPlayableTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayableTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_CACHED:
                // Deletes the cached copy through the bound service or, if unbound, through a
                // DELETE intent to the cache service.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to super; every known group returns true even when its checks let
            // nothing happen.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: if access is now granted the parked request
        // continues with the storage permission step, otherwise it is dropped. super always runs.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStorageAndSetAs(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is ever requested, so grantResults[0] decides; an empty array, as
        // when the prompt is interrupted, counts as a denial. The parked request is cleared
        // afterwards for every code.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio235740_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub; NO_ID keeps the inflated root's own id instead of
        // assigning one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicView = stub.inflate();
            if (musicView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons reuses the same fields.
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
            stopButton = (ImageButton) findViewById(com.mivorio.dev665280.app722722.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // A vertical list with one row per track; refreshList attaches the adapter once a playlist
        // exists.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sets it, since -1 marks it unset.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restore state from bundle
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        boolean fromNotification = false;

        // Restores the info-dialog texts, the status title and the refresh flags; a saved
        // pendingTrack means an info fetch was still running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // The local copy feeds noTrackInfoDialog below; the field keeps the restored value for
            // onPrepareDialog and the next save.
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_WAITING_TRACK_INFO);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            // Defaults to 0, the top, when the dialog was not open at save time.
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_WAIT_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // Auto-start of the first track is armed only for a fresh launch, not after recreation and
        // not when opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // True when no info dialog was showing or waiting; it picks a max age of 86,400,000 ms (24
        // hours) for the playlist load, and 0 when a dialog is being restored.
        boolean noTrackInfoDialog = !showingTrackInfo && !gettingTrackInfo;

        // When the playlist manager is idle, expandable resources are loaded from the saved file,
        // with the answer arriving as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; non-expandable
        // resources are built into a playlist right here.
        if (!Radio235740_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235740_track_types, R.array.Radio235740_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(noTrackInfoDialog ? 86400000L : 0L);
            } else {

                // Direct build from the four resource arrays with automatic expansion, the current
                // shuffle mode and repeat off; the class name as id matches the id expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio235740_track_files, R.array.Radio235740_track_titles, R.array.Radio235740_track_descriptions, R.array.Radio235740_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;

                tracks.id = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        } else {

            // The manager is already busy and its broadcast will deliver the playlist; only a
            // fresh start recomputes expandability, since a restored bundle already holds it, and
            // a running expansion shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235740_track_types, R.array.Radio235740_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio235740_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's default colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and clearing pendingTrack makes any result still in flight fail the
        // listeners' identity check.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int accentColor) {
        // -1 means no colour was found, leaving the controls background unchanged; the accent
        // parameter, not the field of the same name, goes to applyToolbarColors, where -1 falls
        // back to the theme.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion;
        // a SAVED status reloads the file with a 24-hour max age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235740_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and playback state on every pause, so refreshList can restore the
        // list position.
        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so a restore without it reads null and does not
        // treat an info request as running.
        if (pendingTrack != null) {
            outState.putParcelable(STATE_WAITING_TRACK_INFO, pendingTrack);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View pageView = trackInfoView.findViewById(R.id.scrollview);
            if (pageView != null) {
                trackInfoScrollY = pageView.getScrollY();
                outState.putInt(STATE_INFO_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_WAIT_PROGRESS, refreshInProgress);
        outState.putBoolean(STATE_NEEDS_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding so another onStart cannot bind again before the
        // connection arrives; the START action and the player type travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu go to the bound cache service.
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so repeated start and stop cycles never register twice.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Update the play, pause and stop controls
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && !Radio235740_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Calls unbindService while still only binding too, since a binding request stays
        // registered until unbound; both flags are then cleared so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; a null title view also
        // makes updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed because the receivers that would have hidden it are
        // gone.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // A new info view is inflated each time the dialog is created; OK and cancel both
            // clear showingTrackInfo so it is not saved as open.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder infoder = new AlertDialog.Builder(this);
                AlertDialog infoDlg = infoder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

                return infoDlg;
            case DIALOG_WAIT_INFO:
                // Indeterminate wait dialog; cancelling it aborts a running fetch, forgets the
                // track and removes the dialog so the next showDialog builds it fresh.
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT_INFO);
                        }
                    }
                });

                return progDlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set. The title falls back to
                // track_has_no_title; artist, album, year, stream status and description each
                // appear with heading and divider only when non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog has laid out its text.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_INFO: {
                // Starts the fetch matching the pending track: live streams query stream info
                // unless their URI failed last time, assets read tags from the asset file, and
                // other tracks read them from the URI.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream that failed before skips the query and goes straight to the
                        // basic dialog with StreamInfo.empty().
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoListener listener = new StreamInfoListener(track);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.uri});
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(track, info);
                        }
                    } else {
                        pendingTrack = track;
                        TaskListener listener = new TaskListener(track);
                        if (track.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = track.uri;
                                // Asset tracks live under the playlist folder when one is set.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
                                // a null or empty folder the uri is used alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws when the asset is missing or stored compressed in
                                // the package; the catch then shows the basic dialog, posted so it
                                // runs after the current preparation.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_INFO);
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track the wait dialog is removed on a posted runnable, once
                    // showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI counts as already failed, so it is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem track, final StreamInfo info) {

        // Cleared at once so any later callback for the same track fails the identity check; the
        // UI work is posted to the handler, created on the main thread, whatever thread the result
        // arrived on.
        pendingTrack = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_WAIT_INFO);

                    // StreamInfo.empty(), compared by reference, counts as no information, like
                    // null.
                    if (info != null && info != StreamInfo.empty()) {

                        String NEWLINE = System.getProperty("line.separator");

                        // A non-empty song title is added below the station title after a blank
                        // line: title Station and song Tune give Station, an empty line, then
                        // Tune.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + NEWLINE + NEWLINE + info.getSongTitle() : track.title;

                        // Any non-zero status reads as online. The stream block then lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        int stringID = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast = getString(stringID) + NEWLINE;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // A new dialog starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Result callback for the tag tasks, bound to one track; the task may outlive its request, so
     * the result is used only while that same track object is still pendingTrack.
     */
    class TaskListener implements InfoCallback {

        private AudioItem track;

        TaskListener(AudioItem track) {
            this.track = track;
        }

        public boolean isAborted() {
            return false;
        }

        // Tags that could not be read arrive as null and show the item-only dialog.
        @Override
        public void onTrackInfo(TrackInfo info) {
            AudioItem remoteTrack = pendingTrack;
            if (remoteTrack != null && remoteTrack == track) {
                showTrackInfo(track, info);
            }
        }
    }

    /**
     * Callback for StreamInfoTask2, bound to one track in the same way as TaskListener.
     */
    class StreamInfoListener implements StreamInfoTask2.ResolveListener {
        private AudioItem track;

        StreamInfoListener(AudioItem track) {
            this.track = track;
        }

        public boolean isAborted() {
            return false;
        }

        @Override
        public void onResolved(StreamInfo info) {
            AudioItem remoteTrack = pendingTrack;
            if (remoteTrack != null && remoteTrack == track) {
                showTrackInfo(track, info);
            }
        }

        // The StreamInfo.empty() that follows finds pendingTrack cleared and is dropped.
        @Override
        public void onError(String url, int code) {
            AudioItem remoteTrack = pendingTrack;
            if (remoteTrack != null && remoteTrack == track) {
                // Remember the stream so it is not queried again
                lastBadHtml = track.uri;
                showTrackInfo(track, null);
            }
        }
    }

    /**
     * Turns the playback broadcasts from AudioService into control updates; registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isPlaylistPlaying only checks that the service holds this playlist, not that audio
            // is running; broadcasts while it holds another playlist are ignored.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of a PlaybackState constant; valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {

                    // Stopped resets the seek bar and time to 0:00, shows the play button and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which also restarts the one-second
                    // progress polling.
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused stops the blinker, leaving the time view in whatever visibility it
                    // had.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position is shown on the seek bar, once one has been found, and always
                // as formatted time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // title other than the placeholder is blanked instead of replaced, matching the
                // Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private String getSetAsName(int type) {
        int resId;
        // Maps the three RingtoneManager types to a display name; any other type throws
        // IllegalArgumentException, and the callers here pass only these three.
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

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int position) {

        // The cursor moves first, even when the service is unbound and nothing starts.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track comes from the adapter, and a missing adapter, item or service means no
        // playback.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Only the index goes in the intent; the playlist itself was handed over through
            // setPlaylist just before.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
            startService(intent);

            /* Remove track title view so it's refreshed */
            trackTitleView = null;

            // When not yet bound, the play intent also serves as the bind intent, and
            // updateNowPlaying then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {

        // The template playlist, with the same path, id and modes as the direct build in onCreate,
        // goes to the manager through the static setCurrentPlaylist before the EXPAND request,
        // which names the four resource arrays and the file and asks for a save afterwards.
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235740_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;

        expander.id = getClass().getName();
        Radio235740_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235740_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235740_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235740_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235740_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress, or defers it until the menu exists.
        updateRefreshItem();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {

            // Remember the first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, returned when no row is completely visible, for example with an empty list, is
            // stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);

                    // Playback state and cursor are stored only when a playlist exists; commit
                    // writes synchronously.
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file shared across the app, unlike the per-activity file from
        // getPreferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Source order: the activity's playlist, then the service, then SEQUENTIAL; a playlist
        // whose mode is null returns null.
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
     * Hands the given playlist to the audio service, keeping the current track
     * when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();
            // Without a playlist in the service, the new one is handed over without reconciling
            // its index or state.
            if (audioPlaylist != null) {
                Playlist.prepare();

                // A service playlist that matches the activity's skips index reconciliation; one
                // that is not even the same playlist returns early, leaving the service untouched.
                if (!audioPlaylist.matches(playlist)) {

                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // is playing; otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI, so a reloaded list where it moved from row 2 to row
                    // 4 yields 4.
                    int currentIndex = audioPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; each connection points the cache
            // at CACHE_FOLDER and merges CACHE_FILENAME, so both are applied again after every
            // rebind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(CACHE_FOLDER);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Repeated here because the call in onStart ran before the service was available.
            updateNowPlaying();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            // Reconciles playlists: a service with none or an empty one adopts the activity's; a
            // service already holding this playlist is adopted instead, so the activity and
            // adapter share the service's object and its cursor.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(pl)) {
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                /* Start playback for pending AUTOPLAY track */
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // samePlaylists is read after the handover above, so once a service with an empty
                // playlist has taken this one, only a stopped service starts.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylists);
                // An explicit row wins over the first-track request; both requests are consumed
                // whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void updateRefreshItem() {
        // With a menu item the action view is expanded at once and nothing stays pending; without
        // one, refreshInProgress asks onCreateOptionsMenu to do it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if the item exists and clears any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void loadPlaylist(long maxAge) {

        // maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion.
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.action.LOAD", null, this, Radio235740_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void updateNowPlaying() {

        // Does nothing unless the bound service holds this playlist.
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {

            // The title is rewritten only when the view is not cached, as after playTrack or
            // onStop; setTrackTitle caches it, so later calls keep the broadcast-driven title.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 shows 0:00; while playing, progressUpdater is scheduled one second
            // later on the time view.
            int progress = audioService.getPosition();
            setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this playlist.
        boolean show = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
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
     * Phase of the blinking time display; each blinker tick shows or hides the time view and flips
     * the phase.
     */
    private boolean timeBlinkOn = false;

    // Updates the time blinker
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles before the time view has been found, so the phase advances only
            // while the view exists.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created during construction, on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    // Updates the position seek bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once per second and reschedules itself only while the
            // service is playing, so polling ends by itself after a pause or stop; it posts
            // through the seek bar when one was found, otherwise through the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylistFile() {

        // The playlist travels to the manager through the static setCurrentPlaylist rather than
        // the intent; only the file name is sent.
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.action.SAVE", null, this, Radio235740_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio235740_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshList() {

        // Returns before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with the activity as all three listeners and the radio row
        // layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235740));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; while the service is unbound the
        // requests stay armed for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts the track only when the service is stopped, or is paused on a different
                // playlist. The request is consumed either way, so it is never retried later.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No first-track request either, so nothing more is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean cachedFileExists(String filename) {
        // False for a missing or empty name or an unbound cache service; otherwise checks that a
        // file exists at the cache service's path for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * Background pass over the playlist that brings the cache service's per-item records in line
     * with the files on disk and the current playback; owner must be set before execution, and the
     * Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio235740 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when a record changed and the task was not cancelled, which onStop
            // does.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean modified = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // With caching disabled, every downloaded flag is cleared, because the keepCached
                // test fails.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row matches it as current.
                    AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // For items the cache service reports as downloaded: a set flag whose
                            // file is gone, or with caching off, is cleared; a DOWNLOADED state
                            // without the flag gets the flag when the file is kept, or drops back
                            // to NONE.
                            if (owner.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are downloaded with defaults; a PLAYING or STREAMING
                                // state on any row other than the one being played is reset to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; rows already
                    // consistent are skipped by continue and do not set modified.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // Boxed for AsyncTask's Object result and unboxed in onPostExecute.
            return new Boolean(modified);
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
     * Receives the playlist manager's replies; registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the swap below: true when the service has no playlist or holds
                // the one being replaced, so the new playlist should follow it into the service;
                // false without a service.
                boolean hasPlaylist = false;

                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    hasPlaylist = other == null || other.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the loaded playlist inherits the shuffle mode in use;
                // repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio235740_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: sync the service, rebuild the list, write the file back, then
                    // put the new playlist into the service when it held the old one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylistFile();

                    if (hasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resources instead,
                // which also saves the file.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean hasPlaylist = false;

                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    hasPlaylist = other == null || other.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same adoption as after a load but without saving, since the expansion was
                // requested with SAVE_AFTER_EXPANDING; the refresh progress is hidden even when no
                // playlist came back.
                Playlist loaded = Radio235740_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (hasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio235740.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only an
                // expansion error hides the refresh progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
}
