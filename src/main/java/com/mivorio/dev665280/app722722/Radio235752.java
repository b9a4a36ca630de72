/*
 * Drives a radio station list: it shows a Playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService, and keeps the on-screen title, time and
 * buttons in step with that service's broadcasts. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio235752_PlaylistManager, which answers through
 * local broadcasts to PlaylistManagerReceiver; whichever of playlist or service arrives second
 * settles the shared playlist and any pending autoplay. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes all of it, so every service and
 * broadcast path only works between those two calls. Row context-menu groups start ringtone
 * setting (through a write-settings step and then a storage-permission step), sharing, cache
 * downloads and a track-info dialog that is filled by background info tasks.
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
 * Serves as the click listener for the control buttons and as the row-click and row-context-menu
 * listener of PlaylistAdapter, so all row actions arrive here with an adapter position.
 */
public class Radio235752 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean s_flag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker s_parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained once in onCreate; onStart registers the four receivers with it and onStop
     * unregisters them, so they only receive broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown by the adapter; it is replaced by the manager's loaded or expanded playlist,
     * or by the service's own instance when that is the same playlist, so the service and this
     * activity can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so that a sync still running cannot touch the activity after
     * it has stopped.
     */
    private CacheSyncTask cacheTask;
    private CacheRequest cacheListener;
    /**
     * Background colour from the toolbar swatch, applied to the music-controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Builds its result by lower-casing the prefix and appending the suffix, so it always returns
     * "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts playback of one row: the row index is stored in the playlist first, the item is taken
     * from the adapter, and nothing more happens when the adapter is missing or has no item there
     * or when the service is not bound yet. With a service, the playlist is handed over, the
     * player type is fixed to 3, autoplay is switched off, and the index travels in the
     * TRACK_INDEX extra of the play action.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
            startService(intent);
            // updatePlaybackUi only rewrites the title while this field is null, so clearing it
            // makes the next refresh look the view up again and show the new track's title.
            trackTitleView = null;
            // When the service has not connected yet, binding here lets playbackConnection refresh
            // the UI once it does; when it is already bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onTrackClick(int i) {
        // Negative positions (a row that is no longer in the adapter) are ignored rather than
        // passed to playTrack.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog through showDialog(3) in
                // onContextItemSelected.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony(), since setRingtoneFromItem refuses a
            // ringtone without it anyway.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235752_activity_title);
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
     * Builds share text from an item's tags. With title "T", artist "A" and year "Y" the inner
     * text is "T (A, Y)"; with only an album "B" it is "T (B)"; with no title the item's URI alone
     * is used. Remote items get a space and their URI appended, and a null item or an item with
     * neither title nor URI yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                String text = trackTitle;
                // Only the tags that are non-empty go inside the parentheses, separated by ", ",
                // and the parentheses are left out entirely when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        nowPlaying = text + " " + item.uri;
                    } else {
                        nowPlaying = text + item.uri;
                    }
                } else {
                    nowPlaying = text;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result passes through the listening_to format unless the inner text is empty, which
        // gives an empty string.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Root of the inflated track-info layout; created in onCreateDialog(2) and read by
     * onPrepareDialog and by onSaveInstanceState for the scroll offset.
     */
    View trackInfoView;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel clears it; it is saved
     * across recreation and, when set, makes onCreate pass a zero maximum age to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo strings are the text of dialog 2; onPrepareDialog hides the heading, divider
     * and value of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description view, captured in onSaveInstanceState and reapplied after
     * the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
     * so the fetch can be restarted after recreation, and showTrackInfoDialog clears it once a
     * result arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info came back empty; it is written from a posted
     * runnable, and a later request for the same URI skips the network fetch.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist comes from the manager's load/expand path rather than straight from
     * resources; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; consumed once, by whichever of
     * updatePlaylistAdapter or playbackConnection first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * First step of setting a sound: the ringtone type code (1 ringtone, 2 notification, 3 alarm)
     * and the row position are stored so a permission result can resume the work later. The code
     * doubles as the permission request code, which lets onRequestPermissionsResult map the answer
     * back to the right RingtoneManager type.
     */
    private void setAudioWithPermission(int ringtoneType, int menuIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = menuIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first when the system says one should be shown; only
                // its positive button actually requests the permission.
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which still holds the ringtoneType stored on entry
                                        // unless another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Radio235752.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button clear the
                                        // pending pair, so no later result acts on the abandoned
                                        // request.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu groups 1, 2 and 3 map to ringtone, notification and alarm sounds.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already granted, so the work is done here and the pending pair is
            // cleared at once.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows a rationale and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks canWriteSettings and continues into
     * setAudioWithPermission with the stored pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int menuIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = menuIndex;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Treats the device as having telephony when no TelephonyManager is returned or its phone type
     * is anything but PHONE_TYPE_NONE, so only an explicit NONE report counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is a ringtone; each failed check shows a long toast. Only when all
     * pass does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type, and the outcome arrives as a SetRingtoneService broadcast.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting on groups 1 to 4.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * Controls whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Names the sound type for the storage and live-stream toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before API 23 write access to system settings needs no runtime grant, so this returns true;
     * from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity's own getPreferences file, which holds the list index and player state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service is bound and its playlist is the same as this activity's; it does not
     * look at whether anything is playing, so callers check isPlaying or the state as well.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the manager reports
     * -1), the playlist's playback state name and its current index; commit writes synchronously,
     * and updatePlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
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
     * A non-null receiver means it is registered; onStart creates and registers each one and
     * onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set in playbackConnection; it is kept on disconnect and only cleared in onDestroy, so many
     * methods test it for null before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind twice while a connection is
     * pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;

    /**
     * Comes from bindService's return in onStart and from onServiceConnected; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;

    /**
     * Asks the manager to expand the playlist again: a fresh expander (automatic expansion,
     * current shuffle mode, repeat off, id equal to the class name) is built, then the EXPAND
     * intent carries the resource ids of the four track arrays, the json filename and the
     * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the refresh progress.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235752_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235752/radio_playlist_722722_665280_235752";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager takes the playlist to expand from this static slot, so it has to be set
        // before the service is started.
        Radio235752_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio235752_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio235752_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio235752_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio235752_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235752_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Picks the shuffle mode in order: this activity's playlist, then the service's mode, then
     * SEQUENTIAL. Before any playlist has loaded and before the service binds, the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Puts the current playlist into the manager's static slot and sends SAVE with the json
     * filename; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.action.SAVE", null,
                this, Radio235752_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio235752_playlist.json");
        Radio235752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle items act even without a playlist, because setShuffleMode tolerates nulls, while
        // the repeat items only count as handled when a playlist exists; unhandled ids go to
        // super.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The stop request goes through startService with the service's own stop action; the
            // item counts as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a remote current item; with no current service track it falls
                // back to the playlist's current item, and then to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save list index and player state now since we will be
                // updating the list
                savePlaybackState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows the no_current_track toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Any item not handled here returns whatever the superclass decides, so unknown ids still
        // reach the base activity.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The control views are looked up lazily through findViewById; trackTitleView and seekBar are
     * nulled in onStop, so the next lookup runs after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility the blinker applies on its next tick; it flips each time the blink runnable runs.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI thread
     * even when the posting code runs elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved in
     * state and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * -1 until onCreate stores AppInfo.getAppNameResId in it; later passed to AppInfo.getAppName
     * for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * showRefreshProgress set, and onCreateOptionsMenu calls this again once the item has been
     * found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            // We will start the progress control when we get an icon
            showRefreshProgress = true;
        }
    }

    /**
     * Clears the deferred flag as well as collapsing the view, so a later menu rebuild does not
     * restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Final step of every info fetch: the task and pending item are cleared at once, and the UI
     * work is posted to the handler because the callers include task callbacks. The posted code
     * closes progress dialog 3, fills the trackInfo fields and shows dialog 2; artist, album and
     * year are emptied, so those sections stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem item,
                                     final StreamInfo info) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // For a non-empty result the song title goes under the item title after two
                    // line separators, and the status, listener, peak, maximum and bitrate lines
                    // form the shoutcast section; null info or the empty marker gives the item
                    // title alone.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() :
                                item.title;
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned the empty marker is remembered, so
                    // onPrepareDialog(3) skips the fetch for that URI next time.
                    if (info == StreamInfo.empty() && item.type.isLiveStream()) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Looks the time view up once and afterwards reuses it; when the layout has no such view the
     * call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is stored before the view check, so the text survives in saved state even when no
     * title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The same listener receives both buttons and tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One toast is reused, so quick mode changes replace its text instead of queueing a new toast
     * each time.
     */
    private Toast toast = null;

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

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service's
     * playlist is this one. When the service is playing another activity's playlist, play is shown
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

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

    private int controlColor = 0xdfffffff;
    private int controlTintedColor = 0xdfffffff;

    /**
     * A colour of -1 means take the text colour of the toolbar theme, keeping the previous colour
     * when no theme is set. The chosen colour tints the play, pause and stop images with SRC_IN
     * and colours the title and time text.
     */
    private void applyControlColor(int c) {
        if (c == -1) {
            int theme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                controlColor = c;
            }
        } else {
            controlColor = c;
        }
        controlTintedColor = controlColor;
        int playerTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (playerTheme != 0) {
            controlTintedColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, playerTheme), controlColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Assigned in onCreate; the playback code and the receivers assume it is set.
     */
    protected RecyclerView recyclerView;

    /**
     * The display rotation captured at creation time.
     */
    private int initialRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Attaches the playlist to the list: the adapter is created on the first call and given the
     * new playlist afterwards, and the list is scrolled to the saved listIndex. An explicit
     * AutoPlayTrack index then beats autoPlayPending, and playback only starts when the service is
     * stopped, or paused on another playlist; both flags are cleared after the one attempt.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio235752));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The same autoplay check runs in playbackConnection, because the playlist and the service
        // can arrive in either order and only the later arrival can act.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playerIsUsingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsUsingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playerIsUsingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsUsingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row to play on launch, from the AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect the cache service is taken from the binder's serviceRef, switched to
     * audio_cache.dat and then merged with this screen's own cache file, in that order. On
     * disconnect the bound flag and the cache listener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio235752_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The UI is refreshed at once and the time starts blinking when the service is already
            // paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing
            // a track.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Take over the service's copy of the playlist if it is the same one,
                // otherwise hand our playlist to the service.
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty playlist in the service that is the same list is adopted, so the
                // service and this activity share one object and its index and state; an empty or
                // missing one is replaced by ours; a different non-empty one is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean playerIsUsingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay may start only when the service is stopped, or paused on some other
                // playlist, so a paused track of this list is never restarted. The index wins over
                // the pending flag, and both are cleared even when nothing plays.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsUsingPlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Only acts while the service is on this playlist. With a current track it sets the title when
     * the title view has not been looked up yet, shows the position ("0:00" when the service
     * reports -1) and, while playing, schedules progressUpdater one second later; without a track
     * it shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int writePos = audioService.getPosition();
                if (writePos != -1) {
                    setCurrentTime(TimeFormatter.format(writePos));
                } else {
                    setCurrentTime("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Forcing the time view visible keeps it from being left hidden mid-blink; nothing happens
     * before the time view has been looked up.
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

    /**
     * Looks up the seek bar lazily and resets it together with the time text; this is the only
     * place the seekBar field is assigned.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Needs the bound cache service and a non-empty name; the file is then checked on disk at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Carries the service's playback position and state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Callers have already stored the loaded playlist in the playlist field. When the
        // service's list does not match it but is the same list, the position comes from the
        // service's own index when that item is still its current item, otherwise from the loaded
        // list by item and then by URI. For example, the service is on index 3 but now plays the
        // item found at 5 in the loaded list, so 5 is used; a position of -1 leaves the index
        // unchanged.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A different playlist in the service returns here, before the loaded
                        // playlist is handed over, so the service keeps playing its own list.
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loadedPlaylist.indexOf(item);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied and the loaded list handed over whenever
                // the service has a playlist of the same list, and also when it has none.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu and the group id picks
        // the action; known groups return true, unknown groups and an id of -1 go to super.
        int setIndex = item.getItemId();
        if (setIndex != -1) {
            int id = item.getGroupId();
            Intent playIntent = null;
            boolean notifyAdapter = false;
            switch (id) {
                // Group 12 downloads without playing, through the bound cache service or else a
                // DOWNLOAD intent with AUTOPLAY false; items that are not downloadable or are live
                // streams are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(setIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithDefaults(selectedItem.uri);
                                } else {
                                    playIntent =
                                            new Intent(
                                                    "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                                            selectedItem.uri);
                                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 11 downloads and then plays: a PLAY intent for AudioService with the row,
                // player type 3, playlist id, manager action prefix and title is wrapped in an
                // immutable PendingIntent, and the cache service fires it once the download ends.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(setIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // A fresh request code per call keeps the system from returning an
                                // earlier PendingIntent for an equal intent, so each download
                                // carries its own play request.
                                int requestCode = IdGenerator.next();

                                String contentId = selectedItem.title;

                                playIntent = new Intent(
                                        "com.mivorio.dev665280.app722722.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.TRACK_INDEX", setIndex);
                                playIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio235752_PlaylistManager.getActionPrefix());
                                if (contentId != null && !contentId.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", contentId);
                                }

                                // A second PendingIntent wraps the manager's load intent for the
                                // json file, so the service can load this playlist by itself.
                                Intent loadIntent = Radio235752_PlaylistManager.createLoadIntent(this,
                                        "Radio235752_playlist.json");
                                playIntent.putExtra(
                                        "com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this,
                                                requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        playIntent =
                                                new Intent(
                                                        "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                                                selectedItem.uri);
                                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(playIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(setIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(setIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, like stop and reset below, only acts when the service is on this playlist
                // and the chosen row is its current track.
                case 16: // Pause
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(setIndex);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                case 17: // Stop
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(setIndex);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                // For the current track the service's position is reset and the cached progress
                // zeroed; for any other row only the cached progress is zeroed, and only when the
                // cache service is bound. The rows are then redrawn to show the new progress.
                case 18: // Reset position
                {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(setIndex);

                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            notifyAdapter = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(setIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(setIndex), 0);
                                notifyAdapter = true;
                            }
                        }
                        if (notifyAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, through the bound service or else a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(setIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                playIntent =
                                        new Intent(
                                                "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    // The capability flag is checked again here, so a menu entry is refused when
                    // its flag is false even if the menu somehow offered it.
                    if (((id == 1 && canSetRingtone) ||
                            (id == 2 && canSetNotificationSound) ||
                            (id == 3 && canSetAlarmSound) ||
                            (id == 4 && canShare))) {
                        if (id == 4) {
                            if (playlist != null) {
                                AudioItem selectedItem =
                                        playlist.getItem(setIndex);
                                if (selectedItem != null) {
                                    // Share text comes from buildNowPlayingText, falling back to
                                    // the app name as in the options-menu share.
                                    String nowPlaying = buildNowPlayingText(selectedItem);

                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeColor));
                                    }
                                    playIntent = new Intent(Intent.ACTION_SEND);
                                    playIntent.setType("text/plain");
                                    playIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (playIntent != null) {
                                startActivity(playIntent);
                                return true;
                            }
                        } else {
                            // Setting a sound needs write-settings access first and storage
                            // permission second; when the first is missing, onActivityResult(50)
                            // continues into setAudioWithPermission with the stored type and row.
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(id, setIndex);
                                return true;
                            } else {
                                setAudioWithPermission(id, setIndex);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog(3)
                // starts the fetch that later opens dialog 2.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(setIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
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

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and plays its current index (0 without a
        // playlist), while pause and stop just send the service's actions. Previous and next go to
        // the service when it is on this playlist and otherwise only move the local index and
        // redraw the rows.
        if (view != null) {
            int viewId = view.getId();
            Intent intent = null;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the
                // current mode through getPlaylistMode so it still works before a playlist loads.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * Writes the mode to this playlist, to the service's playlist when one exists, and to
     * PLAYLIST_MODE in the player preferences; the toast only appears for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes through the service's setter rather than its playlist field, and is also written
     * to this playlist and to REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reconciles the cache service's per-item flags with the files on disk and with the current
     * playback state, running in the background and reading every input through the activity
     * field, which has to be set before execute. It returns whether any item changed;
     * onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio235752 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // saveToDisk decides whether downloaded items may stay saved.
                // syncQueueWithPlaylist decides whether queued items are requested again.
                boolean saveToDisk = CacheSettings.isCacheEnabled();
                boolean syncQueueWithPlaylist = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is playing another list, AudioItem.empty() stands in for
                    // its item; the status block below also tests isPlayingPlaylist, so no row of
                    // this list is treated as current.
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation is checked for each item, so cancel in onStop ends the loop
                        // at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isItemDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // Two cases are fixed: a downloaded flag whose file is gone, or
                                // whose saving is disabled, is cleared; a DOWNLOADED state without
                                // the flag gains the flag when the file exists, and otherwise
                                // drops back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(saveToDisk && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveToDisk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items are requested again when
                                // downloadable and not live; otherwise rows left as PLAYING or
                                // STREAMING that are not the current track are set to STOPPED.
                                if (syncQueueWithPlaylist &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row always gets a fresh state from the service,
                            // STREAMING or PLAYING while playing and PAUSED while paused, and
                            // counts as a change.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag repair runs; continue skips rows
                    // that are already consistent, so only repaired rows set changed.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (saveToDisk && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveToDisk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when something changed and the task was not cancelled, since a
            // cancelled task may outlive its list.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: the controls are inflated into the stub and the buttons wired, the list is
        // created, saved state and intent extras are read, then the playlist source is chosen. The
        // volume keys, the ad, the rotation and the control colour follow.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235752_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout root with its own id.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState; a saved pending item means an info fetch was
            // under way, so showingInfo is set.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean cameFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is only armed on a fresh start that did not come from a notification; a
        // recreated activity or a notification tap leaves the player alone.
        autoPlayPending = savedInstanceState == null && !cameFromNotification;
        // When the manager is not busy, an expandable playlist is loaded from its saved json.
        // A static playlist is built from resources synchronously.
        if (!Radio235752_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio235752_track_types,
                            R.array.Radio235752_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 is 24 × 60 × 60 × 1000 milliseconds; while a track-info dialog is
                // showing or being fetched, 0 is passed instead.
                long maxAgeMS = 0;

                if (!showingTrackInfo && !showingInfo) {
                    maxAgeMS = 86400000; // Millisecs in 24 hours
                }

                loadPlaylist(maxAgeMS);
            } else {
                // A static playlist is built straight from the four resource arrays and attached
                // at once, without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio235752/radio_playlist_722722_665280_235752";
                Playlist.PlaylistExpander loadedExpander = expander
                        .fromResources(this,
                                R.array.Radio235752_track_files,
                                R.array.Radio235752_track_titles,
                                R.array.Radio235752_track_descriptions,
                                R.array.Radio235752_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();

                playlist = loadedExpander.build();

                updatePlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed, since saved state cannot
                // supply it; on recreation the restored value is kept.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array
                                .Radio235752_track_types, R
                                .array.Radio235752_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio235752_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyControlColor to take its colour from the toolbar theme until the swatch
        // provides a real one.
        applyControlColor(-1);
    }

    /**
     * Sends LOAD with the json filename and the maximum age; the manager answers PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes the receiver call refreshPlaylist to expand instead.
     */
    private void loadPlaylist(long maxAgeMS) {
        // Load rather than expand.
        Intent loadIntent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.action.LOAD", null,
                this, Radio235752_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio235752_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);

        startService(loadIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * permissionRequestCode holds the sound type (1 to 3) and pendingRingtoneType the row position
     * between a permission request and its result; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change hands over a retained instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the ad again into the same container once the base class reports the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the references dropped before super.onDestroy, so a late
        // task result has nothing to show.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no background colour, so the bar keeps its own; the text colour
        // is always passed on, and -1 there again selects the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setAudioWithPermission, and
        // pendingRingtoneType supplies the row; a denial does nothing. The pending pair is cleared
        // after every result, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the new
     * playlist, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
     * refresh progress. PlaylistStatus.valueOf throws for a status name it does not know.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it asks whether the service had no
                // playlist or held the previous one; only then is the new playlist pushed to the
                // service.
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement as well, so the previous playlist's shuffle mode
                // carries over while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio235752_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    // A loaded playlist is saved back right away, which also stores the shuffle
                    // and repeat modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded, or was too old, is expanded again from
                // resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio235752_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // No save follows an expansion, because refreshPlaylist asked the manager to
                    // save after expanding; the progress is stopped even when no playlist came
                    // back.
                    updatePlaylistAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistState = intent.getStringExtra(
                        "com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (playlistState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistState);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick shows or hides the time text and then flips blinkVisible, which makes the paused
     * time blink; ticks do nothing before the time view is found.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Reschedules itself one second later while the service is playing, driving the seek bar when
     * one has been found and otherwise only the time text; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every service broadcast is ignored unless the service is on this playlist, so another
     * screen's playback never changes this one's controls. A state change updates buttons,
     * blinking and time, then redraws all rows so their icons follow; position, now-playing text
     * and error broadcasts only touch the title and time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws on a null or unknown state extra.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it is already the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty text turns into the no_track placeholder; while the service is stopped and
                // the title is not that placeholder, the new text is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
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
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Binds the playback service with the START action and player type 3 unless a bind is already
     * in place or pending, binds the cache service, and registers the four receivers; every step
     * is guarded, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so onStop only unbinds a connection the
            // system accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev665280.app722722.Radio235752.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Broadcasts were not received while the activity was stopped, so the controls are
        // refreshed here from the service directly.
        updatePlaybackUi();
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
     * the json with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235752_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMS = 86400000; // 24 hours
                loadPlaylist(maxAgeMS);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it.
     * Unbinding clears both bind flags so that the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, because those paths
        // write the file themselves.
        if (playlistExpandable) {
            boolean busy = Radio235752_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the view references makes the next lookup and updatePlaybackUi fetch them again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        // stopBlinking still has the time view here, so the time text is left visible.
        stopBlinking();

        stopRefreshProgress();
    }

    /**
     * Stores the state onCreate reads back; the keys must match there. The description's scroll
     * position is read live from the dialog's scroll view when the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. With access granted and a
        // pending pair, the flow moves on to the storage-permission step; without it the pair is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setAudioWithPermission(permissionRequestCode,
                            pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory = null;
        switch (id) {
            case 2: {
                factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener closeListener =
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                Dialog.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface i) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface i) {
                                        // Cancelling the progress stops the fetch and removes the
                                        // dialog, so the next showDialog(3) creates it again and
                                        // onPrepareDialog restarts a fetch.
                                        if (infoTask != null) {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingTrackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                dialog = progressDialog;
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View divider = null;
                TextView textValue = null;
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text instead.
                if (textView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST

                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textValue = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoArtist);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                // ALBUM

                headingView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textValue = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoAlbum);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                // YEAR

                headingView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textValue = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoYear);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                // SHOUTCAST

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textValue = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoShoutcast);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                // DESCRIPTION

                headingView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textValue = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoDescription);
                        textValue.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // description text; the description is the last section, so returning here
                        // skips nothing.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { @Override public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The pending item is copied into a final local for use in the callbacks, since
            // showTrackInfoDialog clears the field.
            final AudioItem pendingTrackInfoItem2 = pendingTrackInfoItem;
            if (pendingTrackInfoItem2 != null) {
                if (pendingTrackInfoItem2.type.isLiveStream()) {
                    // A live stream is fetched with StreamInfoTask2 unless its URI is the one that
                    // last failed, in which case the dialog opens at once with the empty marker.
                    if (isNewFailedUrl(pendingTrackInfoItem2.uri)) {
                        pendingTrackInfoItem = pendingTrackInfoItem2;
                        StreamInfoTask2.ResolveListener streamInfoListener =
                                new StreamInfoTask2.ResolveListener() {
                                    @Override
                                    public void onResolved(StreamInfo info) {
                                        showTrackInfoDialog(pendingTrackInfoItem2, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // The failure reaches onResolved as StreamInfo.empty().
                                    }
                                };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingTrackInfoItem2.uri});
                        return;
                    }
                    showTrackInfoDialog(pendingTrackInfoItem2, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = pendingTrackInfoItem2;
                InfoCallback streamInfoListener =
                        new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfoDialog(pendingTrackInfoItem2, info);
                            }
                        };
                // Asset items are read from the app's assets, prefixed with the playlist folder
                // when there is one, e.g. folder "f" and URI "a" open "f/a". If the file cannot be
                // opened the dialog still opens, with null info, so only the title shows.
                if (pendingTrackInfoItem2.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String streamPath = pendingTrackInfoItem2.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + streamPath : streamPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(pendingTrackInfoItem2, null);
                                        }
                                    });
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URI with StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                infoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{pendingTrackInfoItem2.uri});
                return;
            }
            // With no pending item (for example after a cancel), the progress dialog is removed in
            // a posted runnable so the removal runs after the current showDialog call has
            // finished.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    @Override
    protected void onPause() {
        // Playback state is saved on every pause, so the list position survives whatever follows.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
     * false. The refresh item is kept only when needRefreshAction is set, and a progress that was
     * requested before the menu existed is started now.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A null URL also gives false, so onPrepareDialog shows the dialog with the empty marker
     * without starting a fetch.
     */
    private boolean isNewFailedUrl(String htmlPage) {
        // True when the URL differs from the last one that failed.
        boolean isNew = htmlPage != null && !htmlPage.equals(lastFailedUrl);
        return isNew;
    }

}
