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
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class Radio235735 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isParentInManifest = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The strings are only
     * keys, so renaming one means a state bundle saved under the old key restores nothing for that
     * field.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * build the fallback text when no track text is available.
     */
    int appNameRes = -1;

    /**
     * Remembers a ringtone request while permission dialogs or the settings screen are open. The
     * code is 1, 2 or 3 for ringtone, notification or alarm, matching the cases in
     * onRequestPermissionsResult, and permissionRequestType holds the track index. Both go back to
     * -1 after every outcome, and onActivityResult only continues while neither is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * onStart overwrites this from PodcastPreferences; the service intents in this class pass the
     * literal 3 instead of reading it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's list. onServiceConnected may replace it with the service's own instance when
     * both are the same playlist, after which changes such as shuffle mode land on the shared
     * object.
     */
    private Playlist playlist;

    /**
     * Null until playerConnection connects and again after onDestroy. onServiceDisconnected does
     * not clear it, so after a disconnect or an onStop it can still point at the earlier service.
     */
    private AudioService audioService;

    private View trackInfoView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and sets the field back to null, so a later onStart registers it again rather than twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * cacheBound is first set from the bindService result in onStart and again in
     * onServiceConnected; onStop unbinds only while it is true.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheRequest loadTask;

    /**
     * Assigned in onCreate; onStart and onStop use it without a null check, relying on onCreate
     * running first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop; the task reads this activity's fields through its owner
     * reference.
     */
    private PlaylistCacheTask syncTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Views are looked up lazily and cached. A null trackTitleView also acts as a flag:
     * refreshPlaybackUi reads the service's now-playing text only while it is null, and
     * playTrackAt and onStop clear it to force that reload. seekBar is only looked up in the
     * Stopped broadcast case and is cleared in onStop.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Both start as a translucent white and are replaced by applyToolbarTheme, which onCreate
     * calls with Color.WHITE and onToolbarSwatchReady calls with the swatch background.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Filled in onCreate after the controls stub is inflated; setPlayPauseVisible shows exactly
     * one of play and pause at a time.
     */
    private ImageButton playIcon;
    private ImageButton pauseIcon;
    private ImageButton stopIcon;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is released too, and
     * onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Nothing in this class changes these flags. With the three sound flags false, their
     * context-menu entries are not added and groups 1 to 3 fall through to break; with
     * shareAllowed true, the share entry is added and handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action; when false,
     * it removes the item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick; the value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean progressBlinkState = false;
    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to run
     * dialog and toast work there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them and onPrepareDialog reads
     * them; they are saved and restored so the dialog can be rebuilt with the same text and scroll
     * offset after recreation.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask is its running task. A
     * non-null pendingItem at save time is restored in onCreate, so the lookup in dialog 3 can
     * start again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no data. isNewHtml compares against it, so
     * the same stream is not fetched again while it stays set; it survives recreation through
     * STATE_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the list must be expanded by the playlist manager. It
     * enables the cache reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * setupRecycler and onServiceConnected first has both a playlist and a service consumes it by
     * playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent. It takes priority over
     * autoPlayPending and is reset to -1 once handled, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    private boolean configRetained = false;
    /**
     * Null until the menu is built, or when the refresh item was removed; updateRefreshItem and
     * hideRefreshSpinner use it to expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
     * and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can replay it once the menu exists.
     */
    private boolean progressPending;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when the service reports Stopped.
     */
    private String statusText;

    /**
     * A fixed-name preferences file, unlike getPreferences in saveListState and setupRecycler,
     * which is keyed by activity; setShuffleMode and setRepeatMode write PLAYLIST_MODE and
     * REPEAT_MODE here.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set in onToolbarSwatchReady from a non-white swatch text colour and used as the background
     * of the music controls.
     */
    private int toolbarColor;

    /**
     * Builds "title (artist, album, year)", skipping empty parts, and drops the brackets when all
     * three are empty. Remote items add their uri, and non-empty text goes through listening_to.
     * Title "Song", artist "A", year "1999" and remote uri U give "Song (A, 1999) U".
     */
    private String buildNowPlayingText(AudioItem item) {
        String no = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first present part is written without a leading comma and each later one
                // gets ", ". With title "Song", no artist, album "B" and year "", the text is
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                no = title;
                // Remote items get their uri after a space, so a shared line can carry the stream
                // address; items that are not remote add nothing.
                if (item.isRemote()) {
                    if (no.length() > 0) {
                        no += " ";
                    }
                    no += item.uri;
                }
            }
            else {
                // Without a title only the uri is used; artist, album and year are ignored. A null
                // item or an empty uri gives "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    no = item.uri;
                }
            }
        }
        // Wrapping in listening_to happens once, at the end, so the result is either empty or
        // fully formatted. Callers test length() == 0 to substitute the app-name text.
        no = no.length() == 0 ? "" : getString(R.string.listening_to, no);
        return no;
    }

    private void requestStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {
        // Stored before any dialog, because the dialog listener and onRequestPermissionsResult run
        // later and read the fields instead of the arguments.
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial. In that case the explanation
            // dialog comes first, and only its OK button asks the system again; otherwise the
            // system prompt is shown at once.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldShow) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode, since the
                                        // listener runs after this method has returned; the code
                                        // comes back in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio235735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            }
        }
        else {
            // Permission already held: the request code maps straight to the RingtoneManager type.
            // A code outside 1 to 3 does nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void loadPlaylistCache(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved json with the given age limit;
        // onCreate passes 0 or 86,400,000 ms (24 hours). PlaylistManagerReceiver handles the
        // LOADED and NOT_LOADED broadcasts, the latter falling back to expandPlaylist.
        Intent loadIntent = new Intent("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.LOAD", null, this, Radio235735_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235735_playlist.json");
        loadIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared first so that a cancel of the progress dialog, which checks pendingTask, no
        // longer reaches this task once a result is in hand.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops its cached instance, so the next
                    // lookup builds a fresh one.
                    removeDialog(3);
                    String shoutcastMetadata = "";
                    // StreamInfo.empty() is compared by identity as the no-data marker.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a stream song title the dialog title becomes the item title, a
                            // blank line, then the song: "Jazz FM" and "Tune" give "Jazz FM", an
                            // empty line, and "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. Each metric goes on its own line, with
                        // the bitrate last and no trailing separator.
                        shoutcastMetadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    // Blank artist, album and year make onPrepareDialog hide those three sections;
                    // only title, stream metadata and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a restored dialog keeps its saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they have to be assigned before this call.
                    showDialog(2);
                    // A live stream that gave no data is remembered by uri, so the next info
                    // request for it goes straight to the empty result.
                    if (item.type.isLiveStream() && (info == null || info == StreamInfo.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the activity's list and the service's list are updated, since they can be different
        // objects; when they are the same object the second write is harmless.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit() writes synchronously, so the mode is on disk before the toast appears.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu actions pass null here and so change the mode silently; the shuffle button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode rather than by writing to its playlist
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on the button id. Back or a touch outside
        // goes to the cancel listener, which clears the pending request as Cancel does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    private void setPlayPauseVisible(boolean visible) {
        // The argument means "is playing". It is forced false when the service plays another
        // playlist, so this screen then shows play instead of pause.
        visible = visible && isPlayingThisPlaylist();
        if (playIcon == null) {
            playIcon = (ImageButton) findViewById(R.id.play);
        }
        if (playIcon != null) {
            if (visible) {
                playIcon.setVisibility(View.GONE);
            }
            else {
                playIcon.setVisibility(View.VISIBLE);
            }
        }

        if (pauseIcon == null) {
            pauseIcon = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseIcon != null) {
            if (visible) {
                pauseIcon.setVisibility(View.VISIBLE);
            }
            else {
                pauseIcon.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so onPrepareDialog skips the network lookup for it and
        // shows the empty result.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored before the dialog so that onActivityResult can continue it after
        // the system settings screen closes.
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package with request code 50;
                        // onActivityResult checks canWriteSettings again when the user comes back.
                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    private void showToast(String message) {
        // Empty or null messages are ignored instead of showing a blank toast.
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

    private void applyToolbarTheme(int bgColor) {
        // White is treated as "no colour given". The text colour of the toolbar theme is used
        // instead, and when that theme attribute does not resolve, themeColor keeps its previous
        // value.
        if (bgColor == Color.WHITE) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                bgColor = ThemeUtils.getTextColor(themedContext);
                themeColor = bgColor;
            }
        }
        else {
            themeColor = bgColor;
        }

        accentColor = themeColor;
        // accentColor starts as themeColor and becomes the theme's tint for it when the toolbar
        // theme resolves.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getTintColor(themedContext, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolours only the opaque pixels, so each icon keeps its shape in the new
            // colour.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneOrSound(int trackIndex, int type) {
        // Checks go in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones only, a phone service. Each failure shows its own long
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work runs in SetRingtoneService with the item, the playlist folder
                        // and the type; it reports back through the RINGTONE_SET and ERROR
                        // broadcasts received by SetRingtoneReceiver.
                        Intent intent = new Intent(Radio235735.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String position) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    private void playTrackAt(int trackIndex) {
        // The local current index is moved first, so the adapter marks the row even when no
        // service is available to play it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist; with no adapter or no service,
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Auto-play is turned off because the intent below names the exact track to start.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio235735.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached view makes the next refreshPlaybackUi read the new now-playing
            // text from the service.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the UI
            // refresh happens in onServiceConnected; when already bound it refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers pass only those constants.
        int idRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idRes);
    }

    private static String getRadioEventName() {
        // Evaluates to "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is not found, so the saved state still carries
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Full rebuild from the resource arrays. A playlist built from the expander settings
        // (automatic mode, current shuffle mode, repeat off, class name as id) is registered with
        // the manager before the EXPAND intent is sent, and the manager is asked to save the
        // result.
        Intent expandIntent = new Intent("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio235735_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio235735/radio_playlist_722722_665280_235735";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio235735_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235735_track_files);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235735_track_titles);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235735_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235735_track_types);
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235735_playlist.json");
        expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner, or records it in progressPending when the menu does not exist
        // yet; PLAYLIST_EXPANDED and an expand error hide it.
        updateRefreshItem();
    }

    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap in the current playlist, so the listeners stay the same.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235735);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is per activity; "listIndex" is the first fully visible row saved by
        // saveListState, 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle a pending auto-play request
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. A playing service is left alone, and so is one paused on this same
                // list: paused on another list gives true and the track starts.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is spent either way, so it cannot start playback on a
                // later pass.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With neither request there is nothing to consume, so the method ends here.
                // Without a service the whole block is skipped and both requests stay for
                // onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The local playlist's mode wins, then the service's, and SEQUENTIAL is used only when
        // neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; -1, which an empty or unlaid-out list gives, is
        // stored as 0 so the later scrollToPosition stays in range.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                // Playback state and current index are stored only when a playlist exists; the
                // list position is stored in every case.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service's list is the same playlist as this
        // one; UI updates and prev/next routing depend on it.
        return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) writing system settings needs no runtime grant, so the
        // write-settings step is skipped there.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device without
        // a phone radio, returns false and blocks setting a ringtone.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private void updateRefreshItem() {
        // With the menu present the spinner shows now and nothing is deferred; without it
        // progressPending stays true until onCreateOptionsMenu replays the call.
        boolean mustSave = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            mustSave = false;
        }
        progressPending = mustSave;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any deferred request, so a menu built later will not show a spinner.
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this playlist, so another screen's track never
        // appears here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read only when the cached view is missing. setTrackTitle then
                // caches the view again, so later refreshes leave titles set by broadcasts alone.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                // A position of -1 shows "0:00" instead of a negative time.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second poll while playing; progressRunnable reposts itself
                    // until the service stops playing.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.action.SAVE", null, this, Radio235735_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235735_playlist.json");
        // The manager reads the list it should save from its current-playlist slot, so that slot
        // is set before the SAVE intent goes out.
        Radio235735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a reloaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.prepare() is called before the list comparisons below.
                Playlist.prepare();
                // When the service's list matches the old local list, no index is carried over and
                // only the playback state is copied. When it is a different list that is also not
                // the same playlist as the new one, the method returns and the service keeps its
                // list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and still points at the
                    // item the service is playing; otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri. For example, index 4 holding a
                    // different item than the one playing falls to the lookups.
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // A lookup that failed (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the playback state whenever the service has a list, so the rows draw the
                // correct playing or paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the lists match, or when the service had no list; the service then
            // holds the newly loaded list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position survives leaving the screen even without a
        // configuration change.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) stops AsyncTask from delivering its result, so no info dialog opens for a
        // screen that is being destroyed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and asks for its current index, or 0 when there
            // is no playlist; the service then plays from this list even if it held another.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio235735.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getRadioEventName();
                    String t = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio235735.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio235735.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio235735.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio235735.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, and the button cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. The grant is checked again
        // instead of trusting resultCode; with a request pending, it continues to the
        // storage-permission step with the same code and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    requestStoragePermissionAndSetRingtone(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into contentAdLayout, the same container onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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

                return dialog;
            case 3:
            {
                // Dialog 3 is an indeterminate spinner shown while track info loads;
                // onPrepareDialog starts the lookup each time it is shown.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds a new one. After showTrackInfo has cleared pendingTask, a cancel
                        // does nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set; each of the five sections
                // below shows heading, rule and text only when its text is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank heading.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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
                    }
                    else {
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

                            // The scroll is posted because the view has not been laid out yet
                            // while the dialog is being prepared; a direct scrollTo would fall
                            // outside the content not yet measured.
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
                    }
                    else {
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
            case 3:
                // The item set by the context menu, or restored in onCreate, decides which lookup
                // runs.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream uri equal to lastBadHtml is not fetched again; it goes
                        // straight to dialog 2 with StreamInfo.empty().
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResolveListener listener2 = new StreamInfoTask2.ResolveListener() {
                                @Override
                                public void onResolved(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failure reaches onResolved as StreamInfo.empty().
                                }
                            };
                            // The task is stored in pendingTask so that cancelling dialog 3 or
                            // onDestroy can stop it.
                            StreamInfoTask2 task = new StreamInfoTask2(listener2);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are read through a file descriptor; other non-live items are
                        // fetched by uri with StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String assetDir = playlist != null ? playlist.folder : null;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    path = assetDir + "/" + path;
                                }

                                // Use this for assets
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog still opens with the empty result, so the spinner
                                // does not stay up.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after a restored state without one, only
                    // an error toast is shown; dialog 3 stays until cancelled.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio235735.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to show as an action with its own icon; disabled sharing
        // removes it from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;
        switch (item.getItemId()) {
            // The shuffle items leave used false, so the superclass also receives them and its
            // return value decides the result.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, Radio235735.this, audioService.getClass());

                    startService(intent);
                }
                used = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so setupRecycler can restore it
                // once PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();

                getRadioEventName();
                String t = getActivityTitleForAnalytics();

                used = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred, except when it equals the no_track
                // string; a remote current item adds its uri. Neither check looks at whether the
                // service is playing this playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing found at all falls back to "listening to" plus the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                used = true;
                break;
        }

        // Unhandled items go to the superclass, which decides the return value.
        if (!used) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as with an interrupted request, counts as a denial, and a
                // denial does nothing. The track index comes from the stored field.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the superclass, so a finished
        // request cannot be resumed by a later settings result.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on return: EXPANDED re-runs the expansion, SAVED reloads
        // the cache with a 24-hour limit (86,400,000 ms), and other states do nothing here.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235735_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistCache(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configRetained is true from here until the next onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved, so onCreate can restore pendingItem and the lookup can start
        // again.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is not written, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        // The info fields are saved whether or not the dialog is showing, so a restored dialog has
        // its text.
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    final ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its reference; an
            // unrelated binder would make this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A service already paused on this list restarts the blink, since no Paused broadcast
            // comes for that earlier pause.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list for the same playlist is adopted, so both sides share
                // one object. A null or empty service list is replaced by ours, while a different
                // non-empty list stays in the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same request handling as in setupRecycler: the track starts only when the
                // service is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                } else {
                    // With no auto-play request there is nothing left to do.
                    return;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on every connect, so after each onStart rebind the cache file is switched and this
        // screen's cache file merged again.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio235735_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // loadTask is dropped together with the connection.
            cacheBound = false;
            loadTask = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3. BIND_AUTO_CREATE creates the service if needed,
        // and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, Radio235735.this, AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The four receivers use the local broadcast manager, so they see only broadcasts sent
        // inside this app through LocalBroadcastManager.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // On a restart audioService still holds the earlier reference, so this refresh can draw
        // before the new bind completes; on a first start it does nothing because the service is
        // null.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The blink is stopped and the time made visible, so the text is not left hidden when the
        // screen returns.
        if (timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio235735_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also happens while a bind is in flight, so the connection does not outlive the
        // visible screen.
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

        // Clearing the cached title view makes the next refreshPlaybackUi reload the title; hiding
        // the spinner also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // One tick of the progress poll. It reposts itself 1000 ms later only while the
            // service is playing, on the seek bar when present and on the time view otherwise. A
            // position of -1 shows "0:00".
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progressText = TimeFormatter.format(position);
                        setTimeText(progressText);
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        String progressText = TimeFormatter.format(position);
                        setTimeText(progressText);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
     * space, so the controls do not shift while it blinks. The Paused state starts it, and
     * Preparing, Playing, Stopped and onStop stop it.
     */
    private Blinker blinkHelper = new Blinker(
            new Runnable() {
                @Override
                public void run() {

                    if (timeCurrentView != null) {
                        if (progressBlinkState) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        progressBlinkState = !progressBlinkState;
                    }
                }
            }
    );

    @Override
    public void onTrackClick(int trackIndex) {
        // Indices below 0 are dropped before they reach playTrackAt.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getRadioEventName();
        String t = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The group id names the action and the item id carries the track index;
        // onContextItemSelected reads both back. A row with no item gets a generic header and no
        // info entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone service, matching the check in
            // setRingtoneOrSound.
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track index; -1 skips every case and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem clickedItem;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Groups 1 to 3 go through the write-settings step first when it is
                        // missing, then the storage permission step, before setRingtoneOrSound
                        // starts the service.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            clickedItem = playlist.getItem(trackIndex);
                            if (clickedItem != null) {
                                // Same text rules as the share menu: buildNowPlayingText, falling
                                // back to the app name when it is empty.
                                String title = buildNowPlayingText(clickedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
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
                case 6:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            // Live stream or not, the item becomes pendingItem and dialog 3 is
                            // shown; its onPrepareDialog picks the lookup.
                            AudioItem localItem = clickedItem;
                            boolean isLiveStream = localItem.type.isLiveStream();
                            if (isLiveStream) {
                                pendingItem = localItem;
                                showDialog(3);
                            }
                            else {
                                pendingItem = localItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                            // Download-then-play. A PLAY intent carrying the track, player type,
                            // playlist id, manager prefix and title is wrapped in an immutable
                            // PendingIntent, together with a pending load intent for the saved
                            // list. Each PendingIntent takes a fresh IdGenerator code so two
                            // requests do not resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String localName = clickedItem.title;
                            Intent intent2 = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, Radio235735.this, AudioService.class);
                            intent2.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                            intent2.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                intent2.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", list.id);
                            }
                            intent2.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235735_PlaylistManager.getActionPrefix());
                            if (localName != null && !localName.isEmpty()) {
                                intent2.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", localName);
                            }
                            Intent intent3 = Radio235735_PlaylistManager.createLoadIntent(Radio235735.this, "Radio235735_playlist.json");
                            intent2.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent3, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent intent4 = PendingIntent.getService(this, requestCode, intent2, PendingIntent.FLAG_IMMUTABLE);
                            if (intent4 != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the play PendingIntent to the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(clickedItem.uri, false, true, intent4);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", clickedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", intent4);
                                    this.startService(cacheIntent);
                                }
                                getRadioEventName();
                                String t = getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(trackIndex);
                        // Plain download without auto-play; live streams and items that are not
                        // downloadable are skipped and fall to the final return.
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithDefaults(clickedItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getRadioEventName();
                    String t = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when this row is the current track of the list
                        // the service is playing.
                        boolean isSamePlaylistWithPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylistWithPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Radio235735.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylistWithPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylistWithPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Radio235735.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylistWithPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean update = false;
                        // For the playing track the service position is reset as well as the
                        // cached progress; any other track only has its cached progress set to 0,
                        // which needs the cache service.
                        if (isSamePlaylistWithPlayingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(clickedItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", clickedItem.uri);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // These groups are left to the superclass.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
            }
            // A case that breaks without acting still reports the selection as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reconciles cache records for every playlist item in the background and returns whether any
     * row needs redrawing. owner has to be set before execute, since every field is read through
     * it.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {
        Radio235735 owner;

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean updateUi = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With caching disabled, fileExists is false for every item, so each downloaded
                // flag is cleared and DOWNLOADED states go back to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoStreamDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean sameAsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the current item,
                    // so no row takes the current-item branch.
                    AudioItem currentItem = sameAsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // isCancelled() is checked before each item, so cancelling in onStop ends the
                    // loop between items.
                    for (int i = 0; !isCancelled() && i < trackCount; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A downloaded flag whose file is gone loses the flag; a DOWNLOADED
                            // state without the flag gets it when the file exists and drops to
                            // NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepCached &&
                                        owner.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    updateUi = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepCached &&
                                        owner.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading; a PLAYING or
                            // STREAMING row that is not the service's current item is reset to
                            // STOPPED.
                            if (autoStreamDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadWithDefaults(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameAsCurrent || !isCurrent) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }
                        if (!sameAsCurrent || !isCurrent) {
                            continue;
                        }
                        // The current item takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and stopped leaves it unchanged.
                        if (owner.audioService.isPlaying()) {
                            owner.audioCacheService.setItemStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            updateUi = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            updateUi = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no play states are touched.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; !isCancelled() && i < trackCount; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = keepCached &&
                                        owner.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (fileExists) {
                                    continue;
                                }

                                owner.audioCacheService.setItemFlag(uri, false);
                                updateUi = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepCached &&
                                        owner.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName))).exists());
                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService ignored = owner.audioCacheService;
                }
            }

            return new Boolean(updateUi);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            // Redraws the rows only when something changed and the task was not cancelled.
            if (!isCancelled() && updateUi) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // The state travels by enum name; a missing or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the UI, which also starts the one-second progress
                        // poll.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String noTrackTitle = getString(R.string.no_track);
                        // Stopped clears the title unless statusText is null or already the
                        // no_track string.
                        if (statusText == null || statusText.equals(noTrackTitle)) break;
                        setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows, so the playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String progressText = TimeFormatter.format(position);
                    setTimeText(progressText);
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    String progressText = TimeFormatter.format(position);
                    setTimeText(progressText);
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the screen already shows no_track: with statusText "Song A", an incoming "Song
                // B" becomes "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String noTrackTitle = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrackTitle)) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isLoaded) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service with no list is updated too.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist servicePlaylist = Radio235735_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // A loaded list always starts with repeat OFF and keeps the current shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is synced, bound to the adapter and saved back before the service
                    // receives it; the blink restarts if the service is already paused on it.
                    syncWithServicePlaylist(playlist);
                    setupRecycler();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cache, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without the save and the UI refresh, and the
                // refresh spinner is hidden even when no list came back.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist servicePlaylist = Radio235735_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupRecycler();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev665280.app722722.Radio235735.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status travels by enum name; only an expansion error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int swatchBgColor) {
        // A non-white swatch text colour becomes the background of the controls bar; the icons are
        // then tinted from the background colour.
        if (swatchTextColor != Color.WHITE) {
            toolbarColor = swatchTextColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchBgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235735_activity_title);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {

        // The broadcast manager is set here, before onStart, which registers receivers with it
        // without a null check.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio235735_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from radio_controls, and the
            // lookups below find play, pause and stop.
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playIcon == null) {
            playIcon = (ImageButton) findViewById(R.id.play);
        }
        if (playIcon != null) {
            playIcon.setOnClickListener(this);
        }
        if (pauseIcon == null) {
            pauseIcon = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseIcon != null) {
            pauseIcon.setOnClickListener(this);
        }
        if (stopIcon == null) {
            stopIcon = (ImageButton) findViewById(R.id.stop);
        }
        if (stopIcon != null) {
            stopIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean popDialog = false;
        // Any saved state counts here, whether it comes from rotation or from process recreation.
        boolean savedInstance = savedInstanceState != null;
        boolean forRotation = savedInstance;
        if (forRotation) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            // A dialog that was open, or a lookup still pending, marks the screen as restoring a
            // dialog.
            popDialog = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);

            if (pendingItem != null) {
                popDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A saved status text goes back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotificationIntent = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotificationIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is requested only for a fresh launch that did not come from a notification.
        autoPlayPending = !forRotation && !fromNotificationIntent;

        // When the manager is idle, an expandable list is loaded from cache, with limit 0 when a
        // dialog is being restored and 86,400,000 ms otherwise. A fixed list is built from the
        // resource arrays at once and bound; its auto-play waits for onServiceConnected, since the
        // service is not bound yet.
        if (!Radio235735_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235735_track_types, R.array.Radio235735_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || popDialog ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistCache(maxAge);
            }
            else {
                // Load playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio235735/radio_playlist_722722_665280_235735";
                Playlist.PlaylistExpander playlistExpander = expander.fromResources(this, R.array.Radio235735_track_files, R.array.Radio235735_track_titles, R.array.Radio235735_track_descriptions, R.array.Radio235735_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();

                setupRecycler();
            }
        }
        else {
            // The manager is busy. A fresh start recomputes the flags, while a restored state
            // keeps its own; a running expansion shows the spinner.
            if (!forRotation) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio235735_track_types, R.array.Radio235735_track_files);
            }
            if (Radio235735_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White stands for "use the toolbar theme's text colour" until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(Color.WHITE);
    }

}
