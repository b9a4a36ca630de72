/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls, a
 * per-track context menu and an options menu for refresh, share, shuffle and repeat. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers, and onStop undoes
 * each step, so service calls and live UI updates happen between the two. The playlist field is
 * the shared model: it is built from resources in onCreate or delivered by
 * Radio235756_PlaylistManager through its static current-playlist slot after LOAD or EXPAND, then
 * handed to the service when playback starts. Service broadcasts about state, position and
 * now-playing text drive the controls only while the service plays this same playlist.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so these three entry points all work on the same playlist and
 * audioService fields.
 */
public class Radio235756 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  @Override
  public void onTrackClick(int index) {
    // Negative indices are ignored; any other row index goes straight to playTrackAt, which makes
    // it the playlist's current index and sends the play action to the service.
    if (index < 0) return;
    playTrackAt(index);
    getPlayerEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // The group ids added here are the keys onContextItemSelected switches on: 6 track info, 1
    // ringtone, 2 notification sound, 3 alarm sound, 4 share, while the item id carries the row
    // index. An invalid index or missing playlist leaves the menu empty.
    if (playlist == null || !playlist.isValidIndex(index)) return;
    AudioItem trackItem = playlist.getItem(index);
    if (trackItem != null) {
      menu.setHeaderTitle(trackItem.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a phone radio; hasTelephony returns true when no
    // TelephonyManager is found, so only a device reporting PHONE_TYPE_NONE loses this entry.
    if (ringtoneMenuEnabled && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Uses the uri when the title is empty. Otherwise the title gets a bracketed list of the
   * non-empty album, artist and year, followed by the uri when it is public. For example, "Song",
   * album "A", artist "B" and no year give "Song (A, B)". A null item gives "".
   */
  private String buildNowPlayingText(AudioItem item) {
    // Stays empty when the item is null or has neither a title nor a uri, and an empty result is
    // returned as "" without the listening_to format.
    String test = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        String desc = item.uri;
        if (desc != null && desc.length() > 0) {
          test = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String shoutcast = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
        // Commas go only between present parts, so no album, artist "B" and year "1999" give " (B,
        // 1999)", and a lone year gives " (1999)".
        if (hasAlbum || hasArtist || hasShoutcast) {
          String extras = " (";
          if (hasAlbum) {
            extras += album;
            if (hasArtist) {
              extras += ", " + artist;
            }
            if (hasShoutcast) {
              extras += ", " + shoutcast;
            }
          } else if (hasArtist) {
            extras += artist;
            if (hasShoutcast) {
              extras += ", " + shoutcast;
            }
          } else if (hasShoutcast) {
            extras += shoutcast;
          }
          extras += ")";
          title += extras;
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        test = title;
      }
    }
    // Callers test the result for length 0 and then substitute listening_to with the app name, so
    // "" is the signal for nothing to share.
    return test.length() == 0 ? "" : getString(R.string.listening_to, test);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio235756_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    // Reachability is decided by the static themeHelper with the "material" key, shared by every
    // instance of this activity.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    // -1 means no swatch colour was supplied; the controls then keep their previous background and
    // only the toolbar colour below is applied.
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarSwatchColor);
      }
    }
    // A real toolbar colour is passed on, so applyToolbarTheme uses it directly instead of reading
    // the theme's text colour as the -1 call in onCreate does.
    applyToolbarTheme(toolbarColor);
  }

  /**
   * Overridden without calling super, so whatever the base class does on this hint does not run
   * for this screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Created and registered in onStart, unregistered and set back to null in onStop; the null test
   * in onStart keeps the receiver from being registered twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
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
   * Both receivers follow the same lifecycle as setRingtoneReceiver: a non-null field means it is
   * currently registered with the local broadcast manager.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is taken before the playlist field is replaced, because isSamePlaylist must
        // compare the service's list with the old one; a service holding no playlist counts as
        // playing this one.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // currentPlaybackOrder still reads the old playlist here, so the loaded list inherits the
        // shuffle mode in use, while repeat is always reset to OFF.
        Playlist.ShuffleMode order = currentPlaybackOrder();
        // The parsed list arrives through the manager's static slot rather than the intent; a null
        // there leaves the playlist, service and controls untouched.
        Playlist newList = Radio235756_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          // At this point the field already points at newList, so the matches(playlist) test
          // inside updatePlaylistInService compares the service's list with the new one.
          updatePlaylistInService(playlist);
          refreshTrackList();
          // A freshly loaded list is written back at once through the manager's SAVE action; the
          // expanded branch below skips this because expandPlaylist asks for a save after
          // expanding.
          savePlaylist();
          if (wasPlaying && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshControls();
          // A paused service on this list restarts the blinking elapsed time, the same rule
          // onServiceConnected applies.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the list is rebuilt from the resource arrays, which
        // also turns on the refresh spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as PLAYLIST_LOADED without the save and control refresh; the spinner is
        // hidden even when the manager's slot held no list.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode order = currentPlaybackOrder();
        Playlist newList = Radio235756_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          updatePlaylistInService(playlist);
          refreshTrackList();
          if (wasPlaying && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS carries a PlaylistStatus constant name; valueOf throws IllegalArgumentException
        // on any other text, and only ERROR_EXPANDING has a visible effect, stopping the spinner.
        final String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch (errorStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  private MetadataLoadTask metadataTask;
  /**
   * Reconciles every playlist item's cache record with the files on disk and with the service's
   * playback state off the UI thread, then redraws the rows if any record changed. The activity
   * field must be set before execute, since doInBackground reads it without a null test.
   */
  final class MetadataLoadTask extends AsyncTask {
    Radio235756 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean dataChanged = false;
      // Needs both a playlist and a bound cache service; without them no record is checked and
      // false is returned.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays another playlist, playingThis is false, so the playing-mark
          // block below is skipped and any PLAYING or STREAMING record in this list is set to
          // STOPPED.
          boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked before each item so cancel(true) from onStop ends the scan
          // between items rather than after the whole list.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            // Two markers are reconciled: a record flagged downloaded loses the flag when caching
            // is off or its file is gone, and an unflagged record in DOWNLOADED state gains the
            // flag if the file exists, else drops back to NONE.
            if (activity.audioCacheService.isItemDownloaded(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  dataChanged = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
              }
              CacheItem.CacheState state = cacheItem.state;
              // With auto-download on, a QUEUED record starts a default download only for items
              // that are downloadable and not live streams.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadWithDefaults(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A record still marked as playing or streaming is stopped unless it belongs to
                // the service's current item in this playlist.
                if (!playingThis || !isCurrent) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }
            }
            // Applies to every item, cached or not: the service's current item is marked STREAMING
            // or PLAYING by the streaming flag, or PAUSED; a stopped service leaves its record as
            // it is.
            if (playingThis && isCurrent) {
              if (activity.audioService.isPlaying()) {
                CacheItem.CacheState state;
                if (activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  state = CacheItem.CacheState.PLAYING;
                }
                activity.audioCacheService.setItemStatus(uri, state);
                dataChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                dataChanged = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the flag and file reconciliation runs, so playback
          // marks keep whatever value they had.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.audioCacheService.isItemDownloaded(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  dataChanged = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cache = activity.audioCacheService;
      }
      // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to Boolean.
      return new Boolean(dataChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dataChanged = (Boolean) result;
      // The rows are redrawn only after an uncancelled scan that changed at least one record.
      if (!isCancelled() && dataChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
   */
  private View trackInfoView;
  /**
   * The trackInfo strings hold the dialog content so it survives recreation through the saved
   * state; onPrepareDialog hides each section whose string is null or empty.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the dialog's OK or cancel. When restored as true, onCreate loads
   * the playlist with max age 0 instead of 24 hours.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info lookup is running or about to run; set before showDialog(DIALOG_PROGRESS),
   * saved as a Parcelable so a recreated activity restarts the lookup, and cleared when results
   * arrive or the lookup is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task, cancelled from the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose lookup called onError; a later lookup of the same uri skips
   * the network and shows empty info. volatile makes a write from another thread visible here.
   */
  volatile String lastBadUrl;

  /**
   * Clears the pending state at once and posts the dialog work through handler, which was created
   * with the activity, so dismissing the progress dialog and showing the info dialog run on that
   * thread whichever thread delivered the result.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo info) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler == null) return;
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_PROGRESS);
        String eol = System.getProperty("line.separator");
        // Without usable info only the track title is kept; otherwise the song title follows a
        // blank line, so track "Radio X" with song "Tune" reads "Radio X", empty line, "Tune", and
        // the status lines are built from the listener counts and bitrate.
        if (info == null || info == StreamInfo.empty()) {
          trackInfoTitle = track.title;
          trackInfoShoutcast = "";
        } else {
          trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + eol + eol + info.getSongTitle() : track.title;
          trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
              eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
              eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
              eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
              eol + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Album, artist and year are cleared for this dialog, so onPrepareDialog shows at most the
        // title, the status block and the description.
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoDescription = track.description;
        // New info starts at the top; only a dialog restored from saved state uses a stored scroll
        // offset.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
      }
    });
  }

  /**
   * True for any non-null uri other than the last failed one: after "u1" failed, "u1" gives false
   * and "u2" true, while a null uri gives false.
   */
  private boolean isNewBadUrl(String uri) {
    return uri != null && !uri.equals(lastBadUrl);
  }

  /**
   * OK and Cancel share one click listener, which must test which == BUTTON_POSITIVE; dismissing
   * by back or touching outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes for the storage permission request; onRequestPermissionsResult maps the first
   * three back to RingtoneManager types, and 50 identifies the write-settings screen's result in
   * onActivityResult.
   */
  private static final int MY_PERMISSIONS_SET_RINGTONE = 1;
  private static final int MY_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
  private static final int MY_PERMISSIONS_SET_ALARM = 3;
  private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;

  /**
   * Hold one sound request across the permission and settings round trips; -1 means none.
   * pendingRequestType receives the row index, not a sound type.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private PlayerType playbackSource = PlayerType.STREAM;

  /**
   * -1 until onCreate stores the app name resource id; share actions use it to name the app when a
   * track yields no text.
   */
  int defaultTitle = -1;
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_PROGRESS = 3;
  private Toast statusToast = null;
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private LocalBroadcastManager localBroadcastManager;
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
  private Playlist playlist;
  private int toolbarSwatchColor;
  private int tintColor = 0xdfffffff;

  private int toolbarTint = 0xdfffffff;

  private String statusText;

  /**
   * serviceBinding is set before bindService so onStart does not bind again while a connection is
   * pending; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh launch not started from the notification, and cleared once an
   * auto-play decision has been made in refreshTrackList or onServiceConnected.
   */
  private boolean shouldAutoPlay;
  /**
   * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared again
   * in onPause.
   */
  private boolean configChanging;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  private CacheRequest cacheHelper;

  /**
   * Shared preferences file holding the persisted shuffle and repeat choices, separate from the
   * activity-private getPreferences store that keeps the list scroll position.
   */
  private final static String PREFERENCES_FILE = "com.mivorio.dev665280.app722722.AudioActivity";
  /**
   * Takes the mode from the activity's playlist first, then from the bound service, and falls back
   * to SEQUENTIAL only when neither exists; a playlist whose shuffleMode is null yields null.
   */
  private Playlist.ShuffleMode currentPlaybackOrder() {
    Playlist.ShuffleMode order = null;
    if (order == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      order = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Shows the spinner by expanding the refresh action view; if the options menu is not built yet,
   * progressWhenReady defers this to onCreateOptionsMenu.
   */
  private void updateRefreshItem() {
    boolean delay = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      delay = false;
    }
    progressWhenReady = delay;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /**
   * The list travels through the manager's static current-playlist slot, set before startService
   * so the service finds it; the intent itself carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.action.SAVE", null,
        this, Radio235756_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235756_playlist.json");
    Radio235756_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Installs or updates the adapter, restores the scroll position written by savePosition, then
   * makes the one-time auto-play decision when the service is bound.
   */
  private void refreshTrackList() {
    if (recyclerView == null) return;
    // The adapter is created once with this activity as click and context-menu listener; later
    // calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio235756));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    // getPreferences(0) is this activity's private store; listIndex defaults to 0, the top row,
    // when nothing was saved.
    SharedPreferences settings = getPreferences(0);
    if (settings != null) {
      int firstMostVisiblePosition = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(firstMostVisiblePosition);
    }
    // Without a playlist or bound service the auto-play requests stay pending, and
    // onServiceConnected applies the same rule later.
    if (playlist == null || audioService == null) return;
    // A track index from the launching intent wins over shouldAutoPlay. Playback starts only if
    // the service is stopped or paused on another playlist, so a service paused on this list keeps
    // its position.
    if (autoPlayTrack >= 0) {
      boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !playingThis)) {
        playTrackAt(autoPlayTrack);
      }
      // Cleared whether or not playback started, so the intent's request is used at most once.
      autoPlayTrack = -1;
    } else if (!shouldAutoPlay) {
      return;
    } else {
      boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !playingThis)) {
        playTrackAt(0);
      }
    }
    // Reached only after one of the auto-play branches ran, so both requests are now spent.
    shouldAutoPlay = false;
  }

  /**
   * Moves the playlist's current index, gives the list to the service and sends its play action
   * with the index. recyclerView must exist, and a null item from the adapter or an unbound
   * service sends nothing.
   */
  private void playTrackAt(int where) {
    if (playlist != null) playlist.setCurrentIndex(where);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(where) : null;
    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", where);
      startService(intent);
      // Dropping the cached title view makes refreshControls rewrite the title from the service's
      // now-playing text.
      trackTitleView = null;
      // When not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
      // the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshControls();
      }
    }
  }

  private int autoPlayTrack = -1;

  /**
   * Binds the activity to AudioService, syncs playlists and applies any pending auto-play request
   * once the binder arrives.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service comes from the binder's serviceRef; the checks below allow audioService to be
      // null even though serviceBound is set.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshControls();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.start();
        }
      }
      // An empty or missing service list receives this playlist; a service already holding the
      // same playlist gives its copy to the activity and adapter so both share one object; any
      // other list is left playing.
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
          if (adapter != null) adapter.setPlaylist(pl);
        }
        // Same auto-play rule as refreshTrackList, for the case where the playlist was ready
        // before the service connected.
        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingThis);
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        } else if (shouldAutoPlay) {
          if (mayAutoPlay) playTrackAt(0);
          shouldAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache service reference is set here and used directly by MetadataLoadTask and the
      // context-menu cache actions.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // switchFile is called before loadAndMerge, so the merge of Radio235756_cache.dat happens
      // after audio_cache.dat is selected.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio235756_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // cacheHelper is dropped together with the connection.
      cacheHelper = null;
    }
  };

  // Toggles the elapsed time text on and off while playback is paused.
  private Blinker blinkController = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run flips the view, so one full on-off cycle takes two runs; blinkVisible holds the
      // visibility the next run applies.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and elapsed time once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position, and the time text then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Reposts itself only while the service is playing, so a pause or stop ends the loop
          // after at most one more run.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Radio235756.this.progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar the time view carries the repost instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(Radio235756.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Mirrors the service's broadcasts onto the controls and rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service plays this activity's playlist, so another
      // screen's playback never changes these controls.
      if (!isPlayingThisPlaylist()) return;
      if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
        // STATE holds a PlaybackState constant name; valueOf throws on null or unknown text.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Playing refreshes the controls, shows the pause button and stops the blink with the
          // time left visible.
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // The seek bar is looked up again because onStop nulls the field. The title is blanked
          // unless it already shows the no_track text.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing shows the service's now-playing text and resets the bar and time to the
          // start before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          // The play button returns and the time blinks; position updates stop because
          // progressUpdater reposts only while playing.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          default:
            break;
        }
        // After any recognised state the rows are redrawn so they reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, shown as the start.
          int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while the service is stopped, real text is blanked unless the
        // title is null or already no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a null message leaves the current title.
        final String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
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

  /**
   * Handles the return from the system write-settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // With the grant now present, a stored request moves on to the storage permission step;
    // without it the stored request is dropped.
    if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestType != -1) {
          requestPermissionAndSetSound(pendingRequestCode, pendingRequestType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    // super is still called for every request code, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play sends the playlist's current index, or 0 without a playlist, plus player type 3;
        // nothing happens until the service is bound.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
          startService(intent);
          getPlayerEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this list it changes the track; otherwise only the local current
        // index moves, without playback, and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
        if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or null mode
        // counts as OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Always returns "radio_event".
   */
  private static final String getPlayerEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The group id picks the action and the item id is the row index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 goes to super before any group is examined.
    if (index == -1) return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    Intent intent = null;
    switch (groupId) {
      // Sound requests need write-settings access first; without it the system screen is offered
      // and the request resumes in onActivityResult.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(MY_PERMISSIONS_SET_RINGTONE, index);
          } else {
            showWriteSettingsDialog(MY_PERMISSIONS_SET_RINGTONE, index);
          }
          return true;
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(MY_PERMISSIONS_SET_NOTIFICATION_SOUND, index);
          } else {
            showWriteSettingsDialog(MY_PERMISSIONS_SET_NOTIFICATION_SOUND, index);
          }
          return true;
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestPermissionAndSetSound(MY_PERMISSIONS_SET_ALARM, index);
          } else {
            showWriteSettingsDialog(MY_PERMISSIONS_SET_ALARM, index);
          }
          return true;
        }
        break;
      // Uses listening_to with the app name when the track yields no text; a failed lookup toasts,
      // leaves intent null and breaks to the final return true.
      case 4:
        if (shareMenuEnabled) {
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(index);
            if (track != null) {
              String text = buildNowPlayingText(track);
              if (text.length() == 0) {
                String where = AppInfo.getAppName(this, defaultTitle);
                text = getString(R.string.listening_to, where);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          // Only a built send intent is launched.
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Stores the item and opens the progress dialog; the lookup itself starts in onPrepareDialog
      // for DIALOG_PROGRESS.
      case 6:
        if (this.playlist != null) {
          AudioItem item1 = null;
          item1 = this.playlist.getItem(index);
          if (item1 != null) {
            item1.type.isLiveStream();
            pendingTrackItem = item1;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;
      // Download-and-play for downloadable non-live items: an immutable PendingIntent starts
      // AudioService with the index, playlist id, manager prefix, optional title and a nested
      // PendingIntent that reloads the saved playlist. It goes to the bound cache service, or
      // inside a DOWNLOAD intent with AUTOPLAY true when unbound.
      case 11:
        if (this.playlist != null) {
          AudioItem item1 = null;
          item1 = this.playlist.getItem(index);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist pl = this.playlist;
            String title = item1.title;
            Intent streamIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                null, this, AudioService.class);
            streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
                index);
            streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", pl.id);
            }
            streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                Radio235756_PlaylistManager.getPackagePrefix());
            if (title != null && !title.isEmpty()) {
              streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
            }
            Intent loadIntent = Radio235756_PlaylistManager.createLoadIntent(this,
                "Radio235756_playlist.json");
            streamIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent streamService = PendingIntent.getService(this, requestCode,
                streamIntent, PendingIntent.FLAG_IMMUTABLE);
            // A null PendingIntent shows an error toast; either way the menu event is consumed.
            if (streamService != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item1.uri, false, true, streamService);
              } else {
                intent = new Intent(
                    "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item1.uri);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                    streamService);
                this.startService(intent);
              }
              getPlayerEventName();
              getActivityTitleForAnalytics();
              return true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
      // Download without playback; the case returns true whenever a playlist exists, even when the
      // item was not downloadable.
      case 12:
        if (this.playlist != null) {
          AudioItem item1 = null;
          item1 = this.playlist.getItem(index);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadWithDefaults(item1.uri);
            } else {
              intent = new Intent(
                  "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                  item1.uri);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
              this.startService(intent);
            }
          }
          return true;
        }
        break;
      // Cancelling needs the bound cache service; without it the case breaks to the final return
      // true.
      case 13:
        if (this.playlist != null && audioCacheService != null) {
          AudioItem item1 = null;
          item1 = this.playlist.getItem(index);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.uri);
          }
          return true;
        }
        break;
      // Both ids start the row exactly as a row click does.
      case 14:
      case 15:
        playTrackAt(index);
        getPlayerEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only on the row that is the current track of the list the service
      // plays; otherwise nothing is sent.
      case 16:
        if (audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          this.startService(intent);
        }
        break;
      case 17:
        if (audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          this.startService(intent);
        }
        break;
      // Resets the stored progress to 0; for the service's current track the playback position is
      // reset too. Rows are redrawn only if something changed.
      case 18:
        if (audioService != null && this.playlist != null) {
          boolean changed = false;
          if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletion goes to the bound cache service, or a DELETE intent when unbound; a playlist
      // present always consumes the event.
      case 19:
        if (this.playlist != null) {
          AudioItem item1 = null;
          item1 = this.playlist.getItem(index);
          if (item1 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(item1.uri);
            } else {
              intent = new Intent(
                  "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                  item1.uri);
              this.startService(intent);
            }
          }
          return true;
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Cases that break, handled or not, report true, so the event does not reach super.
    return true;
  }

  /**
   * Builds the controls and list, restores saved dialog and menu state, reads auto-play requests
   * from the launching intent, and either builds the playlist from resources or asks the manager
   * to load it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio235756_activity_title);

    // The controls layout is inflated into the stub before the button lookups below.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler: this and later uses such as playTrackAt dereference
    // recyclerView without a null test.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Guarded so the resource lookup runs only while the field holds -1.
    if (defaultTitle == -1) {
      defaultTitle = AppInfo.getAppNameResId(this);
    }

    // Becomes true when the info dialog was open or a lookup was pending; it then selects max age
    // 0 for the playlist load below.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restored status text is written straight to the title view.
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent callingIntent = getIntent();
    if (callingIntent != null) {
      // AutoPlayTrack defaults to -1, meaning no track request.
      autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play only on a fresh launch not started from the notification; a recreated activity or
    // a notification tap keeps the service's state.
    shouldAutoPlay = savedInstanceState == null && !fromNotification;

    // When the manager is idle, expandable lists are loaded from the saved file and arrive by
    // broadcast, while fixed lists are built here from resources and shown at once.
    if (!Radio235756_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio235756_track_types, R.array.Radio235756_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age is 24 hours normally and 0 while track info is shown or being restored.
        startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
            24 * DateUtils.HOUR_IN_MILLIS : 0);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio235756/radio_playlist_722722_665280_235756";
        Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio235756_track_files,
            R.array.Radio235756_track_titles,
            R.array.Radio235756_track_descriptions, R.array.Radio235756_track_types);
        resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resources.shuffleMode = currentPlaybackOrder();
        resources.repeatMode = Playlist.RepeatMode.OFF;
        // Same path, modes and id as expandPlaylist uses, so both ways of building describe the
        // same playlist.
        resources.id = getClass().getName();
        playlist = resources.build();
        refreshTrackList();
      }
    } else {
      // While the manager is busy, a fresh start still works out refreshNeeded from resources; a
      // restored state keeps its saved flags.
      if (savedInstanceState == null) refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio235756_track_types, R.array.Radio235756_track_files);
      // An expansion already in progress turns the spinner on.
      if (Radio235756_PlaylistManager.isExpanding(this)) updateRefreshItem();
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

    // -1 makes applyToolbarTheme take its colour from the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater li = LayoutInflater.from(this);
        // The view is kept so onPrepareDialog and onSaveInstanceState can reach its child views.
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both dismiss paths clear showingTrackInfo so a closed dialog is not saved as
                // open.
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
      case DIALOG_PROGRESS: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling stops the lookup with interruption and forgets the pending item; removeDialog
        // drops the managed dialog so it is built afresh next time.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        return progress;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item stays in the action bar with its icon whenever showShareAction is set.
    if (showShareAction) {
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
    // The refresh item exists only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) updateRefreshItem();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup so its result does not reach a destroyed activity, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // Saves the scroll position first, then rebuilds the list through the manager.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getPlayerEventName();
        getActivityTitleForAnalytics();
        break;
      // Always answers with a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Prefers the service's now-playing text, then the playlist's current item, then the app
      // name; a remote current item has its uri appended.
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (nowPlaying.length() > 0) nowPlaying += " ";
            nowPlaying += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          String where = AppInfo.getAppName(this, defaultTitle);
          nowPlaying = getString(R.string.listening_to, where);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        break;
      }
      // The mode items leave result false so super still receives the event.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      // Without a playlist the repeat items also fall through to super.
      case R.id.repeat_mode_off:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
        else result = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else result = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else result = false;
        break;
      default:
        result = false;
    }
    // Returns true unless the event was unhandled here and super also declined it.
    if (!result && !super.onOptionsItemSelected(item)) {
      return false;
    }
    return true;
  }

  /**
   * Saves the list scroll position each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section is shown with its heading and divider only when its string is non-empty,
        // and hidden with them otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistDivider != null) artistDivider.setVisibility(View.GONE);
            if (artist != null) artist.setVisibility(View.GONE);
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumDivider = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumDivider != null) albumDivider.setVisibility(View.GONE);
            if (album != null) album.setVisibility(View.GONE);
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearDivider = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearDivider != null) yearDivider.setVisibility(View.GONE);
            if (year != null) year.setVisibility(View.GONE);
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
            if (shoutcast != null) shoutcast.setVisibility(View.GONE);
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
          final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // The scroll offset is applied after layout via post; returning early for a missing
              // scroll view skips nothing, as description is the last section.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView == null) return;
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
            if (description != null) description.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_PROGRESS:
        // The progress dialog starts the lookup: file or stream metadata for non-live items, a
        // stream resolve for live ones unless that uri failed last time.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            pendingTrackItem = item;
            // The info is shown for the item the lookup was started for.
            InfoCallback listener = new InfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                showTrackInfo(item, info);
              }
            };

            // Asset paths get the playlist folder as prefix when it is set, so folder "radio" and
            // uri "a.mp3" open "radio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTask = task;
              try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor sound = getAssets().openFd(path);
                task.execute(sound);
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(listener);
              pendingTask = task;
              task.execute(item.uri);
            }
          } else if (isNewBadUrl(item.uri)) {
            pendingTrackItem = item;
            StreamInfoTask2.ResolveListener listener = new StreamInfoTask2.ResolveListener() {
              @Override
              public void onResolved(StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }

              @Override
              public void onError(String url, int code) {
                // The failure reaches onResolved as StreamInfo.empty().
                lastBadUrl = url;
              }
            };
            StreamInfoTask2 task = new StreamInfoTask2(listener);
            pendingTask = task;
            task.execute(item.uri);
          } else {
            // A uri that failed last time shows the title without contacting the stream again.
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          // Posted because showDialog displays the progress dialog after this method returns; the
          // posted removal then closes it.
          if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS);
            }
          });
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * pendingRequestType carries the row index stored by requestPermissionAndSetSound.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MY_PERMISSIONS_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MY_PERMISSIONS_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Both pending values are cleared for every request code, including ones passed to super.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * For expandable playlists an EXPANDED status triggers a new expansion and SAVED a reload with a
   * 24-hour max age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Radio235756_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24 * DateUtils.HOUR_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being retained across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, lookup, status and menu state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only from a dialog that is showing; otherwise the key is omitted
    // and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four local receivers, each guarded so a second onStart
   * before onStop adds nothing; onStop reverses every step.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackSource = PodcastPreferences.getPlayerType(this);

    // The START intent binds with player type 3 and creates the service if needed.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache calls of the context menu and the cache check go to the bound cache service.
    if (!cacheServiceBound) {
      // cacheServiceBound takes bindService's return, so a failed bind is tried again on the next
      // onStart.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    refreshControls();
  }

  /**
   * Leaves the time visible, saves an expandable playlist, cancels the metadata task, unbinds,
   * unregisters, and drops cached views so they are looked up again after a restart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    // The save is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Radio235756_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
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
    // Removes a queued progressUpdater run so the loop stops while stopped.
    if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * -1 takes the text colour of the toolbar theme; any other value is used as the colour directly.
   */
  private void applyToolbarTheme(int background) {
    if (background == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        tintColor = color;
      }
    } else {
      int color = background;
      tintColor = color;
    }

    // toolbarTint is derived from tintColor through the theme, while the icons and texts below
    // receive tintColor itself.
    toolbarTint = tintColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(tintColor);
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(tintColor);
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Stores the request, then needs external storage write access. Already granted sets the sound
   * at once; otherwise the permission is requested, after a confirm dialog when a rationale is
   * due, and the result returns in onRequestPermissionsResult with the same code.
   */
  private void requestPermissionAndSetSound(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingRequestType = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // Declining or cancelling the rationale dialog drops the stored request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Radio235756.this,
                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                } else {
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    switch (requestCode) {
      case MY_PERMISSIONS_SET_RINGTONE:
        setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case MY_PERMISSIONS_SET_NOTIFICATION_SOUND:
        setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case MY_PERMISSIONS_SET_ALARM:
        setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * Stores the request and offers the system write-settings page for this package; the result
   * arrives as MY_PERMISSIONS_WRITE_SETTINGS in onActivityResult, which reads the stored values.
   */
  private void showWriteSettingsDialog(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingRequestType = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
              startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS);
            } else {
              pendingRequestCode = -1;
              pendingRequestType = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        });
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
   * PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.action.LOAD", null,
        this, Radio235756_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235756_playlist.json");
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Seeds the manager's slot with a list built from path, modes and id, and passes the resource
   * array ids for the service to fill it from.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235756.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio235756_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio235756/radio_playlist_722722_665280_235756";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = currentPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio235756_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio235756_track_files);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio235756_track_titles);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio235756_track_descriptions);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio235756_track_types);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235756_playlist.json");
    // The manager saves after expanding, and the spinner stays on until PLAYLIST_EXPANDED or an
    // expansion error.
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  /**
   * Writes the mode to both the local and the service lists and persists its enum name as
   * PLAYLIST_MODE; commit writes synchronously.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * The service gets the mode through its setter and the local list directly; REPEAT_MODE is
   * persisted the same way as PLAYLIST_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(PREFERENCES_FILE, 0);
  }

  /**
   * Reuses one Toast, so repeated messages change its text instead of creating a new toast each
   * time.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * Pause shows only while playing this list; exactly one of the two buttons is visible when both
   * exist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks in turn that storage is mounted, a playlist exists, the index is valid, the item is not
   * live, and a ringtone has phone support; each failure toasts and stops. Success hands item,
   * folder and type to SetRingtoneService.
   */
  private void setTrackAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtone needs a phone radio; notification and alarm sounds do not.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three RingtoneManager types used here have names; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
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

  /**
   * The view is found lazily because onStop and the Stopped broadcast may run before any lookup.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText keeps the text for onSaveInstanceState and for the Stopped checks, even when no
   * title view exists.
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

  /**
   * A -1 position, when no row is fully visible, becomes 0; the playback state name and current
   * index are stored with it.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * Gate used by the receivers and controls: true only when the bound service holds the same
   * playlist as this activity.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Acts only when the service plays this list. The title is rewritten only when the cached view
   * was dropped, and the progress loop is restarted after removing a queued run so this path
   * leaves at most one pending.
   */
  private void refreshControls() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * False without the cache service or a non-empty file name; otherwise checks the service's
   * cached path on disk.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void updatePlaylistInService(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // When the service list does not match the new one, it must at least be the same playlist,
        // or nothing is handed over.
        if (!current.matches((Object) playlist)) {
          if (!current.isSamePlaylist(newList)) {
            return;
          }
          int index = current.getCurrentIndex();
          // If the service list's index no longer points at the service's current item, the item
          // is searched in newList, then by uri; index 4 might become 2, and a miss gives -1,
          // which leaves newList's index as it was.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newList.indexOf(currentItem);
              if (index == -1) {
                index = newList.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so the rows show it correctly.
        newList.playbackState = audioService.getState();
      }
      // Reached also when the service had no playlist, so the new list is handed over in that case
      // too.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

}
