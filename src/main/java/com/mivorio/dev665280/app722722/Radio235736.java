/*
 * Activity that lists a radio playlist in a RecyclerView, plays it through a bound AudioService
 * and keeps each track's download record in line with a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, requested from
 * Radio235736_PlaylistManager with started-service intents. The manager's replies come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop undoes each step. Buttons and context menu entries become action
 * intents for the services, and AudioServiceReceiver turns the service's state, position and text
 * broadcasts into button, title and time updates. Autoplay requests from the launching intent wait
 * in fields until both the playlist and the audio service are present.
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
 * Listens for clicks on the control buttons and receives the adapter's track click and context
 * menu callbacks, so the PlaylistAdapter created in refreshTrackList reports back to this
 * activity.
 */
public class Radio235736 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reply actions from Radio235736_PlaylistManager that PlaylistManagerReceiver compares
     * against. onStart registers the same five in its filter, so a new action has to be added in
     * both places to be delivered.
     */
    private static final String ACTION_PLAYLIST_LOAD_COMPLETE = "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOAD_COMPLETE = "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVE_COMPLETE = "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPAND_COMPLETE = "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file read through getPlayerPrefs, holding the shuffle and repeat mode names. It
     * is separate from getPreferences, which holds the saved row and track.
     */
    private static final String PREF_FILE = "com.mivorio.dev665280.app722722.AudioActivity";

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them;
     * the connecting dialog starts the info lookup and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CONNECTING_FOR_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission, also stored in pendingPermissionType.
     * onRequestPermissionsResult maps each back to a RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Bundle key for lastBadUrl, so a stream whose info failed to resolve is still skipped after
     * the activity is recreated.
     */
    private static final String BAD_URL_BUNDLE_KEY = "LastBad7Html";

    /**
     * Keys in the activity's own preferences. LIST_INDEX_PREF is the first fully visible row,
     * restored by refreshTrackList; savePlaybackState writes all three.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String SAVED_TRACK_PREF = "currentTrack";
    private static final String SAVED_STATE_PREF = "playerState";

    /**
     * Keys written in onSaveInstanceState and read back in onCreate, so the track info dialog, the
     * refresh animation and the status line survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String REFRESH_STARTED_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";

    /**
     * Group ids for context menu items. Each item's id holds the track's list index, so
     * onContextItemSelected picks the action by group and the track by item id.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_ENQUEUE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PREVIEW = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_MARK_COMPLETE = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;

    /**
     * Request code for the system write settings screen; onActivityResult uses it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * True only on a fresh launch not marked as coming from a notification. Whichever of
     * refreshTrackList and onServiceConnected first has both playlist and service may start track
     * 0, and clears it.
     */
    private boolean autoPlayPending;
    private boolean changingConfiguration;
    /**
     * Sound type and list index waiting on a permission, -1 meaning none. They must outlive the
     * settings screen and permission dialog round trips, and are reset to -1 once handled or
     * declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * True when the resource arrays describe a list the manager must expand. It selects the load
     * and expand path in onCreate and makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;

    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It takes precedence over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can start
     * the animation once the item is there.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable lists.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private CacheRequest pendingCacheLoad;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every playback method checks it
     * for null first.
     */
    private AudioService audioService;
    private Radio235736.AudioServiceReceiver audioReceiver;
    private boolean serviceBound = false;
    /**
     * Marks a bind in flight, so onStart does not bind twice and onStop still unbinds before the
     * connection has arrived.
     */
    private boolean serviceBinding = false;
    private View trackInfoView;
    /**
     * Values shown in the track info dialog. setTrackInfo fills them, onPrepareDialog copies them
     * into views and hides any row whose value is null or empty, and the bundle keeps them across
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the connecting dialog is up; null when no lookup is
     * pending.
     */
    AudioItem pendingTrackInfoItem;
    String trackInfoTitle;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, resolved once in onCreate and used as the share text fallback.
     */
    int defaultTitleId = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Radio235736.CacheSyncTask cacheTask;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Kept so showToast can reuse one Toast and just change its text for each new message.
     */
    private Toast toast = null;
    private Radio235736.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Uri of the last live stream whose info could not be resolved; the resolve callback writes
     * it, and volatile makes the write visible to later reads.
     */
    volatile String lastBadUrl;

    /**
     * baseThemeColor tints the play, pause and stop images and the title and time texts;
     * themeColor is the same color with the toolbar theme's tint applied. Both keep these initial
     * values until applyToolbarColor runs.
     */
    private int baseThemeColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Switches for the context menu entries. Each is checked when the menu is built and again when
     * its item is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Read by the blinker runnable and flipped after use, so successive runs alternate the time
     * text between visible and invisible.
     */
    private boolean timeTextVisible = false;

    /**
     * Built on the thread that creates the activity, so posted runnables run on the main thread;
     * lookup callbacks use it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable handed to the blinker, which is started while playback is paused. Each run toggles
     * the elapsed time view, and stopBlinking forces that view back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() { @Override public void run() {
        if(currentTimeView != null) {
            currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
        }
    }});

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio235736_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the control bar background as it is. The frb value becomes the text
     * and icon color, where -1 again means take it from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int frb) {
        if(swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(frb);
    }

    // -1 selects the color from the toolbar theme
    private void applyToolbarColor(int themeColor) {
        // With -1 the color comes from the toolbar theme's text color. If the theme attribute
        // resolves to no resource, baseThemeColor keeps its previous value and that value is
        // applied.
        if(themeColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.baseThemeColor = themeColor;
            }
        }
        else {
            this.baseThemeColor = themeColor;
        }
        this.themeColor = baseThemeColor;

        // themeColor is the base color with the theme's tint applied; without a theme resource it
        // stays equal to baseThemeColor.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            this.themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), this.baseThemeColor);
        }

        {
            // Each control may be absent from the inflated layout, so every lookup is
            // null-checked. SRC_IN keeps each icon's shape and replaces its color with the base
            // color.
            ImageView img = (ImageView)findViewById(R.id.play);
            if (img != null) {
                img.setColorFilter(this.baseThemeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView img = (ImageView)findViewById(R.id.pause);
            if (img != null) {
                img.setColorFilter(this.baseThemeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(this.baseThemeColor);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.time_current);
            if(textView != null) {
                textView.setTextColor(this.baseThemeColor);
            }
        }
        {
            ImageView img = (ImageView)findViewById(R.id.stop);
            if(img != null) {
                img.setColorFilter(this.baseThemeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * carrying the index. The adapter's item only confirms that the index is shown; without it or
     * without a service nothing happens, not even the service update.
     */
    private void playTrack(int listIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem file = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if(file != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", listIndex);
            startService(service);
            // Nulling the view makes refreshPlaybackUi look it up again and fill the title from
            // the service's now-playing text.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if(serviceBound) {
                refreshPlaybackUi();
            }
            else {
                serviceBinding = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the share and now-playing text for an item. With title "Song", artist "Band" and year
     * "1999" but no album, the result wraps "Song (Band, 1999)" in listening_to. Without a title
     * the uri alone is used, and with neither the result is an empty string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";
        if(currentItem != null) {
            String title = currentItem.title;
            if(title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, and the first detail
                // present takes no leading comma.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri after a space, so shared text carries a link to the
                // stream.
                if(currentItem.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = currentItem.uri;
                if(url != null && url.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is refilled
     * only while trackTitleView is null, the time shows the position or 0:00, and the buttons
     * follow the playing state.
     */
    private void refreshPlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                String positionText;
                int position = audioService.getPosition(); //returns -1 if not available
                if(position != -1) {
                    positionText = TimeFormatter.format(position);
                }
                else {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                // Only while playing is the progress updater scheduled a second later; a paused or
                // stopped position stays fixed.
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing flag counts only when the service plays
     * this playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep it and
     * the stopped-state checks in AudioServiceReceiver can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the saved row. With both playlist and service present it settles any pending
     * autoplay.
     */
    private void refreshTrackList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio235736));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by savePlaybackState, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist == null || audioService ==  null) {
            return;
        }

        // An explicit index from the intent is tried first; otherwise autoPlayPending tries track
        // 0. Either way a track already playing is not interrupted.
        if(autoPlayTrackIndex >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay only if the service is stopped, or paused on a different playlist.
            boolean stopped = audioService.isStopped();
            if(stopped || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrackIndex);
            }
            // Cleared whether or not playback started, so an intent's index is tried only once.
            autoPlayTrackIndex = -1;
        }
        else if(!autoPlayPending) {
            return;
        }
        else {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean stopped = audioService.isStopped();
            if(stopped || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Returns the shuffle mode of the activity's playlist, else the service's, else SEQUENTIAL.
     * The playlist's value is returned as is, so it can be null if that playlist never had one.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        boolean unknown = order == null;
        if(unknown) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            else if(audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Writes the mode to the activity's and the service's playlist objects, which are the same
     * instance once onServiceConnected adopts the service's list. The mode's name goes under
     * PLAYLIST_MODE, so order must not be null; commit writes synchronously.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if(playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks Radio235736_PlaylistManager to expand the list from the resource arrays. The playlist
     * template goes through the manager's static setter before the intent starts, while resource
     * ids, file name and save flag travel as extras. The reply is ACTION_PLAYLIST_EXPAND_COMPLETE
     * or an error, and either can stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio235736_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio235736/radio_playlist_722722_665280_235736";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the list built directly in onCreate, the activity's class name.
        builder.id = getClass().getName();
        Radio235736_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235736_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235736_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235736_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235736_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235736_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Named preference file, not tied to this activity's class name as getPreferences is.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillisecs as its age limit
     * extra. The reply is ACTION_PLAYLIST_LOAD_COMPLETE, or ACTION_PLAYLIST_NOT_LOAD_COMPLETE,
     * which makes the receiver expand instead.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.action.LOAD",
                null,
                this,
                Radio235736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235736_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Updates the position once and reposts itself a second later only while the service is
     * playing, so it stops by itself on pause or stop. A position of -1 is written to the seek bar
     * unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up on first use; while the view is missing the call does nothing.
     */
    private void setTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Forces the time view visible because the blinker may have left it hidden. Nothing happens
     * while the view has not been looked up.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar and time text for the Stopped state; the seek bar is looked up here if
     * needed.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack, which also checks
     * it against the adapter.
     */
    @Override public void onTrackClick(int listIndex) {
        if(listIndex < 0) {
            return;
        }

        playTrack(listIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases the fixed name and appends a suffix, giving "radio_event".
     */
    private static String analyticsEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Each item's id is the list index that onContextItemSelected reads back. An invalid index
     * yields no items; the ringtone entry also needs a device with a phone radio, and track info
     * needs a resolved item.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if(playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem file = playlist.getItem(listIndex);
            if(file != null) {
                menu.setHeaderTitle(file.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(CONTEXT_GROUP_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Picks the action from the group id and the track from the item id. An id of -1 or an unknown
     * group goes to the superclass, and handled groups return true even when their checks skip the
     * action.
     */
    @Override public boolean onContextItemSelected(MenuItem item ) {
        int listIndex = item.getItemId();
        if(listIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_TRACK_INFO:
                    if(playlist != null) {
                        // Only records the item and opens the connecting dialog; onPrepareDialog
                        // starts the lookup from pendingTrackInfoItem.
                        AudioItem assertItem = playlist.getItem(listIndex);
                        if(assertItem != null) {
                            boolean isLive = assertItem.type.isLiveStream();
                            pendingTrackInfoItem = assertItem;
                            showDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                        }
                    }
                    break;

                // Queues a download that starts playback of this item once it finishes. Only items
                // that are downloadable and not live streams qualify.
                case CONTEXT_GROUP_ENQUEUE:
                    if(this.playlist != null) {
                        AudioItem assertItem = playlist.getItem(listIndex);
                        boolean assetsAvailable = assertItem != null;
                        boolean assetsStreamable = assetsAvailable;
                        if(assetsAvailable) {
                            assetsStreamable = assertItem.isDownloadable();
                        }
                        boolean assetsStreamReachable = assetsStreamable;
                        if(assetsStreamable) {
                            assetsStreamReachable = !assertItem.type.isLiveStream();
                        }

                        if(assetsStreamReachable) {
                            // Distinct request codes keep these PendingIntents from being matched
                            // to earlier ones, since PendingIntent matching ignores extras.
                            int uniqueCode = IdGenerator.next();

                            Playlist p = playlist;
                            String title = assertItem.title;

                            // Intent that switches to this playlist and item once the download finishes.
                            Intent autoplayIntent = new Intent(
                                    "com.mivorio.dev665280.app722722.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", listIndex);
                            autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);

                            if(p != null) {
                                autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", p.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio235736_PlaylistManager.getPreferenceKeyPrefix());

                            if(title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                            }

                            // A pending load intent for the saved playlist file travels inside the
                            // play request together with the playlist id and preference prefix.
                            Intent loadIntent = Radio235736_PlaylistManager.createLoadIntent(this, "Radio235736_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playRequest = PendingIntent.getService(this, uniqueCode, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (playRequest != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the play request
                                // attached.
                                if (cacheService != null) {
                                    cacheService.download(assertItem.uri, false, true, playRequest);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", assertItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playRequest);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Plain download with default options and no autoplay, under the same eligibility
                // rule as enqueue.
                case CONTEXT_GROUP_DOWNLOAD:
                    if(this.playlist != null) {
                        AudioItem assertItem = playlist.getItem(listIndex);
                        boolean assetsAvailable = assertItem != null;
                        boolean assetsStreamable = assetsAvailable;
                        if(assetsAvailable) {
                            assetsStreamable = assertItem.isDownloadable();
                        }
                        boolean assetsStreamReachable = assetsStreamable;
                        if(assetsStreamable) {
                            assetsStreamReachable = !assertItem.type.isLiveStream();
                        }

                        if(assetsStreamReachable) {
                            if(cacheService != null) {
                                cacheService.downloadWithDefaults(assertItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", assertItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_GROUP_STOP_DOWNLOAD:
                    if(this.playlist != null && cacheService != null) {
                        AudioItem assertItem = playlist.getItem(listIndex);
                        if(assertItem != null) {
                            cacheService.cancelDownload(assertItem.uri);
                        }
                    }
                    break;

                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PREVIEW:
                    playTrack(listIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Resets stored progress to 0. For the track the service is on, the service's
                // position is reset too, even without a cache service. Rows are redrawn only when
                // something changed.
                case CONTEXT_GROUP_MARK_COMPLETE:
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean active = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex);

                        if(active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(listIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; other rows are ignored.
                case CONTEXT_GROUP_PAUSE:
                    if(audioService != null) {
                        boolean active = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if(active) {
                            // Only if this is the track being played.
                            active = playlist.isCurrentIndex(listIndex);
                        }

                        if(active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;

                case CONTEXT_GROUP_STOP:
                    if(audioService != null) {
                        boolean active = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if(active) {
                            // Only if this is the track being played.
                            active = playlist.isCurrentIndex(listIndex);
                        }

                        if(active) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;

                // Deletion goes to the bound service when present, else as a DELETE intent to the
                // cache service.
                case CONTEXT_GROUP_DELETE_FILE:
                    if(this.playlist != null) {
                        AudioItem assertItem = playlist.getItem(listIndex);
                        if(assertItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteCached(assertItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", assertItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // The permission chain runs write settings first, through the system screen when
                // missing, then storage; requestStoragePermission sets the sound once both are
                // held.
                case CONTEXT_GROUP_SET_RINGTONE:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_ALARM:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, listIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, listIndex);
                        }
                    }
                    break;

                // Shares the selected track's text, falling back to the app name when the track
                // has neither title nor uri; a missing item or playlist shows an error instead.
                case CONTEXT_GROUP_SHARE:
                    if(shareEnabled) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem selected = playlist.getItem(listIndex);
                            if(selected != null) {
                                String nowPlaying = buildNowPlayingText(selected);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppInfo.getAppName(this, defaultTitleId);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Play resends the playlist to the service with its current index, or 0 without a playlist.
     * Prev and next go to the service when it plays this playlist, and otherwise only move this
     * playlist's own cursor and redraw the rows.
     */
    @Override public void onClick(View view) {
        if(view == null) { return; }

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                startService(service);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent service = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes; anything other than SEQUENTIAL, including null, sets
            // SEQUENTIAL.
            Playlist.ShuffleMode order = getPlaylistOrder();
            if(order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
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

                default:
                    break;
            }
        }
    }

    /**
     * True when the service and playlist both exist and isSamePlaylist matches the service's list;
     * most UI updates and the receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean active = (audioService != null && playlist != null);
        if(active) {
            Playlist service = audioService.getPlaylist();
            active = playlist.isSamePlaylist(service);
        }
        return active;
    }

    /**
     * On connect the UI is refreshed, a paused state restarts blinking, and the playlists are
     * reconciled before pending autoplay is settled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds the same non-empty list, its instance replaces the
                // activity's so both share index and modes. If it holds none or an empty one, it
                // gets this list; a different non-empty list is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launching intent wins over the plain autoplay
                // request. Both are cleared so that refreshTrackList will not play again. As
                // there, playback starts only if the service is stopped, or paused on a different
                // playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if(autoPlayTrackIndex >= 0 ) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, with the playlist's
     * state and current index. Nothing is saved before the layout manager exists; it runs on pause
     * and before a manual refresh.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(LIST_INDEX_PREF, position);

                    if(playlist != null) {
                        editor.putString(SAVED_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(SAVED_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the shared cache file first, then merges this screen's own cache file into the
     * service's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio235736_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * True only when the service maps the name to a path where a file exists; null or empty names
     * are false without asking the service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Background pass that aligns each playlist item's cache record with the files on disk and
     * with playback. host must be set before execute, since all access goes through it; the result
     * says whether any record changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Radio235736 host;

        @Override protected void onCancelled() {

        }

        @Override protected Object doInBackground(Object[] params) {
            boolean wasChanged = false;
            // Without a playlist or cache service nothing is checked and the result is false.
            if(host.playlist != null && host.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(host.audioService != null) {
                    boolean active = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used, so no row
                    // matches as now playing.
                    AudioItem nowPlaying = active ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = host.playlist.size();
                    // The loop also checks isCancelled, so a cancel stops the pass between items.
                    for(int itemIndex = 0; itemIndex < listCount && ! isCancelled(); itemIndex++) {
                        AudioItem item = host.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean thisIsNowPlaying = item.isSameAs(nowPlaying);
                            if (host.cacheService.isItemDownloaded(fromUri)) {
                                // Update all items that the cache service already knows about.
                                CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);
                                // A record flagged downloaded loses the flag when caching is off
                                // or its file is gone. A record in DOWNLOADED state without the
                                // flag gains it when the file exists, or falls back to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && host.isCachedFileAvailable(cacheItem.fileName))) {
                                        host.cacheService.setItemFlag(fromUri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started. Rows still marked PLAYING or
                                // STREAMING that are not the current item become STOPPED.
                                if (autoDownloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) &&
                                        (!active || !thisIsNowPlaying)) {
                                    // Not the item being played any more, so mark it as stopped.
                                    host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is skipped unchanged.
                            if (active && thisIsNowPlaying) {
                                CacheItem.CacheState itemStatus;
                                if (host.audioService.isPlaying()) {
                                    if(host.audioService.isStreaming()) {
                                        itemStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        itemStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    itemStatus = CacheItem.CacheState.PAUSED;
                                }
                                host.cacheService.setItemStatus(fromUri, itemStatus);
                                wasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are aligned; play states
                    // are not touched.
                    int listCount = host.playlist.size();
                    for(int itemIndex = 0; itemIndex < listCount && ! isCancelled(); itemIndex++) {
                        AudioItem item = host.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (host.cacheService.isItemDownloaded(fromUri)) {
                                // Update all items that the cache service already knows about.
                                CacheItem cacheItem = host.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        host.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasChanged = true;
                            }
                        }
                    }
                }
            }
            else if(host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return new Boolean(wasChanged);
        }

        @Override protected void onPostExecute(Object result) {
            boolean wasChanged = ((Boolean)result).booleanValue();
            if(! isCancelled()) {
                if (wasChanged && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, remember to start once it exists
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared once the animation has actually started.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Registered in onStart for the cache service's status, download, delete and error broadcasts,
     * and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the new playlist to the audio service, carrying over the selected track
    // when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if(audioPlaylist != null) {
                Playlist.prepare();

                // When the service's list does not match the activity's current list but is the
                // same playlist as the new one, the track is carried over: the service list's
                // current index first, then a search by item and by uri if that index does not
                // hold the playing item.
                if(!audioPlaylist.matches((Object) playlist)) {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An item not found leaves the index at -1, and the new list's own selection
                    // stays as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Reached only when the service had no list or an equivalent one; a different
                // playlist returned early and the service keeps its list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's replies. Load and expand take the finished list from the manager's
     * static holder, set repeat to OFF, keep the shuffle mode of the list being replaced, sync it
     * to the service and rebuild the rows.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_PLAYLIST_LOAD_COMPLETE.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service without a list also counts as active.
                boolean active = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistOrder();
                Playlist p = Radio235736_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // A loaded list is saved again through savePlaylist; an expanded one was
                    // already saved by the manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if(active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if(ACTION_PLAYLIST_NOT_LOAD_COMPLETE.equals(action)) {
                // The saved list could not be loaded, so it is rebuilt by expansion, which also
                // starts the refresh animation.
                expandPlaylist();
            }
            else if(ACTION_PLAYLIST_EXPAND_COMPLETE.equals(action)) {
                boolean active = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistOrder();
                Playlist p = Radio235736_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if(active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when the manager had no list to deliver.
                stopRefreshAnimation();
            }
            else if(ACTION_PLAYLIST_SAVE_COMPLETE.equals(action)) {
            }
            else if(ACTION_PLAYLIST_ERROR.equals(action)) {
                String mode = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if(mode != null) {
                    // valueOf throws for a status name the enum does not contain; only an
                    // expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(mode);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackInfoItem);
        }
        bundle.putString(BAD_URL_BUNDLE_KEY, lastBadUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

        bundle.putBoolean(REFRESH_STARTED_BUNDLE_KEY, refreshInProgress);
        bundle.putBoolean(REFRESH_NEEDED_BUNDLE_KEY, refreshNeeded);

        bundle.putBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY, playlistExpandable);

        bundle.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the instance is kept for a configuration change; onPause clears the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, restores dialog and refresh
     * state from the bundle and chooses how the playlist is obtained.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio235736_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            musicControls.setInflatedId(-1);

            View view = musicControls.inflate();
            if(view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the field starts at -1.
        if(defaultTitleId == -1) defaultTitleId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            // A dialog that was showing, or a lookup that was in progress, counts as pending track
            // info for the load below.
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(BAD_URL_BUNDLE_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            if(pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(REFRESH_STARTED_BUNDLE_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_BUNDLE_KEY);

            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_BUNDLE_KEY);
        }

        boolean handledByNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            handledByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is considered only on a fresh start, and not when the intent's fromNotification
        // extra is set.
        autoPlayPending = savedInstanceState == null;

        autoPlayPending = autoPlayPending && ! handledByNotification;

        // If the manager is idle, an expandable list is loaded from the saved file, while any
        // other list is built from resources and shown at once. If the manager is busy, its reply
        // will deliver the list, and only the refresh state is set up here.
        if(!Radio235736_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio235736_track_types,
                    R.array.Radio235736_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;
                long expiration = 86400000L; // one day
                // With track info showing or pending, 0 is passed as the age limit instead of one
                // day.
                if(showingTrackInfo || trackInfoPending) {
                    expiration = 0;
                }
                loadSavedPlaylist(expiration);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio235736/radio_playlist_722722_665280_235736";
                Playlist.PlaylistExpander expander = builder.fromResources(
                                this,
                                R.array.Radio235736_track_files,
                                R.array.Radio235736_track_titles,
                                R.array.Radio235736_track_descriptions,
                                R.array.Radio235736_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // After recreation refreshNeeded comes from the bundle; only a fresh start computes it
            // here.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio235736_track_types,
                        R.array.Radio235736_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Radio235736_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * The info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and
     * closing the dialog by OK or cancel clears showingTrackInfo.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_CONNECTING_FOR_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog so the next showDialog
                // builds a fresh one; with no task running nothing is cleared.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                        }
                    }
                });
                return d;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Items not handled here, including both shuffle items, also go to the superclass; the result
     * is true if either side handled the item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                processed = true;
                // Saves the scroll position before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat on/off
            case R.id.repeat_mode_all:
                // Repeat items take effect only when a playlist exists; otherwise the superclass
                // gets the item.
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat_mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat_mode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat_mode, null);
                    processed = true;
                }
                break;

            // Shuffle on/off
            case R.id.shuffle_mode_on:
                processed = false;
                Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistOrder(shuffle_mode, null);
                break;

            case R.id.shuffle_mode_off:
                processed = false;
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistOrder(shuffle_mode, null);
                break;

            // Prefers the service's now-playing text, unless it is the no_track string, with the
            // uri added for remote items; then the playlist's current item; the app name is the
            // last fallback.
            case R.id.share:
                processed = true;
                String msg = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem ad = audioService.getCurrentItem();
                    if(ad != null && ad.isRemote()) {
                        String url = ad.uri;
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += url;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    msg = buildNowPlayingText(current);
                }
                if(msg.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultTitleId);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);
                break;

            case R.id.stop:
                processed = true;
                if(audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
                break;

            default:
                processed = false;
        }

        if(!processed) {
            boolean processedCompat = super.onOptionsItemSelected(item);
            if(!processedCompat) {
                return false;
            }
        }
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog shows the title, or
     * track_has_no_title, and for every field shows heading, divider and text when non-empty and
     * hides all three otherwise; the connecting dialog starts the lookup.
     */
    @Override protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    View
                            artistHeadingView, artistLineView, albumHeadingView, albumLineView,
                            yearHeadingView, yearLineView, shoutcastHeadingView, shoutcastLineView,
                            descriptionHeadingView, descriptionLineView;

                    TextView
                            artistTextView, albumTextView, yearTextView, shoutcastTextView, descriptionTextView;

                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(
                                trackInfoTitle != null  && trackInfoTitle.length() > 0?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    albumLineView = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    yearLineView = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the scroll view has laid out its new content.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams are resolved unless the uri is the last one that failed, in which case
            // the info dialog opens at once with empty info. Other items go to AssetInfoTask for
            // bundled assets or to StreamInfoTask otherwise.
            case DIALOG_CONNECTING_FOR_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if(isNotLastBadUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2.ResolveListener callback = new StreamInfoTask2.ResolveListener() {
                                @Override public void onError(String url, int code) {
                                    // The failure reaches onResolved as StreamInfo.empty().
                                }

                                @Override public void onResolved(StreamInfo info) {
                                    if (info == null || info == StreamInfo.empty()) {
                                        // Remembered so a later request for the same stream skips
                                        // resolving and shows empty info.
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        InfoCallback callback
                                = new InfoCallback() {
                            @Override public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                String path;
                                // With folder "music" and uri "song.mp3", the path is
                                // "music/song.mp3". A null or empty folder uses the uri alone.
                                if(assetPath != null && !"".equals(assetPath)) {
                                    path = assetPath + "/" + fileName;
                                }
                                else {
                                    path = fileName;
                                }
                                // openFd throws IOException for a missing asset, which clears the
                                // lookup and posts the info dialog with empty info.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) } );
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri} );
                        }
                    }
                }
                else {
                    // With no item to look up, the connecting dialog is removed on a later turn of
                    // the main loop instead of while it is being prepared.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Binds the audio service with a START intent and the cache service, then registers the four
     * local receivers; each step is guarded so a repeated onStart without onStop does not double
     * it. The closing refresh does nothing until the service has connected.
     */
    @Override protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if(! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent startService = new Intent(
                    "com.mivorio.dev665280.app722722.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startService.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if(! cacheBound) {
            // The bind result is kept, so a bind that fails is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio235736.AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio235736.SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOAD_COMPLETE);
            filter.addAction(ACTION_PLAYLIST_NOT_LOAD_COMPLETE);
            filter.addAction(ACTION_PLAYLIST_SAVE_COMPLETE);
            filter.addAction(ACTION_PLAYLIST_EXPAND_COMPLETE);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the row and track even if the activity is not resumed.
        savePlaybackState();
        changingConfiguration = false;
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Mirrors onStart: saves an expandable list unless a save is running, cancels the cache task,
     * unbinds both services, unregisters the receivers, stops both animations and forgets cached
     * views so they are looked up again.
     */
    @Override protected void onStop() {
        super.onStop();

        if(playlistExpandable && ! Radio235736_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is unbound as well, so a connection cannot arrive after stop.
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        stopBlinking();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For an expandable list, reloads from the manager's recorded status: EXPANDED expands again,
     * SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Radio235736_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L); // one day
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item exists only when
     * refreshNeeded, and a refresh started before the menu existed begins its animation now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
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

        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Before Android M there is no runtime write settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * STATE_CHANGED sets buttons, blinking and time for each state and redraws the rows;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                // Ignore broadcasts while another playlist is playing.
                return;
            }
            if("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String playstate = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a state name, so the service
                // must always send one.
                AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(playstate);
                switch(stateCode) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title after a stop unless it already shows no_track.
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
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

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped, unless the title already shows no_track, in which case the new text is
                // shown.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Called from lookup callbacks. It clears the lookup state at once, then on the main thread
     * swaps the connecting dialog for the info dialog, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real info the song title goes two lines below the item title and the shoutcast field
     * lists status, listeners, peak, max and bitrate. With null or empty info only the item title
     * and description remain; artist, album and year are always emptied, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if(info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Shows online for a nonzero status, followed by listener counts, peak, max and
            // bitrate, one per line.
            shoutcast = "" +
                    getString(
                            info.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(
                            R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(
                            R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(
                            R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(
                            R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @param url      string pointing to a video or audio stream
     * @return  whether the supplied string is set and does not match the
     *   last known bad stream URL, so that it can be attempted.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && ! url.equals(lastBadUrl);
    }

    /**
     * Needs mounted external storage, a valid index, a track that is not a live stream, and for
     * ringtones a phone device, before handing item, folder and type to SetRingtoneService; each
     * failure shows its own message.
     */
    private void setTrackAsSound(int listIndex, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem localTrack = null;
                if(playlist.isValidIndex(listIndex)) {
                    localTrack = playlist.getItem(listIndex);
                }
                if(localTrack != null) {
                    if(localTrack.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(! isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", localTrack);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than ringtone, notification and alarm; the callers here pass only
     * those three.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Explains the need, then on OK opens the system screen for this package's write settings; the
     * answer returns to onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, final int listIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = listIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent listIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                listIntent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                                startActivityForResult(listIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * With storage access held, sets the sound at once from the pending type and track, then
     * clears both. Otherwise it asks, after a rationale dialog when the system suggests one, using
     * the type as request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(int type, int listIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = listIndex;
        int granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(granted != PackageManager.PERMISSION_GRANTED) {
            boolean canShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(canShowRequest) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio235736.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch(pendingPermissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // Check the permission again, the user may not have granted it
                if(canWriteSettings()) {
                    // Continues to the storage step only if the request survived the trip to the
                    // settings screen.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending track is read to set the sound, then both pending fields are cleared for every
     * request code, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The list travels through the manager's static setter, not the intent; only the file name is
     * an extra. The reply is ACTION_PLAYLIST_SAVE_COMPLETE or an ERROR_SAVING error.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev665280.app722722.Radio235736.PlaylistManager.action.SAVE",
                null,
                this,
                Radio235736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235736_playlist.json");
        Playlist playlist = this.playlist;
        Radio235736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Empty or null messages are skipped; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this,  "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its own setter and the activity's list directly, and its
     * name is stored under REPEAT_MODE. Load and expand replies later set the list's mode to OFF
     * again.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }
}
