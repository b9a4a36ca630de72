/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * Commands go to the service as startService intents built from the action names it exposes, while
 * state is read directly from the bound instance. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by Radio202475_PlaylistManager, which reports back
 * through local broadcasts. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes both; most UI paths check audioService and playlist for null
 * because they can run before a bind completes. Context-menu actions set sounds behind permission
 * checks, share, show track info through dialogs 2 and 3, and drive the cache service.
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

public class Radio202475 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean enabled;
  /**
   * Static, so every instance shares one checker; isParentReachable asks it about "material".
   */
  private static MivorioActivity.ParentChecker parentChecker;

  static {
    enabled = true;
    parentChecker = new MivorioActivity.ParentChecker();
  }

  /**
   * Set from bindService's return value in onStart and by the cache connection callbacks; onStop
   * unbinds the cache service only while this is true.
   */
  private boolean cacheBound;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Starts at -1 so onCreate fills it from AppInfo.getAppNameResId; both share paths pass it to
   * AppInfo.getAppName for the fallback text.
   */
  int appColor = -1;
  private Toast toast;
  /**
   * Cancelled and cleared in onStop so a running cache check does not outlive the activity's
   * stopped state.
   */
  private PlaylistCacheTask metadataTask;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheRequest cacheRequest;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * Non-null only after onCreateOptionsMenu keeps the refresh item; while it is null,
   * startRefreshAnimation records the request in refreshPending instead.
   */
  private MenuItem refreshMenuItem;
  /**
   * Pending sound request: 1, 2 or 3 for ringtone, notification or alarm, with
   * permissionRequestIndex holding the playlist position. Both are -1 when nothing is pending, and
   * they carry the request across the permission dialog or the system settings screen.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestIndex = -1;
  private int toolbarColor;
  private int textColor;
  private int tintColor;
  /**
   * serviceBinding is true from bindService until onStop; serviceBound follows the connection
   * callbacks. onStart tests both so a second start does not bind twice, and onStop unbinds when
   * either is set.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Gate the matching context-menu items and their handlers; each item is added and acted on only
   * while its flag is true.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareAsAction;
  /**
   * Toggled on each blink tick; it gives the visibility the next tick applies.
   */
  private boolean blinkOn;
  /**
   * Created in the constructor, so it posts to the thread that built the activity; task callbacks
   * use it to change dialogs after the current callback returns.
   */
  private final Handler handler;
  private boolean refreshPending; // need to start action bar animation
  private boolean refreshNeeded; // this activity needs to show the refresh action
  private String statusText; // what the status area is showing
  /**
   * True while dialog 2 is open; OK and cancel clear it, and it is saved so a recreated activity
   * can bring the dialog back.
   */
  boolean showingTrackInfo;
  private boolean playFirstOnLoad; // play first track in playlist after data loads
  private boolean playlistExpandable; // the playlist data needs to be expanded
  protected RecyclerView recyclerView;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * Restored from the saved state and reapplied when dialog 2 is prepared; showTrackInfo resets it
   * to 0 for new info.
   */
  int trackInfoScrollY; // scroll position - for retaining instance
  /**
   * Filled by setTrackInfo, read by onPrepareDialog for dialog 2, and saved in onSaveInstanceState
   * so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrack; // track whose info dialog was requested
  /**
   * The running info query; cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * The value stored is the stream URL whose info query reported an error, so onPrepareDialog can
   * skip asking the same URL again.
   */
  volatile String lastBadHtml; // HTML that gave an error - see isNewBadHtml()
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Taken once from the "AutoPlayTrack" intent extra; after an autoplay attempt it goes back to -1
   * so it is not replayed.
   */
  private int autoPlayTrack;
  /**
   * May be replaced by the service's own instance when both hold the same playlist, so index
   * changes made here reach the playing list.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Re-read from PodcastPreferences on each onStart; STREAM is only the default before that.
   */
  private PlayerType playerType;
  private AudioCacheService audioCacheService;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  /**
   * Recorded in onCreate; -1 until then.
   */
  private int displayRotation;
  private Blinker blinkRunner; // makes the time text blink while paused
  private Runnable progressUpdater; // updates progress when playing

  /**
   * Sets the defaults and builds the two service connections and the two timed runnables. The
   * Handler made here takes the current thread's Looper, so the activity must be constructed on a
   * thread that has one, as the framework's main thread does.
   */
  public Radio202475() {
    permissionRequestCode = -1; // default is "not asking for permission"
    permissionRequestIndex = -1;

    playerType = PlayerType.STREAM;
    toast = null;
    textColor = -536870913;
    tintColor = -536870913;
    serviceBound = false;
    serviceBinding = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareAsAction = true; // put the share function onto the action bar?
    blinkOn = false;
    handler = new Handler(); // for callbacks to the UI thread
    displayRotation = -1; // display rotation at creation
    autoPlayTrack = -1; // index of track to play automatically
    audioServiceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName arg0, IBinder service) {
            // The binder must be a ServiceBinder; binding to a service that returns another
            // IBinder would fail this cast.
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can come back null, which is why the steps below test audioService
            // again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            isTimeShown();
            // updateNowPlaying does nothing unless the service plays this activity's playlist, so
            // a service busy with another list keeps the current labels.
            updateNowPlaying(); // also updates the play/pause buttons
            // If we're paused, then blink the time text to
            // ensure the blinking state is set correctly.
            if ((audioService != null)
                && isPlayingPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
              startBlinking();
            }
            // Make sure the service knows about this playlist.
            if ((playlist != null) && (audioService != null)) {
              // Reconcile the two playlists: a non-empty service list that is the same playlist is
              // adopted here, an empty or missing one is replaced by ours, and a different
              // non-empty list is left playing untouched.
              Playlist serviceList = audioService.getPlaylist();
              if (serviceList != null && serviceList.size() != 0) {
                if (playlist.isSamePlaylist(serviceList)) {
                  // Adopting the service's object means later index changes, such as those in
                  // playTrack, act on the list the service plays.
                  playlist = serviceList;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(isCacheSupported());
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                  }
                }
              } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(isCacheSupported());
              }
              // Taken after the possible setPlaylist, so when the service had no list and just
              // received ours this is true.
              boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
              // An explicit track wins over playFirstOnLoad. It starts only if the service is
              // stopped, or paused on another playlist; for example with autoPlayTrack 2 and the
              // service paused on this list, nothing plays and the paused track stays.
              if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                  playTrack(autoPlayTrack);
                }
                // Both requests are cleared after one attempt, whether or not a track started.
                autoPlayTrack = -1;
                playFirstOnLoad =
                    false; // we don't want to do this if we're playing a specific track
                return;
              }
              // The same stopped-or-paused-elsewhere rule applies to starting at track 0.
              if (playFirstOnLoad) {
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                  playTrack(0);
                }
                playFirstOnLoad = false;
              }
            }
          }

          @Override
          public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
          }
        };
    cacheServiceConnection =
        new ServiceConnection() {
          @Override
          public final void onServiceConnected(ComponentName arg0, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this activity's own metadata file is
            // merged after it.
            audioCacheService.switchFile(
                "audio_cache.dat"); // fixed name used by all cache files without project ID
            audioCacheService.loadAndMerge(
                "Radio202475_cache.dat"); // load metadata for this cache file
          }

          @Override
          public final void onServiceDisconnected(ComponentName arg0) {
            // cacheRequest belongs to the lost binding, so it is dropped with it.
            cacheBound = false;
            cacheRequest = null;
          }
        };
    // Each tick flips the time text; starting with blinkOn false, the first tick hides it and the
    // next shows it again. stopBlinking forces it visible afterwards.
    blinkRunner =
        new Blinker(
            new Runnable() {
              @Override
              public final void run() {
                if (timeCurrentView != null) {
                  timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                  blinkOn = !blinkOn;
                }
              }
            });
    // Reads the service position on each run and reschedules itself 1000 ms later only while the
    // service is playing, so a pause or stop ends the loop by itself. With a seek bar it posts on
    // the bar, otherwise on the time text.
    progressUpdater =
        new Runnable() {
          @Override
          public final void run() {
            if (audioService != null) {
              if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the text shows "0:00" instead of
                // a formatted time.
                if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
                } else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
                }
              } else {
                isTimeShown();
                int position = audioService.getPosition();
                if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
                } else {
                  setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(this, 1000);
                }
              }
            }
          }
        };
  }

  // Fixed capabilities of this player type.
  private static boolean isSeekSupported() {
    return false;
  }

  private static boolean isTimeShown() {
    return true;
  }

  private static boolean isNowPlayingShown() {
    return true;
  }

  private static boolean isCacheSupported() {
    return false;
  }

  /**
   * Both playlist-manager receiver branches apply this to each list they install, so a loaded list
   * starts with repeat OFF whatever REPEAT_MODE setRepeatMode stored.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Builds the share text for a track. Title "Song", album "Live", year "1999" and no artist give
   * "Song (Live, 1999)"; for a web address, a space and the URL follow. A track without a title uses
   * its URL alone, and a null track leaves info empty. A non-empty result goes through the
   * listening_to format string; an empty one gives "".
   */
  private String buildNowPlayingText(AudioItem track) {
    // Build the full status text.
    String info = "";
    if (track != null) {
      String title = track.title;
      // Streams without a title fall back to their URL alone; album, artist and year are ignored
      // in that case.
      if ((title == null) || (title.length() <= 0)) {
        // streams and live streams will not have a title
        String url = track.uri;
        if ((url != null) && (url.length() > 0)) {
          info = track.uri;
        }
      } else {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parts are joined with ", " inside the parentheses; for example only artist "Band" gives
        // "Song (Band)", and album "Live" with year "1999" gives "Song (Live, 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          info = title + " (";
          if (hasAlbum) {
            info += album;
          }
          if (hasArtist) {
            if (hasAlbum) {
              info += ", ";
            }
            info += artist;
          }
          if (hasYear) {
            if (hasAlbum || hasArtist) {
              info += ", ";
            }
            info += year;
          }
          info += ")";
        } else {
          info = title;
        }
        // Only titled tracks get the URL appended here, since an untitled track's text already is
        // its URL.
        if (track.isRemote()) {
          if (info.length() > 0) {
            info += " ";
          }
          info += track.uri;
        }
      }
    }
    // An empty result stays empty so callers can substitute the app-name share text.
    info = info.length() == 0 ? "" : getString(R.string.listening_to, info);
    return info;
  }

  /**
   * soundType 1, 2 or 3 also serves as the permission request code, so onRequestPermissionsResult
   * can map the answer back to the same sound type. The request is recorded first so the dialog
   * and permission callbacks know what to retry. Only storage access is checked here; callers
   * check WRITE_SETTINGS beforehand.
   */
  private void setSoundWithPermission(int soundType, int index) {
    permissionRequestCode = soundType;
    permissionRequestIndex = index;
    // First see if we have permission to write to external storage.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission. Should we explain why?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog asks again with the stored code on OK; Cancel or backing out clears
        // the pending request so nothing retries later.
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Radio202475.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
              }
            });
      } else {
        // The answer arrives in onRequestPermissionsResult, which reads the track position from
        // permissionRequestIndex.
        ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }
    } else {
      // We already have permission
      switch (soundType) {
        case 1:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the immediate attempt so onActivityResult will not repeat it.
      permissionRequestCode = -1;
      permissionRequestIndex = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist file, accepting it up to maxAgeMillis old.
   * The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
   * expands the list from resources in the second case.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Have the playlist manager load the playlist.
    Intent intent =
        new Intent(
            "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.action.LOAD",
            null,
            this,
            Radio202475_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
        "Radio202475_playlist.json");
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Clears the pending state at once, then posts the dialog swap so it runs after the current
   * callback returns.
   */
  private void showTrackInfo(final AudioItem track, final StreamInfo info) {
    infoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              // Removing dialog 3 rather than dismissing it makes the next showDialog(3) build a
              // fresh one and run onPrepareDialog again.
              removeDialog(3);
              setTrackInfo(track, info);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              // Dialog 2 is created once; onPrepareDialog fills its sections from the fields just
              // set each time it is shown.
              showDialog(2);
            }
          });
    }
  }

  /**
   * Only the title, stream status and description are filled. Artist, album and year are always
   * cleared, so their sections in the track info dialog stay hidden. With a song title, the title
   * becomes the title, two line separators, then the song title. The stream status is five lines:
   * online state, current/unique listeners, peak, max and bitrate.
   */
  private void setTrackInfo(AudioItem track, StreamInfo info) {
    String shoutcast;
    // The empty sentinel is compared by identity; it and null both give the plain title and no
    // stream status.
    if (info != null && info != StreamInfo.empty()) {
      String ls = System.getProperty("line.separator");
      // For example title "Jazz FM" and song title "Tune" give "Jazz FM", a blank line, then
      // "Tune".
      trackInfoTitle =
          info.getSongTitle().length() > 0
              ? track.title + ls + ls + info.getSongTitle()
              : track.title;
      // Any nonzero status counts as online.
      shoutcast =
          getString(
                  info.status != 0
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)
              + ls
              + getString(
                  R.string.metadata_current_listeners,
                  info.currentListeners,
                  info.uniqueListeners)
              + ls
              + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + ls
              + getString(R.string.metadata_max_listeners, info.maxListeners)
              + ls
              + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = track.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument; the
   * cancel listener covers back presses and outside touches.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener okHandler,
      DialogInterface.OnCancelListener cancelHandler) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okHandler)
        .setNegativeButton(android.R.string.cancel, okHandler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
  }

  // Replace the play/pause button with the other one.
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when the service is playing this activity's playlist; if it
    // plays another list the play button stays visible.
    boolean showPause = isPlaying && isPlayingPlaylist();
    // Buttons are looked up lazily because this can run before the controls stub has been
    // inflated.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the path is empty; otherwise the path is mapped
   * through getCachedPath and checked on disk.
   */
  private boolean isCachedFileExisting(String path) {
    return (audioCacheService != null)
        && (path != null)
        && (path.length() > 0)
        && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * A null URL counts as not new, so it is never queried; a URL equal to the last failed one also
   * returns false.
   */
  private boolean isNewBadHtml(String html) {
    // Tell the caller whether the HTML differs from the last bad HTML.
    boolean isNew = (html != null) && !html.equals(lastBadHtml);
    return isNew;
  }

  /**
   * Records the request, then offers the system write-settings screen for this package with
   * request code 50. onActivityResult checks canWriteSettings on return and continues through
   * setSoundWithPermission, which then checks storage access; Cancel clears the request.
   */
  private void requestWriteSettingsWithPermission(int soundType, int index) {
    permissionRequestCode = soundType;
    permissionRequestIndex = index;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                Radio202475.this.startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
          }
        });
  }

  // Keeps the service's playlist state in line with a newly loaded playlist.
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // Without a service or a new list nothing happens, and the service keeps whatever it holds.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // With no service list there is no index to carry over, so the new list is handed over as it
      // is.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // At both call sites the playlist field already holds newPlaylist, so this compares the
        // service's list with the new one.
        if (!servicePlaylist.matches((Object) playlist)) {
          // A different playlist is left alone: the method returns before setPlaylist, so playback
          // of another list is not replaced.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The carried index is the service's own index if it still points at the current item;
          // otherwise the current item is looked up in the new list, first as an item and then by
          // URI. For example, item X at service index 4 that now sits at position 2 of the new
          // list yields 2.
          int newPlaylistIndex = servicePlaylist.getCurrentIndex();
          if ((newPlaylistIndex == -1)
              || !AudioItem.areSame(
                  servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newPlaylistIndex = newPlaylist.indexOf(currentItem);
              if (newPlaylistIndex == -1) {
                newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newPlaylistIndex = -1;
            }
          }
          // An index of -1 or one outside the new list keeps the new list's own current index.
          if (newPlaylist.isValidIndex(newPlaylistIndex)) {
            newPlaylist.setCurrentIndex(newPlaylistIndex);
          }
        }
        // The service's playback state is copied so buttons and blinking reflect what is really
        // playing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void savePlaybackState() {
    // Remember the list position and the playback state.
    if (layoutManager != null) {
      // The first fully visible row is stored, or 0 when no row is fully visible;
      // updatePlaylistView scrolls back to it.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      // Stored in the activity's private preferences, which updatePlaylistView reads back; it runs
      // from onPause and before a refresh.
      SharedPreferences settings = getPreferences(0);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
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

  private void showToast(String status) {
    // Show the given status message as a toast. Only one toast at a time
    // can be active.
    if ((status != null) && (status.length() > 0)) {
      // One Toast is reused, so a new message replaces the one on screen instead of queueing
      // behind it.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(status);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the activity's list and to the service's list, which may be the same
   * object, then stores it under PLAYLIST_MODE in the shared audio preferences. Menu calls pass a
   * null message and so show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter, the activity's list through its field, and the
   * choice is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void applyThemeColors(int color) {
    int theme;
    // With no color given, take the text color from the toolbar theme.
    if (color == -1) {
      theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    // Default the tint color to the text color, then blend it with the toolbar theme.
    tintColor = textColor;
    // The tint starts as the text color and is blended with the toolbar theme when one is set.
    theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
    }
    ImageView btn = (ImageView) findViewById(R.id.play);
    if (btn != null) {
      // SRC_IN keeps the icon's shape and paints it in the text color.
      btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    btn = (ImageView) findViewById(R.id.pause);
    if (btn != null) {
      btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(textColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(textColor);
    }
    btn = (ImageView) findViewById(R.id.stop);
    if (btn != null) {
      // Make the image button's image match the text.
      btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
   * telephony for ringtones. The work is then handed to SetRingtoneService with the item, folder
   * and RingtoneManager type, and its result comes back as a broadcast to SetRingtoneReceiver.
   * type must be one of the three RingtoneManager types, since getSoundTypeName throws for others.
   */
  private void setTrackAsSound(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        // An index of -1, as left by a cleared request, is invalid here and ends in the "could not
        // get selected item" toast.
        AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (track != null) {
          // Live streams can't be set as sounds.
          if (track.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
          } else {
            // Notification and alarm sounds need no phone; only a ringtone does.
            if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra(
                  "com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", track);
              intent.putExtra(
                  "com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra(
                  "com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
              this.startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Several callers use this as a gate, so a missing service or playlist counts as not playing
   * this list.
   */
  private boolean isPlayingPlaylist() {
    // Return true if the service's playlist is the one this activity holds.
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    Playlist serviceList = audioService.getPlaylist();
    boolean isSame = playlist.isSamePlaylist(serviceList);
    return isSame;
  }

  private void setTimeText(String str) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(str);
    }
  }

  /**
   * The activity's list gets the new index first, so the service receives it with setPlaylist. The
   * track is read through the adapter; with no adapter item or no service, only the index moves.
   * When the service is not bound, the play intent itself is bound and onServiceConnected
   * refreshes the UI; otherwise updateNowPlaying does it here.
   */
  private void playTrack(int index) {
    // Start playback of the given track in the playlist.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackInfo = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if ((trackInfo != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
      startService(playIntent);
      // updateNowPlaying reloads the title only while trackTitleView is null, so clearing it makes
      // the new track's text appear.
      trackTitleView = null; // force a refresh of the title text
      if (!serviceBound) {
        // The service isn't bound. Do so now.
        serviceBinding = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // Since we're not binding to propagate the current state, we have to do it here.
      updateNowPlaying(); // also updates the play/pause buttons
    }
  }

  /**
   * statusText is saved with the instance state and compared with the no_track text by the audio
   * receiver.
   */
  private void setTrackTitle(String title) {
    // Save the title so we can restore it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Callers pass only the three RingtoneManager types; anything else fails loudly here.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static String getEventName() {
    // Event name for analytics, e.g. "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a fresh playlist from the resource path and hands it to the manager through the static
   * setter, then asks the manager to expand and save it. The result comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the refresh animation that starts here.
   */
  private void refreshPlaylist() {
    // Have the playlist manager expand the playlist again and save it.
    Intent intent =
        new Intent(
            "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio202475_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio202475/radio_playlist_722722_665280_202475";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    // Set before startService so it is in place when the service handles the intent.
    Radio202475_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio202475_track_files);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio202475_track_titles);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio202475_track_descriptions);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio202475_track_types);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
        "Radio202475_playlist.json");
    // With this flag the manager writes the expanded list itself, which is why the EXPANDED branch
    // of the receiver saves nothing.
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    startRefreshAnimation();
  }

  /**
   * The first call creates the adapter with this activity as all three listeners; later calls swap
   * in the current list. The saved scroll position is restored each time.
   */
  private void updatePlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio202475));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore the saved list position.
    SharedPreferences settings = getPreferences(0);
    if (settings != null) {
      int position = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
    // Play after refreshing the playlist?
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstOnLoad) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(0);
        }
      } else {
        return;
      }
      // Reached after either autoplay branch, so playFirstOnLoad is cleared after one attempt.
      playFirstOnLoad = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(
        "com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Prefers the activity's list, then the service's mode, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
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

  private boolean canWriteSettings() {
    // From API 23 the write-settings grant is checked at run time; older releases grant it at
    // install.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasTelephony() {
    // If this is a Wifi-only tablet, then we can't set ringtones
    // at all.
    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      return (type != TelephonyManager.PHONE_TYPE_NONE);
    }
    return true;
  }

  /**
   * refreshPending is saved with the instance state, so an animation requested before recreation
   * starts once onCreateOptionsMenu provides the item.
   */
  private void startRefreshAnimation() {
    // If the menu item exists, then animate its icon. If not, configure
    // it to be animated if it ever appears.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  private void stopBlinking() {
    if ((blinkRunner != null) && (timeCurrentView != null)) {
      blinkRunner.stop();
      // The blinker can leave the text INVISIBLE, so it is forced visible after stopping.
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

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
   * Does nothing unless the service is connected and playing this activity's playlist. The title
   * is fetched only while trackTitleView is null, so text set by broadcasts is not overwritten. A
   * playing service also starts the one-second progress loop.
   */
  private void updateNowPlaying() {
    if ((audioService != null) && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String timeText;
        // -1 means the service has no position, shown as "0:00".
        if (position != -1) {
          timeText = TimeFormatter.format(position);
        } else {
          timeText = "0:00";
        }
        setTimeText(timeText);
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        // Without a current track only the time is reset; the title is left as it was.
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The current list goes to the manager through the static setter before the SAVE intent starts;
   * the PLAYLIST_SAVED reply needs no action here.
   */
  private void savePlaylistFile() {
    // Write out the playlist for later reloading.
    Intent intent =
        new Intent(
            "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.action.SAVE",
            null,
            this,
            Radio202475_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
        "Radio202475_playlist.json");
    Radio202475_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id the track index; onContextItemSelected decodes
   * both. Only a non-null track gets the info item, and the ringtone item also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Create the context menu for a track.
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio202475_activity_title);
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
    boolean available = parentChecker.isReachable(this, "material");
    return available;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 returns from the system's write-settings screen. If the
    // permission was given, repeat the action that asked for it.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both must still be set; a cancelled dialog resets them to -1, so a stale request is not
        // replayed.
        if ((permissionRequestCode != -1) && (permissionRequestIndex != -1)) {
          // Goes through setSoundWithPermission, so storage access is checked before the sound is
          // set.
          setSoundWithPermission(permissionRequestCode, permissionRequestIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Click the play, pause, or stop button.
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    Intent intent;
    int viewClicked = view.getId();
    // Play hands the activity's list to the service and starts its current index, or 0 without a
    // list, even when that track is already playing.
    if (viewClicked == R.id.play) {
      if (audioService != null) {
        // (Re)start playback of the current track in the current playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // The service's own action name and class keep the intent aimed at the instance that is
        // bound.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(
            "com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewClicked == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewClicked == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewClicked == R.id.prev) {
      // When the service plays this list it moves; otherwise only the list's current index moves
      // and the rows are redrawn to show it.
      if (isPlayingPlaylist()) {
        intent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Move to the previous item and refresh the view if we're not
        // playing in the context of this playlist.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewClicked == R.id.next) {
      if (isPlayingPlaylist()) {
        intent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Move to the next item and refresh the view if we're not
        // playing in the context of this playlist.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewClicked == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast tells the user the new
      // state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewClicked == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
      // counts as OFF.
      Playlist.RepeatMode repeatMode =
          (playlist != null) && (playlist.repeatMode != null)
              ? playlist.repeatMode
              : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case OFF:
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
   * The item id is the track index from onCreateTrackContextMenu; -1 belongs to no track and goes to
   * super. Sound items first need WRITE_SETTINGS, then setSoundWithPermission checks storage
   * access. Cases that break instead of returning fall through to the analytics calls at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int index = menuItem.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(menuItem);
    }
    Intent intent;
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      case 1: // set as ringtone
        if (ringtoneAllowed) {
          // WRITE_SETTINGS is checked before storage access; without it the settings screen is
          // offered first and the request resumes in onActivityResult.
          if (canWriteSettings()) {
            setSoundWithPermission(1, index);
          } else {
            requestWriteSettingsWithPermission(1, index);
          }
        }
        return true;
      case 2: // set as notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, index);
          } else {
            requestWriteSettingsWithPermission(2, index);
          }
        }
        return true;
      case 3: // set as alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, index);
          } else {
            requestWriteSettingsWithPermission(3, index);
          }
        }
        return true;
      case 4: // share
        if (shareAllowed) {
          intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              String text = buildNowPlayingText(track);
              // An empty share text falls back to the app-name message.
              if (text.length() == 0) {
                // If we don't have a track, share the current app.
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      case 6: // track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            track.type.isLiveStream();
            // Show the dialog that says we're getting the info.
            pendingTrack = track;
            showDialog(3);
          }
        }
        return true;
      // Builds a play PendingIntent carrying the index, playlist id, manager prefix, title and a
      // PendingIntent that reloads the playlist file, then asks the cache service to fire it once
      // the download finishes.
      case 11: // add this track to the cache and play it when the file's ready
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
            // Make the play intent that we fire once the download finishes.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            Intent playIntent =
                new Intent(
                    "com.mivorio.dev665280.app722722.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra(
                  "com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                Radio202475_PlaylistManager.getPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
            }
            Intent loadIntent =
                Radio202475_PlaylistManager.buildLoadIntent(this, "Radio202475_playlist.json");
            playIntent.putExtra(
                "com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            PendingIntent playPending =
                PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            // Without a play PendingIntent no download is started and the user sees an error
            // toast.
            if (playPending == null) {
              Toast.makeText(
                      this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            // The bound service is called directly; otherwise a DOWNLOAD intent starts the cache
            // service, which also carries the PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, true, playPending);
            } else {
              // Use an intent to cache the file. This launches the service if needed.
              intent =
                  new Intent(
                      "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playPending);
              startService(intent);
            }
            // break rather than return, so the download path ends in the analytics calls after the
            // switch.
            break;
          }
        }
        return true;
      case 12: // add this track to the cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadWithDefaults(track.uri);
              return true;
            }
            // Use an intent to cache the file. This launches the service if needed.
            intent =
                new Intent(
                    "com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
            this.startService(intent);
            return true;
          }
        }
        return true;
      case 13: // stop caching
        // Cancelling needs the bound service; without it the item is ignored.
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }
        return true;
      // Groups 14 and 15 both start the track and then reach the analytics calls.
      case 14:
      case 15: // play
        playTrack(index);
        break;
      case 16: // pause
        // Pause and stop act only when the service plays this list at this very index; otherwise
        // the item does nothing.
        if ((audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 17: // stop
        if ((audioService != null)
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 18: // forget the playback position
        // For the current track the service position is reset as well; for any other track only
        // the cache service's saved progress is set to 0. Rows are redrawn only if something was
        // reset.
        if ((audioService != null) && (playlist != null)) {
          boolean doRefresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            }
            doRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
            doRefresh = true;
          }
          if (doRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19: // delete the cache data for the selected track
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            // With the cache service bound the entry is deleted directly; otherwise a DELETE
            // intent starts the service to do it.
            if (audioCacheService != null) {
              audioCacheService.deleteCached(track.uri);
              return true;
            }
            intent =
                new Intent(
                    "com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", track.uri);
            this.startService(intent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs first, so the layout views looked up below are available.
    super.onCreate(savedInstanceState);
    localBroadcaster = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio202475_activity_title);
    // Put the controls layout into the ViewStub.
    ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The controls layout goes into the stub before the buttons are looked up; NO_ID keeps the
      // inflated layout's own id.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Wire our buttons to this activity's onClick() method.
    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) this.findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // rows keep a fixed size, so adapter changes do not trigger a new layout pass of the list
    // itself.
    recyclerView.setHasFixedSize(true); // View size doesn't depend on adapter size
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appColor == -1) {
      appColor = AppInfo.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // Saved-state keys must match those in onSaveInstanceState exactly; this one included.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A track whose info was still being fetched also counts as restoring, so the playlist load
      // below does not accept a day-old file.
      if (pendingTrack != null) {
        restoringTrackInfo = true;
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
      // Start the progress animation once the action bar is created?
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    boolean fromNotification;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Play the first item in the list once the data loads?
    playFirstOnLoad = (savedInstanceState == null) && !fromNotification;
    // Without a manager-held list, an expandable playlist is loaded through the manager, and a
    // plain one is built from the resource arrays at once.
    if (!Radio202475_PlaylistManager.isManaged(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Radio202475_track_types, R.array.Radio202475_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86400000 ms is one day; 0 is passed while the track info dialog is showing or being
        // restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // Build the playlist from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio202475/radio_playlist_722722_665280_202475";
        expander =
            expander.fromResources(
                this,
                R.array.Radio202475_track_files,
                R.array.Radio202475_track_titles,
                R.array.Radio202475_track_descriptions,
                R.array.Radio202475_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        playlist = expander.build();
        updatePlaylistView();
      }
    } else {
      // With a managed list only the refresh flags are set here; fresh launches recompute
      // expandability, restored ones keep the saved value.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this, R.array.Radio202475_track_types, R.array.Radio202475_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio202475_PlaylistManager.shouldRefresh(this)) {
        startRefreshAnimation();
      }
    }
    // Set the volume control so that it directly controls the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // Kept as the rotation at creation.
      displayRotation = display.getRotation();
    }
    // -1 takes the text color from the toolbar theme; onToolbarSwatchReady reapplies colors later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;
    LayoutInflater factory;
    android.support.v7.app.AlertDialog.Builder builder;
    switch (id) {
      case 2: // track info
        factory = LayoutInflater.from(this);
        // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        dlg =
            builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface arg0, int arg1) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();
        break;
      case 3: // getting track info
        dlg = new ProgressDialog(this);
        ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dlg).setIndeterminate(true);
        ((ProgressDialog) dlg)
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface arg0) {
                    // Cancelling stops the running query and removes the dialog so the next
                    // request builds a fresh one.
                    if (infoTask != null) {
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingTrack = null;
                      removeDialog(3);
                    }
                  }
                });
        break;
      default:
        return super.onCreateDialog(id);
    }
    return dlg;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The shareAsAction flag puts the Share item onto the action bar.
    if (shareAsAction) {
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
    // Show the refresh action only when the playlist can be refreshed.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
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

  @Override
  protected void onDestroy() {
    // A query still running would otherwise call back into a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  // Handle the selected action bar action.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Always shows the "no current track" toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position and state are saved before the refresh replaces the list.
        savePlaybackState();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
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

      case R.id.share:
        {
          String text = "";
          // Prefers the service's now-playing text, skipping the no_track placeholder, and appends
          // the URL of a remote track. This uses the service's track even when it belongs to
          // another playlist; without one, the list's current track is used.
          if ((audioService != null) && audioService.hasCurrentTrack()) {
            // The audio service has a track. Get its title.
            String title = audioService.getNowPlayingText();
            if ((title != null)
                && (title.length() > 0)
                && !title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
            AudioItem track = audioService.getCurrentItem();
            if ((track != null) && track.isRemote()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += track.uri;
            }
          } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            text = buildNowPlayingText(playlist.getCurrentItem());
          }
          if (text.length() == 0) {
            // If we don't have a track, share the current app.
            text = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
          }
          final Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          this.startActivity(sendIntent);
        }
        handled = true;
        break;

      // handled stays false for both shuffle items, so super also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        break;
    }
    // Super should get called for any unhandled menu items.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Runs on every pause, so the scroll position and state are stored before the activity may be
    // killed.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 3: // getting track info
        final AudioItem track = pendingTrack;
        // Without a pending track the dialog is removed in a posted runnable, so it happens after
        // showDialog has finished preparing it.
        if (track == null) {
          if (handler != null) {
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
          }
        } else if (track.type.isLiveStream()) {
          // Live streams query stream info unless the URL is the one that last failed; that URL
          // gets the empty info straight away.
          if (isNewBadHtml(track.uri)) {
            pendingTrack = track;
            StreamInfoTask2.ResolveListener liveListener =
                new StreamInfoTask2.ResolveListener() {
                  @Override
                  public void onResolved(StreamInfo info) {
                    showTrackInfo(track, info);
                  }

                  @Override
                  public void onError(String url, int code) {
                    // Stored so the same URL is not queried again while this activity lives or
                    // after a restore.
                    lastBadHtml = url;
                    // The failure reaches onResolved as StreamInfo.empty().
                  }
                };
            StreamInfoTask2 liveTask = new StreamInfoTask2(liveListener);
            infoTask = liveTask;
            liveTask.execute(new String[] {track.uri});
          } else {
            // Don't query twice for the same URL.
            showTrackInfo(track, StreamInfo.empty());
          }
        } else {
          pendingTrack = track;
          InfoCallback listener =
              new InfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                  showTrackInfo(track, info);
                }
              };
          // Assets are opened from the playlist folder when one is set; for example folder "music"
          // and URI "a.mp3" give "music/a.mp3".
          if (track.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try {
              String filename = track.uri;
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && !("".equals(folder))) {
                filename = folder + "/" + filename;
              }
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        showTrackInfo(track, StreamInfo.empty());
                      }
                    });
              }
            }
          } else {
            // Non-asset tracks that are not live streams are queried by URL.
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            infoTask = streamTask;
            streamTask.execute(new String[] {track.uri});
          }
        }
        break;

      case 2: // track info
        // Each section shows its heading, line and text only when the value is non-empty;
        // otherwise all three are hidden.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(
                (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            // Don't show these things if we don't have the data to display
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            // Don't show these things if we don't have the data to display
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            // Don't show these things if we don't have the data to display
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
            // Don't show these things if we don't have the data to display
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Scroll back to the last-remembered position once the layout is done.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after the text is laid out; trackInfoScrollY is the
                // restored or reset value.
                scrollView.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }
            }
          } else {
            // Don't show these things if we don't have the data to display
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
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // If the request was granted, attempt the action again.
    switch (requestCode) {
      // Request codes 1 to 3 are the sound types passed from setSoundWithPermission. An empty
      // grantResults, as from an interrupted request, sets nothing.
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Don't come back and try to do this again.
    permissionRequestCode = -1;
    permissionRequestIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status starts a new expansion and a SAVED one
    // reloads the file, accepting one that is up to one day old.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Radio202475_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending track is written only when set; onCreate then reads null for the missing key.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Remember the scroll position of the track info dialog.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // These keys must match the ones onCreate reads.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService only when no bind is done or under way, and to AudioCacheService. The
   * four receivers are registered through LocalBroadcastManager, so only broadcasts from this
   * process arrive. The null checks keep a second onStart from registering twice, and onStop
   * unregisters and clears them.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Re-read on each start so preference changes apply after returning.
    playerType = PodcastPreferences.getPlayerType(this);
    // Make sure the service is bound.
    if (!this.serviceBound && !this.serviceBinding) {
      // Set before bindService so a repeated onStart does not bind again while the connection is
      // pending.
      serviceBinding = true;
      Intent intent =
          new Intent(
              "com.mivorio.dev665280.app722722.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
      this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache calls of the context menu and the cache check go to the bound cache service.
    if (!cacheBound) {
      // Taking the return value means a failed bind leaves cacheBound false, and the next onStart
      // tries again.
      cacheBound =
          bindService(
              new Intent(this, AudioCacheService.class),
              cacheServiceConnection,
              Context.BIND_AUTO_CREATE);
    }
    // Install a broadcast listener so we can update the play/pause buttons.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcaster.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // Install a broadcast listener for the ringtone service.
    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    // Install the receiver that manages the playlist.
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Install a broadcast listener for the cache service.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcaster.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // In case playback is active at launch, update the view so there's
    // a track name and playback time showing.
    updateNowPlaying();
  }

  /**
   * Mirrors onStart: unbinds, unregisters the receivers, drops cached views so they are looked up
   * again, and stops the refresh animation. An expandable playlist is written out first, unless
   * the manager is already saving or expanding it.
   */
  @Override
  protected void onStop() {
    super.onStop();
    stopBlinking();
    // Skipped when the manager reports the list already saved.
    if (playlistExpandable && !Radio202475_PlaylistManager.isSaved(this)) {
      // Save the playlist so we can retrieve it later.
      savePlaylistFile();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    // A bind still pending is unbound as well, so no connection arrives after stop.
    if (serviceBound || serviceBinding) {
      this.unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcaster.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcaster.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcaster.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (cacheBound) {
      this.unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcaster.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Clearing the cached views makes the next updateNowPlaying and progress run look them up
    // again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means the swatch has no color, so the controls keep their background.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // The swatch text color may be -1, which applyThemeColors treats as taking the color from the
    // toolbar theme.
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED install the new list, sync it with the
   * service and show it; NOT_LOADED falls back to expanding from resources; ERROR stops the
   * animation when expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Replace the player's playlist if it has none or the same one.
        boolean isCurrent =
            (audioService != null)
                && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        // getShuffleMode still reads the old list here, before the field is replaced, so the
        // shuffle choice carries over to the new list.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio202475_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updatePlaylistView();
          // A loaded list is written back through the manager; the EXPANDED branch skips this
          // because the manager saves after expanding.
          savePlaylistFile();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekSupported();
          isTimeShown();
          updateNowPlaying();
          // If we're paused, then blink the time text to ensure the
          // blinking state is set correctly.
          if ((audioService != null)
              && isPlayingPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // The playlist wasn't loaded, so expand it instead.
        refreshPlaylist();
      } else if ("com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isCurrent =
            (audioService != null)
                && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio202475_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updatePlaylistView();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Stopped even when no list arrived, so the animation does not keep running.
        stopRefreshAnimation();
      } else if (!"com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
          && "com.mivorio.dev665280.app722722.Radio202475.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        // The status name is parsed with valueOf, which throws for a name that is not a
        // PlaylistStatus constant.
        String statusText =
            intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only an expansion error ends the refresh animation; load and save errors leave it as
            // it is.
            case ERROR_EXPANDING:
              // Remove the "refreshing" animation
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
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Keeps the controls in step with the service's broadcasts. Anything is dropped unless the
   * service is connected and playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Ignore broadcasts about other playlists.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra makes valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows the pause button and zeroes the progress before any position arrives.
          case Preparing:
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

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopped clears the title unless it already shows the no_track text.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            isSeekSupported();
            isTimeShown();
            // updateNowPlaying restarts the one-second progress loop for the playing track.
            updateNowPlaying();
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
        // Any state change redraws the rows, so per-track indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int newSeekPosition =
              intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newSeekPosition);
          setTimeText(TimeFormatter.format(newSeekPosition));
        } else {
          isTimeShown();
          int newSeekPosition =
              intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(newSeekPosition));
        }
      } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        isNowPlayingShown();
        String title =
            intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
        // Don't replace other text in the label with the text sent on stop.
        if ((title != null) && (title.length() != 0)) {
          if ((audioService != null)
              && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      } else if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
        // A missing message leaves the title as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items up to date.
  final class PlaylistCacheTask extends AsyncTask<Object, Integer, Object> {
    /**
     * Must be set before execute, since doInBackground reads it without a null check.
     */
    Radio202475 activity;

    @Override
    protected final Object doInBackground(Object... args) {
      Playlist list = activity.playlist;
      boolean changed = false;
      // Needs both a playlist and a bound cache service; otherwise nothing changes and false is
      // returned.
      if ((list != null) && (activity.audioCacheService != null)) {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // True when the service plays this list; only then is its current item compared with
          // each track.
          boolean isPodcast = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack =
              isPodcast ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int did = 0; (did < count) && !isCancelled(); did++) {
            AudioItem track = activity.playlist.getItem(did);
            if (track == null) {
              continue;
            }
            String url = track.uri;
            boolean isCurrentTrack = track.isSameAs(currentTrack);
            if (activity.audioCacheService.isItemDownloaded(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              // A flagged item keeps its flag only while caching is enabled and its file exists;
              // for example a deleted file clears the flag and marks the list changed.
              if (cacheItem.downloaded) {
                // Unflag items that aren't kept or whose file is gone.
                if (!(keepCached && activity.isCachedFileExisting(cacheItem.fileName))) {
                  activity.audioCacheService.setItemFlag(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Resume queued downloads if allowed; stop items that are no
              // longer playing.
              CacheItem.CacheState state = cacheItem.state;
              // Queued downloads resume only when auto-download is enabled.
              if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                if (track.isDownloadable() && !track.type.isLiveStream()) {
                  activity.audioCacheService.downloadWithDefaults(track.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING
                      || state == CacheItem.CacheState.STREAMING)
                  && (!isPodcast || !isCurrentTrack)) {
                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // Update the item state for the track that's playing now.
            if (isPodcast && isCurrentTrack) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemStatus(url, newState);
              changed = true;
            }
          }
        } else {
          // Check just the cached files
          int count = activity.playlist.size();
          for (int did = 0; (did < count) && !isCancelled(); did++) {
            AudioItem track = activity.playlist.getItem(did);
            if (track == null) {
              continue;
            }
            String url = track.uri;
            if (activity.audioCacheService.isItemDownloaded(url)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
              if (cacheItem.downloaded) {
                if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemFlag(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (keepCached && activity.isCachedFileExisting(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(url, true);
                } else {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object results) {
      Boolean wasChanged = (Boolean) results;
      // Runs on the UI thread; rows are redrawn only when something changed and the task was not
      // cancelled.
      if (!this.isCancelled() && wasChanged && (activity.recyclerView != null)) {
        // Notify the view that it changed.
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
