/*
 * Runs a radio playlist screen: it builds or loads a list of audio items, shows it in a
 * RecyclerView, and drives a bound AudioService through play, pause, stop, previous and next. In
 * onStart it binds the audio and cache services and registers local broadcast receivers, and in
 * onStop it undoes each of these. The playlist comes either straight from resource arrays or from
 * Radio202482_PlaylistManager: a LOAD of the saved JSON, and an EXPAND when that reports
 * PLAYLIST_NOT_LOADED. The list is handed over through the manager's static
 * setCurrentPlaylist/getCurrentPlaylist pair. Long-press menu actions share a track, set it as a
 * sound through a two-step permission flow kept in pendingRequestCode/pendingPlayerType, work on
 * the audio cache, or open track info, where managed dialog 3 starts the fetch and dialog 2 shows
 * the result. Service broadcasts update the title, time, seek bar and buttons only while the
 * service holds this activity's playlist.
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
 * The activity is also the click listener for its own transport buttons and mode indicators, and
 * it receives row taps and long-press menu creation from PlaylistAdapter.
 */
public class Radio202482 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this class, and isParentReachable queries it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a real colour, and used there as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set: onCreate replaces it with AppInfo.getAppNameResId, and the share paths
     * hand it back to AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Holds the context menu group of a pending set-as-sound request (1 ringtone, 2 notification,
     * 3 alarm), which doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist track index of the pending set-as-sound request;
     * it is set and cleared together with pendingRequestCode.
     */
    private int pendingPlayerType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Scroll offset of the track info dialog; saved only while that dialog is showing, reset to 0
     * for each new item, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2: showTrackInfo and the other fetch
     * callbacks fill them, onPrepareDialog reads them, and they go through the instance state so a
     * rotation shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel; onPrepareDialog
     * fills views only when it is set, and onCreate loads the playlist with a zero age limit while
     * it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info fetch is in flight; it is saved under "GettingTrackInfo" so a recreated
     * activity re-runs the fetch when the managed progress dialog is shown again.
     */
    AudioItem pendingTrackItem;
    /**
     * Written by TrackInfoResolveListener.onError and read by isNewBadHtml; volatile so a value
     * written by the task's callback is visible to the thread that checks it.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState,
     * since the managed dialog keeps the same view until it is removed.
     */
    private View trackInfoView;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * null means no fetch is in flight.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Colour for the play, pause and stop icons and for the title and time text; this starting
     * value stays until applyToolbarColor runs at the end of onCreate.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarThemedColor = 0xdfffffff;

    /**
     * Resolves the icon colour and tints the control views with it. -1 asks for the text colour of
     * the toolbar theme; if that theme attribute does not resolve (resId 0), the previous icon
     * colour is kept. Any other value is used as given. Views that are not in the layout are
     * skipped, so this can run before or after the controls stub is inflated.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }
        // The themed tint starts as a copy of the icon colour and is replaced only when the
        // toolbar theme resolves.
        toolbarThemedColor = toolbarIconColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarThemedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId),
                    toolbarIconColor);
        }

        // SRC_IN keeps each icon's shape and alpha and replaces its colour, so the three buttons
        // follow the toolbar without separate drawables.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text as title (artist, album, year), listing only the parts that are
     * present, then the URI when it can be shared. For example, "Song", "Band", "" and "1999" give
     * "Song (Band, 1999)". An empty title falls back to the URI alone. A null item or an empty URI
     * gives "".
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Only the present parts go inside the parentheses; for example a title "Song"
                // with only the year "1999" becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                // Only remote items get their URI appended, so a local file's name is not put into
                // the shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                String songName = item.uri;
                if (songName != null && songName.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // An empty result stays "" instead of being wrapped, so callers can detect it and fall
        // back to the app name.
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    /**
     * Maps a RingtoneManager type to the label used in the failure toasts of setAsSound. Any other
     * value throws, so callers must pass the RingtoneManager constants, not the context menu group
     * ids; TYPE_ALARM's value is not the alarm group id 3.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * A null or empty message shows nothing; the options-menu paths of setPlaylistMode and
     * setRepeatMode rely on this by passing null.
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

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event": the type name lower-cased with an event suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * yields an item, that the item is not a live stream, and that a ringtone is not being set on
     * a device without telephony. Only when all pass does it start SetRingtoneService with the
     * item, the playlist folder and the type; the service answers with RINGTONE_SET or ERROR
     * broadcasts. ringtoneType must be a RingtoneManager constant, because the failure messages
     * pass it to getSoundTypeName.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the "could not get selected
                // item" toast instead of an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a ringtone,
                    // notification or alarm sound; the toast names the kind of sound that was
                    // refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Radio202482.this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType is the context menu group (1, 2 or 3), not a RingtoneManager type, and is also
     * the permission request code so onRequestPermissionsResult can tell which sound was wanted.
     * Both values are stored first, so the rationale dialog, the permission result and
     * onActivityResult can resume or clear the request. With storage permission granted it runs
     * setAsSound at once; otherwise it shows a rationale dialog or asks directly.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingPlayerType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Write access to external storage is needed before SetRingtoneService can be started for
        // the track.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't yet have permission to write to external storage

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON_NEGATIVE falls through into default, so cancel and any other
                        // button both clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter, since the click
                                // arrives later; both hold the same group unless another request
                                // has replaced it in between.
                                ActivityCompat.requestPermissions(Radio202482.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // canceled
                            default:
                                pendingRequestCode = -1;
                                pendingPlayerType = -1;
                                break;
                        }
                    }
                };
                // Back or an outside touch dismisses the dialog without a button, so the pending
                // request is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPlayerType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            }
        } else {
            // Converts the group id to the RingtoneManager type that setAsSound and
            // getSoundTypeName expect; for example group 3 becomes TYPE_ALARM, and any other group
            // does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Everything ran synchronously on this path, so nothing remains pending.
            pendingRequestCode = -1;
            pendingPlayerType = -1;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. The expander result is stored with
     * setCurrentPlaylist before the EXPAND service starts. The manager saves the expanded list to
     * Radio202482_playlist.json and replies with PLAYLIST_EXPANDED or ERROR. The refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio202482_PlaylistManager.class);
        // Unlike onCreate's direct build, this expander is not filled from the resource arrays;
        // the arrays go to the manager by resource id in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio202482/radio_playlist_722722_665280_202482";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from the current list or the service, so a refresh keeps the
        // user's choice; repeat is reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same value the direct build in onCreate uses, so both
        // build paths tag the list alike.
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio202482_PlaylistManager.setCurrentPlaylist(newPlaylist);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio202482_track_files);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio202482_track_titles);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio202482_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio202482_track_types);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio202482_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    // Context menu group ids
    private static final int AUDIO_RINGTONE = 1;
    private static final int AUDIO_NOTIFICATION = 2;
    private static final int AUDIO_ALARM = 3;
    private static final int SHARE_MENU = 4;
    private static final int AUDIO_TRACK_INFO = 6;
    private static final int CACHE_AND_PLAY = 11;
    private static final int DOWNLOAD_FILE = 12;
    private static final int REMOVE_FROM_QUEUE = 13;
    private static final int AUDIO_PLAY = 14;
    private static final int AUDIO_CACHE_PLAY = 15;
    private static final int AUDIO_CACHE_PAUSE = 16;
    private static final int AUDIO_CACHE_STOP = 17;
    private static final int AUDIO_CACHE_RESET = 18;
    private static final int DELETE_CACHED_FILE = 19;

    /**
     * Null until the cache service connects; menu actions that find it null fall back to sending
     * intents to the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again on connect, and cleared on
     * disconnect and in onStop, so onStop unbinds only after a successful bind.
     */
    private boolean cacheServiceBound;
    /**
     * On connect the cache service is switched to its working file before the master cache for
     * this screen is merged into it; the merge relies on the switch having happened first.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, read with get() and cast to
            // the concrete service.
            Object serviceObj = ((ServiceBinder) service).serviceRef.get();
            audioCacheService = (AudioCacheService) serviceObj;
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");

            String masterCacheFilepath = "Radio202482_cache.dat";
            audioCacheService.loadAndMerge(masterCacheFilepath);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A queued cache request is dropped on disconnect, since there is no service left to
            // run it.
            pendingTask = null;
        }
    };
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * null means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheRequest pendingTask;

    /**
     * TrackInfoResolveListener calls this with the live stream's info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the loader before posting, so a cancel of the progress dialog in the meantime
        // finds nothing left to cancel.
        stopTrackInfoProgress();
        if (mainHandler != null) {
            // All dialog and field work is posted to the main handler, so the fetch task may
            // report on any thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only hidden, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // No stream data (null, or the empty marker compared by reference) shows the
                    // station title alone with no status block.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // A station titled "Jazz FM" playing "Blue" gives "Jazz FM", two line
                            // breaks, then "Blue".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline from a nonzero
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        shoutcastText =
                                (info.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + nl
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + nl
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + nl
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + nl
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // A stream has no artist, album or year, so values left by an earlier file
                    // track are cleared rather than shown again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    refreshInfoViews();
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Both fields are cleared straight away, before showTrackInfo's post. From then on the
     * progress dialog's cancel handler finds no loader to cancel, and onSaveInstanceState no
     * longer records this request as in flight.
     */
    void stopTrackInfoProgress() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * The track info dialog restarts at the top for every new item.
     */
    void refreshInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks the manager to load Radio202482_playlist.json, passing maxAgeMillis for the manager to
     * judge the saved file by. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.action.LOAD",
                null, this, Radio202482_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio202482_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks for
     * the file at the path the cache service gives for that name. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cacheFileExists(String cacheFile) {
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getCachedPath(cacheFile)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it. Callers
     * have already stored the new list in the playlist field, so matches compares the service's
     * list with the new one. A service playing a different playlist is left alone. If the service
     * has no list, the new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // Runs the static Playlist.prepare before the comparisons below.
                Playlist.prepare();
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        // The service is playing another playlist, so its list is not replaced.
                        return;
                    }
                    // The service's own index is kept only when it is valid and still points at
                    // the item the service is playing; otherwise the item is looked up in the new
                    // list.
                    int currentListIndex = currentList.getCurrentIndex();
                    if (currentListIndex == -1
                            || !AudioItem.areSame(currentList.getItem(currentListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if expansion moved the playing item from index 2 to 5,
                            // indexOf finds 5 and the new list resumes there.
                            currentListIndex = newPlaylist.indexOf(currentItem);
                            if (currentListIndex == -1) {
                                // When the item objects differ, a match on the URI is the
                                // fallback.
                                currentListIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentListIndex = -1;
                        }
                    }
                    // -1 or an index beyond the new list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentListIndex)) {
                        newPlaylist.setCurrentIndex(currentListIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // 3 is the player type this activity gives the service with every list it hands over
            // and in every PLAYER_TYPE extra.
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies: LOADED and EXPANDED install the list held by the manager,
     * NOT_LOADED starts an expansion, and ERROR clears the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the new list is pushed to the
                // service again when the service has no list or is holding this activity's
                // previous one.
                boolean autoplay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoplay = true;
                }
                // getPlaylistMode runs before the field is replaced, so the old list's shuffle
                // mode carries over to the new one; repeat goes back to OFF on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio202482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again at once; the resulting PLAYLIST_SAVED reply is
                    // handled as a no-op below.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this list makes the time start blinking as soon as the
                    // list appears.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list, or one the manager did not accept, so the list is rebuilt from
                // the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED but without a save here, since expandPlaylist
                // asked the manager to save after expanding; the spinner is hidden even when no
                // list came back.
                boolean autoplay = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoplay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio202482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws on a name PlaylistStatus does
                // not declare.
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion had the refresh spinner running, so only
                            // that case hides it.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, off the main thread, and refreshes the list on the main thread if any record
     * changed. The radio field must be set before execute, since doInBackground reads it without a
     * check. Cancelling stops the loop between items and suppresses the refresh.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio202482 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            Playlist list = radio.playlist;
            if (list != null && radio.audioCacheService != null) {
                // The cache settings are read once per run, so a change during the loop applies
                // from the next run.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoqueue = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When the service holds another playlist, the empty marker stands in for the
                    // current item, so no row counts as current.
                    boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentServiceItem =
                            isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int items = radio.playlist.size();
                    // The loop checks isCancelled before each item so onStop's cancel ends it
                    // early.
                    for (int track = 0; track < items && !isCancelled(); ++track) {
                        AudioItem item = radio.playlist.getItem(track);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentServiceItem);
                            // Only URIs for which isItemDownloaded is true get their flag and
                            // state checked against the disk.
                            if (radio.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fromUri);
                                // A record flagged as downloaded whose file is gone, or with
                                // caching turned off, loses the flag.
                                if (ci.downloaded) {
                                    if (!(isCacheEnabled && radio.cacheFileExists(ci.fileName))) {
                                        radio.audioCacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && radio.cacheFileExists(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, a queued item starts downloading, unless
                                // it is a live stream or not downloadable.
                                if (autoqueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while paused; a stopped service leaves the state
                            // unchanged.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are not touched.
                    int items = radio.playlist.size();
                    for (int track = 0; track < items && !isCancelled(); ++track) {
                        AudioItem item = radio.playlist.getItem(track);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fromUri);
                                if (ci.downloaded) {
                                    if (!(isCacheEnabled && radio.cacheFileExists(ci.fileName))) {
                                        radio.audioCacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && radio.cacheFileExists(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask works on Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so the adapter may be notified here; a
            // cancelled or unchanged run leaves the list as it is.
            boolean updated = ((Boolean) o).booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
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
     * A private preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, then persists it.
     * Both lists are updated because they can be separate objects; a null or empty message shows
     * no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                prefsEditor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Takes the first available source: the activity's list, then the service, then SEQUENTIAL.
     * For example, with no list yet but a bound service, the service's mode is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * The service gets the mode through its setter and the activity's list through its field; the
     * mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Before API 23 modifying system settings needs no runtime grant, so this is true; from API 23
     * the user must allow it for the app.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when no TelephonyManager is available, otherwise true only when the device reports a
     * phone type other than NONE.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Stores the request, then asks the user to allow modifying system settings. OK opens the
     * system screen for this package with request code WRITE_SETTINGS, and onActivityResult
     * resumes with requestRingtonePermission when the grant was given. Cancel, back or any other
     * button clears the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingPlayerType = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // canceled
                    default:
                        pendingRequestCode = -1;
                        pendingPlayerType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPlayerType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    protected static final int WRITE_SETTINGS = 50;

    /**
     * Despite its name it does not look at playback state: true when the service holds the same
     * playlist as this activity, playing or not.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The list shown by the adapter; replaced by manager broadcasts and replaced by the service's
     * instance when both hold the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is set when a bind is issued and serviceBound when it connects; onStop
     * unbinds if either is set and then clears both, so a bind that never connected is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags decides both whether its context menu item is added and whether
     * selecting it does anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action pinned in the toolbar; false removes it from the menu.
     */
    private boolean shareMenuShown = true;
    private AudioService audioService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blink tick; starting false makes the first tick hide the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Makes the current time blink while playback is paused; each tick applies the visibility from
     * blinkVisible and then flips the flag.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Started when a Paused state is seen for this activity's list.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping, the time is made visible, so it is not left hidden by a stop between ticks.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if onStop dropped the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is recorded even when the view is missing; it is saved with the instance state
     * and compared with the "no track" text when playback stops.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Drops every broadcast while the service holds another playlist, so this screen reflects only
     * its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws on null or on a name
                // PlaybackState does not declare.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets time and seek
                    // bar before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, unless it already shows the "no
                        // track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also starts the once-a-second position updates.
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to the seek bar as progress and to the time label as
                    // formatted text; without a seek bar only the label updates.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; a new text while the service is stopped blanks
                // the title, unless it shows "no track". For example, a stopped service sending
                // "Song" while the title reads "Song" leaves it empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private int displayRotation = -1;

    /**
     * On connect it stores the service, brings the controls up to date, then reconciles the two
     * playlists and runs any pending autoplay; onServiceDisconnected only clears serviceBound.
     */
    private ServiceConnection playerServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service)
                            .serviceRef.get();
                    serviceBound = true;
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null) {
                        Playlist currentServicePlaylist = audioService.getPlaylist();
                        // A service with no list, or an empty one, is given this activity's list
                        // without starting playback.
                        if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {
                            // For the same playlist the activity adopts the service's instance, so
                            // both share one object with one current index and state, and the
                            // adapter is pointed at it.
                            if (playlist.isSamePlaylist(currentServicePlaylist)) {
                                playlist = currentServicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(currentServicePlaylist);
                                }
                            }
                        }
                        // Computed after the possible adoption above, so it reflects the lists as
                        // they now stand.
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (autoPlayTrackIndex >= 0) {
                            // && binds tighter than ||: a stopped service always plays, a paused
                            // one only when it was paused on a different playlist. A track paused
                            // on this list is left paused.
                            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                                playTrack(autoPlayTrackIndex);
                            }
                            // Autoplay is one-shot; the index and the flag are both consumed here
                            // or in refreshPlaylistView, whichever runs first with a list and a
                            // service.
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                        } else {
                            // A fresh launch with no AutoPlayTrack extra starts the first track.
                            if (autoPlayPending) {
                                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                                    playTrack(0);
                                }
                                autoPlayPending = false;
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Index from the launch intent's AutoPlayTrack extra; -1 means no specific track was
     * requested.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * While the service plays, it copies the position to the seek bar and time label once a second
     * by reposting itself. It stops reposting once the service is not playing, and
     * updatePlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String timeText = TimeFormatter.format(position);
                            setCurrentTimeText(timeText);
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // The repost is what keeps the loop going; when playback stops the loop
                        // ends on its own.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            String timeText = TimeFormatter.format(position);
                            setCurrentTimeText(timeText);
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Without a seek bar the time label carries the repost.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
        }
    };

    /**
     * These references are looked up lazily; onStop drops the title and seek bar, and playTrack
     * drops the title so updatePlaybackUi sets the new track's text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a list that must be expanded; it enables the refresh
     * action, the save in onStop and the reload in onRestart, and is kept through the instance
     * state.
     */
    private boolean playlistExpandable;
    private String statusText;

    /**
     * The refresh item shows the spinner as its expanded action view; progressRunning remembers a
     * spinner requested before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * Keeps the refresh action in the menu; set when the playlist is expandable and saved with the
     * instance state.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;

    /**
     * The list goes into the manager's static holder before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.action.SAVE",
                null, this, Radio202482_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                "Radio202482_playlist.json");
        Radio202482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showRefreshProgress() {
        // With no menu item yet the request is only remembered, and onCreateOptionsMenu shows the
        // spinner once the item exists.
        progressRunning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Does nothing unless the service holds this activity's list. It sets the title only when the
     * title reference was dropped (after onStop or playTrack), shows the current position, starts
     * the position updates while playing and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 means the service has no position, which shows as "0:00".
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlaybackButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause and hides play only while playing this activity's list; for example, a service
     * playing another playlist still leaves play visible here.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean isServiceRunningThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServiceRunningThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServiceRunningThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps its list, then scrolls to the row
     * saved as "listIndex" by savePlaybackState. If both a list and a service exist it runs
     * pending autoplay, with the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202482));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With nothing requested the method stops here, and autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the track as current, pushes the list to the service and starts the service's play
     * action with TRACK_INDEX; the item comes from the adapter, which must hold this same list.
     * Without a service nothing happens.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        // recyclerView is set in onCreate; the adapter is null until refreshPlaylistView first
        // runs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(selectedIndex)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", selectedIndex);
                startService(intent);
                // Dropping the title reference makes updatePlaybackUi set the new track's text.
                trackTitleView = null;
                // Binding with the same play intent gets a service connection when none exists
                // yet; onServiceConnected then updates the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as a row that is no longer in the adapter, is ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; every item uses the track index as its item id and
     * the action as its group. Nothing is added for an invalid index, and a null item gets the
     * generic title and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(AUDIO_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(AUDIO_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(AUDIO_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_MENU, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to the base class. Each known group is handled
     * here and returns true, and an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int parentMenuId = item.getGroupId();
            switch (parentMenuId) {
                case SHARE_MENU:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The index was checked when the menu was built, and a null item ends
                            // in a toast.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = buildListeningText(audioItem);
                                // An item without a title or URI falls back to "listening to" with
                                // the app name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,
                                                    accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The three sound actions share one order: the write-settings grant (API 23 and
                // up), then storage permission, then setAsSound.
                case AUDIO_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case AUDIO_NOTIFICATION:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case AUDIO_ALARM:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(AUDIO_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_ALARM, trackIndex);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the fetch, which ends in dialog 2.
                case AUDIO_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Unique ID for this operation's pending intent
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                            // The play intent names the track, the player type, the playlist id,
                            // the manager's action prefix and an optional title, along with a
                            // PendingIntent that starts a LOAD of the saved playlist file.
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio202482_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio202482_PlaylistManager.createLoadIntent(this,
                                    "Radio202482_playlist.json");
                            // A second IdGenerator value gives the load PendingIntent a request
                            // code of its own, apart from the play PendingIntent's.
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // PendingIntents with the same request code and an equivalent Intent
                            // (extras are not compared) share one token. Without FLAG_UPDATE_CURRENT the first
                            // one's extras would be kept. The fresh requestCode from IdGenerator
                            // gives each cache-and-play request its own PendingIntent with its own
                            // TRACK_INDEX.
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent ends the action with a toast; true is still
                            // returned because the menu item was handled.
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY and the
                            // same PendingIntent reaches it through startService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound service or a DOWNLOAD intent,
                // under the same downloadable and not-live rules as cache-and-play.
                case DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithDefaults(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; there is no intent fallback for cancelling.
                case REMOVE_FROM_QUEUE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_PLAY:
                case AUDIO_CACHE_PLAY:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the list the
                // service holds.
                case AUDIO_CACHE_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case AUDIO_CACHE_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track of the service's list the service position is reset as
                // well as the cached progress; any other track only has its cached progress set to
                // 0. The rows are redrawn whenever something was reset.
                case AUDIO_CACHE_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or through a DELETE intent when it is not
                // bound.
                case DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item is pinned when shareMenuShown is set and removed otherwise; the refresh item
     * is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
            // Shows the spinner asked for before the menu existed; now that refreshMenuItem is
            // set, showRefreshProgress expands it and clears progressRunning.
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload is defined in MivorioActivity, not in the platform Activity.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text plus a remote URI, then the activity's current
     * item, then "listening to" with the app name. Shuffle and repeat from the menu show no toast,
     * and repeat needs a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not worth sharing, so it leaves the message
                    // empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += serviceItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareMessage = buildListeningText(audioItem);
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(share);
                handled = true;
                break;
            // Shuffle menu items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            // The scroll position and playback state are saved before the list is rebuilt, so
            // refreshPlaylistView can restore the scroll position afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the screen in order: controls stub, button listeners, list, restored state, launch
     * extras, then the choice of playlist source, followed by ads and toolbar colours. The
     * playlist source is a LOAD when the list must be expanded, a direct build otherwise, or
     * nothing when the manager is already busy and its broadcast will arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio202482_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        // Rows do not change the list's size, so RecyclerView can skip relayout of the whole list
        // on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Notes a track-info fetch that was in flight when the activity was destroyed.
        boolean trackInfoFetchPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoFetchPending = true;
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
            // The spinner flag is restored, so onCreateOptionsMenu shows the spinner again after a
            // rotation during an expansion.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean handledNotificationIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch can ask for a specific track with AutoPlayTrack; one from the notification
            // is marked with fromNotification and gets no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            handledNotificationIntent = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Autoplay of the first track happens only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !handledNotificationIntent;
        if (!Radio202482_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio202482_track_types,
                    R.array.Radio202482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved list up to one day old is offered
                // for loading.
                long maxAgeMillis = 86400000; // one day
                if (showingTrackInfo || trackInfoFetchPending) {
                    // When a track-info dialog is being restored, the age limit passed is zero
                    // instead of one day.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio202482/radio_playlist_722722_665280_202482";
                expander = expander.fromResources(this,
                        R.array.Radio202482_track_files,
                        R.array.Radio202482_track_titles,
                        R.array.Radio202482_track_descriptions,
                        R.array.Radio202482_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working and its broadcast will deliver the list; a fresh
            // start still records whether the list is expandable, so the refresh action appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio202482_track_types,
                        R.array.Radio202482_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio202482_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the icon colour from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a fetch.
     * Each is built once and kept until removeDialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view goes into a field because onPrepareDialog and onSaveInstanceState read
                // it after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not show the dialog again.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel acts only while a loader is still stored; it then cancels the
                        // task, clears the pending item and removes the dialog so the next show
                        // builds it anew.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it fills the info dialog from the stored fields; for id 3 it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // With the flag cleared the dialog keeps its earlier content untouched.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "track has no title" text instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown together only when its
                // value is non-empty, and all three are hidden otherwise; a stream's empty artist
                // hides the whole artist section.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                // The album section follows the same rule as the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                // The year section follows the same rule as the artist section.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                // The stream status section is empty for file tracks, so it shows only for live
                // streams with data.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                // The description section follows the same rule; only here is the saved scroll
                // position applied.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling a view that has
                        // not been measured yet would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == 3) {
            // This runs each time dialog 3 is shown, which starts the fetch for pendingTrackItem:
            // TrackInfoResolveListener (live stream) or TrackInfoLoadCallback (file tags) shows it.
            // That field is saved in the instance state and managed dialogs are shown again after
            // recreation, so a rotation restarts the fetch here.
            final AudioItem trackItem = pendingTrackItem;
            // A live stream's URI is fetched only when it differs from lastBadHtml; otherwise the
            // dialog is shown at once without stream data.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        // Reassigned so the field still names the item that StreamInfoTask2 is
                        // working on.
                        pendingTrackItem = trackItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new TrackInfoResolveListener(this, trackItem));
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // The empty marker makes showTrackInfo show the title and description only.
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                // File tracks are read by TrackInfoLoadCallback: assets through an
                // AssetFileDescriptor, anything else by URI with StreamInfoTask.
                pendingTrackItem = trackItem;
                InfoCallback listener = new TrackInfoLoadCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and URI "a.mp3" the path is "music/a.mp3"; a null or
                        // empty folder leaves the URI alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the loader state is cleared and the
                        // dialog is still shown with the item's title and description only.
                        e.printStackTrace();
                        stopTrackInfoProgress();
                        if (mainHandler != null) {
                            mainHandler.post(new EmptyTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Tracks that are not assets are read from their URI.
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                trackInfoLoader = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }
            // There is no pending item, for example after a cancel or a finished fetch restored
            // into a new activity. The progress dialog is then removed on the next loop pass
            // instead of staying up with nothing running, and the user is told there is no info.
            if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activities are listed as class names in a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * to the activity's preferences; refreshPlaylistView reads "listIndex" back. It does nothing
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition() returns NO_POSITION (-1)
        // if no item is fully visible.
        if (firstVisibleItemPosition == -1) {
            firstVisibleItemPosition = 0;
        }
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (playlist != null) {
                    // name() needs a non-null playbackState on the list.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before a following refresh
                // reads them.
                editor.commit();
            }
        }
    }

    /**
     * Each time the screen becomes visible it binds the audio service unless a bind is done or
     * under way, binds the cache service, and registers each receiver that is not registered. It
     * then brings the controls up to date from a service that may already be connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection does not bind
            // twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache sync go to the bound cache service.
        if (!cacheServiceBound) {
            // Keeps bindService's result, so onStop does not unbind a bind that failed.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The player's broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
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
            // All five manager replies, including PLAYLIST_SAVED, reach PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202482.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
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
        // Make sure the player here keeps up-to-date with the audio service
        updatePlaybackUi();
    }

    /**
     * Stores everything onCreate reads back under the same keys. The pending item is written only
     * while a fetch is in flight. The scroll offset is taken from the live view only while the
     * dialog is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the write-settings screen: if the grant is now given and a request is
     * pending, it continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingPlayerType != -1) {
                            requestRingtonePermission(pendingRequestCode, pendingPlayerType);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPlayerType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The request code is the context menu group, mapped here to the RingtoneManager type, and the
     * track index comes from pendingPlayerType. A denial or empty result does nothing. The pending
     * fields are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPlayerType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPlayerType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPlayerType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPlayerType = -1;
    }

    /**
     * Only an expandable list is refreshed on return: EXPANDED expands again, SAVED loads the
     * saved file with a one-day limit (86400000 ms), and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio202482_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // one day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases everything onStart acquired. The list is saved first unless the manager is already
     * saving or expanding. The sync task is cancelled, both services unbound and all four
     * receivers unregistered, then view references are dropped and the spinner collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable) {
            if (!Radio202482_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding counts too, so a bind that never connected is still released.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The views are looked up again on next use, through the lazy lookups in the setters.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The info fetch is cancelled and the pending item dropped before the base class tears down,
     * so a late callback finds no loader or item to report on.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means the swatch has no toolbar colour, so the controls keep their background; the icon
     * colour is applied either way, where -1 again means the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;
            // The cast requires the controls root with this id to be a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A delayed ad load loads into the same container as the one in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play pushes this list
     * to the service and plays its current index, or 0 without a list; pause and stop go straight
     * to the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int playlistTrack = 0;
                    if (playlist != null) {
                        playlistTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlistTrack);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // While the service holds this list, previous and next go to the service;
                // otherwise only the list's current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setPlaylistMode(shuffleMode,
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                getString(R.string.audio_shuffle_is_off)
                                : getString(R.string.audio_shuffle_is_on)));
            } else if (itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * True for a non-null value that differs from lastBadHtml, false for null; for example, with
     * lastBadHtml still null any non-null URI is new.
     */
    private boolean isNewBadHtml(String badxml) {
        boolean result = false;
        if (badxml != null) {
            if (!badxml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Receives StreamInfoTask2's result and passes it to the activity, holding the activity and
     * the item explicitly in its fields.
     */
    static final class TrackInfoResolveListener implements StreamInfoTask2.ResolveListener {
        final Radio202482 activity;
        final AudioItem item;

        TrackInfoResolveListener(Radio202482 radio202482, AudioItem audioItem) {
            activity = radio202482;
            item = audioItem;
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Error codes -3 and -1 record the html argument, which isNewBadHtml later compares
            // with an item's URI; other codes change nothing.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = html;
            }
        }

        @Override
        public final void onResolved(StreamInfo streamInfo) {
            // showTrackInfo posts to the main handler itself, so this may be called on any thread.
            activity.showTrackInfo(item, streamInfo);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item: removes the progress dialog and
     * reports that no info is available.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio202482 activity;

        TrackInfoErrorRunnable(Radio202482 radio202482) {
            activity = radio202482;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // A duration of 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
