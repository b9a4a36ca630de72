/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with AudioCacheService bound alongside for download and cache calls. The list is built either
 * straight from resource arrays or, when those arrays mark it as expandable, by
 * Radio235746_PlaylistManager, which loads, expands and saves it as a JSON file and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist field. onStart binds
 * both services and registers the four receivers, and onStop undoes all of it. onServiceConnected
 * reconciles the activity's playlist with the service's and may start playback once.
 * AudioServiceReceiver keeps the title, time, seek bar and play/pause buttons in step with the
 * service, but only while the service plays this same list, and the track context menu leads to
 * sharing, a track info dialog filled by background tasks, and setting a track as a ringtone,
 * notification or alarm sound after the permission steps.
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
 * Acts as the click listener for the transport controls, and as PlaylistAdapter's track click and
 * context menu listener, so the adapter calls back into onTrackClick and onCreateTrackContextMenu;
 * onClick also handles prev, next, shuffle and repeat ids.
 */
public class Radio235746 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so every use checks
   * it for null; it still holds its last value after onServiceDisconnected, which only clears
   * serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService in onStart, and cleared after unbinding in onStop or
   * on disconnect; onStart checks it so the cache service is not bound twice.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop; while running, its loop checks isCancelled before each track.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the info dialog (id 2) shows; onSaveInstanceState writes them
   * and onCreate reads them back, so after recreation the dialog reappears with the same text and
   * scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) shows. It is set before
   * showDialog(3), read in onPrepareDialog, cleared when the result arrives, and saved as
   * GettingTrackInfo so a recreated activity starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so cancelling the progress dialog and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * URL whose last stream info request failed; volatile because the StreamInfoTask2 listener
   * writes it while the UI code reads it through differsFromLastBadHtml.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list the playlist manager must expand; it decides
   * whether onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; whichever of
   * onServiceConnected and updatePlaylistView first has both a list and a service consumes it.
   */
  private boolean playOnStart;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
   * the spinner when it finds this flag set.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is set when the list is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be open; its OK button and its cancel both clear it,
   * and onCreate restores it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheRequest cacheObserver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate looks up the app name resource, which gives the fallback share text.
   */
  int appNameId = -1;
  /**
   * Together with pendingTrackIndex it carries a set-as-sound request (type 1, 2 or 3 plus the
   * track index) across the rationale dialog, the system settings screen and the permission
   * result; -1 means no request, and each end of that flow resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one on screen
   * instead of queueing another.
   */
  private Toast toast = null;
  /**
   * Starting colour only; applyControlColor overwrites both colour fields from the toolbar theme
   * or the swatch colour.
   */
  private int controlColor = -536870913;
  private int controlColorVariant = -536870913;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives; onStart checks both so it does not bind again while a connection is pending, and
   * onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blinker; true means the next tick makes the time text visible again.
   */
  private boolean timeBlinkOn = false;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted from task
   * callbacks run on the UI thread, where dialogs may be shown.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra of the launching intent, read only when there is no
   * saved state so a rotation does not start it again; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles playlists each time the audio service connects, whether onStart or playTrack made
   * the bind.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a ServiceBinder; serviceRef.get() may give null, which the checks below
      // allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Runs first so the title, time and buttons show the service's state before any playlist
      // handover.
      updatePlaybackViews();
      // A paused service on this same list starts the blinking time at once, as
      // AudioServiceReceiver does on a Paused broadcast.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already plays this list, the activity adopts the service's instance,
          // so the adapter shows the service's current index and state rather than those of a
          // separate copy.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no list, or an empty one, is given the activity's list, with
          // setAutoPlay(false).
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An AutoPlayTrack from the launching intent wins over playOnStart. Both are consumed so
        // that a later rebind does not start playback again. As in updatePlaylistView, playback
        // starts only when the service is stopped, or paused on another list.
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // The && binds before the ||, so this reads: stopped, or paused while on another list.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playOnStart = false;
          // Returning here keeps playOnStart from also playing track 0 once the intent's track has
          // been handled.
          return;
        }
        if (playOnStart) {
          if (canAutoPlay) {
            playTrack(0);
          }
          playOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service is set up on every connection: it switches to audio_cache.dat and then
      // loads and merges Radio235746_cache.dat, in that order.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio235746_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // cacheObserver is dropped together with the connection.
      cacheObserver = null;
    }
  };

  // Toggles the elapsed-time text on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // The view may not have been looked up yet; setTimeText fills the field lazily.
      if (timeCurrentView != null) {
        TextView view;
        int visibility;
        if (timeBlinkOn) {
          view = timeCurrentView;
          // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the text's space in the
          // layout, so the controls do not shift while the time blinks.
          visibility = 0;
        } else {
          view = timeCurrentView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  // Refreshes the seek bar and elapsed time once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; ProgressBar clamps setProgress(-1) into its
          // range, and the text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // The runnable reposts itself only while the service plays, so pausing or stopping ends
          // the loop without removing any callback.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the repost goes through the time
        // view instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(formatTime(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * This builds the share text: the title, then any non-empty album, artist and year in
   * parentheses separated by commas, then a space and the URI when isRemote() is true. For
   * title "Song", artist "Band", year "1999" and no album, it gives "Song (Band, 1999)".
   */
  private String describeNowPlaying(AudioItem item) {
    String type = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String albumStr = item.album;
        String artistStr = item.artist;
        String categoryStr = item.year;
        boolean albumValid = albumStr != null && albumStr.length() > 0;
        boolean artistValid = artistStr != null && artistStr.length() > 0;
        boolean categoryValid = categoryStr != null && categoryStr.length() > 0;
        // With none of album, artist or year set, the title stays bare, with no parentheses.
        if (albumValid || artistValid || categoryValid) {
          String details = title + " (";
          StringBuilder builder;
          if (albumValid) {
            String withAlbum = details + albumStr;
            // For example, album "A" and artist "B" give "Song (A, B"; a year, if present, follows
            // after another comma, and the closing parenthesis is added below.
            details = artistValid ? withAlbum + ", " + artistStr : withAlbum;
            if (categoryValid) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(categoryStr).toString();
            }
          } else if (!artistValid) {
            if (categoryValid) {
              builder = new StringBuilder();
              details = builder.append(details).append(categoryStr).toString();
            }
          } else {
            details = details + artistStr;
            if (categoryValid) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(categoryStr).toString();
            }
          }
          title = details + ")";
        }
        // Remote items get their URI after a space; a non-remote item keeps the decorated title
        // alone.
        type = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // An item with no title falls back to its URI, whether or not it is remote.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          type = item.uri;
        }
      }
    }
    // An empty result stays empty rather than being wrapped in the listening_to string, so callers
    // can substitute the app name.
    return type.length() == 0 ? "" : getString(R.string.listening_to, type);
  }

  /**
   * Storage step of the set-as-sound flow; when write-settings access is missing,
   * requestWriteSettingsPermission runs first and onActivityResult calls this method afterwards.
   */
  private void requestStoragePermissionThenSet(int requestType, int trackIndex) {
    // Stored before any dialog so the dialog callbacks and onRequestPermissionsResult can find the
    // request.
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When Android says a rationale is due, an explanation dialog comes first, and the system
      // request is made only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                // -2 is the negative (Cancel) button and -1 the positive (OK) button;
                // showPermissionDialog gives both the same listener.
                case -2:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  return;
                case -1:
                  ActivityCompat.requestPermissions(Radio235746.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                  return;
                default:
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  return;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    int type;
    // The permission is already held, so request types 1, 2 and 3 map to sound types 1, 2 and 4.
    // This is the same mapping onRequestPermissionsResult uses, and these are the values
    // getSoundTypeName accepts.
    switch (requestType) {
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        type = 2;
        setAsSound(trackIndex, type);
        break;
      case 3:
        type = 4;
        setAsSound(trackIndex, type);
        break;
      default:
        break;
    }
    // setAsSound has already been called synchronously, so the pending request is finished.
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
   * through unchanged (86400000, one day, or 0 from onCreate); the outcome comes back through the
   * manager broadcasts handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.LOAD", null,
      this, Radio235746_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235746_playlist.json");
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Last step of a stream info fetch: it clears the task state, then, on the UI thread, replaces
   * the progress dialog with the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    infoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // Posting moves the dialog calls onto the main thread, whatever thread delivered the result.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The managed progress dialog is removed before dialog 2 is shown, and the scroll offset
          // is reset so new info starts at the top.
          removeDialog(3);
          fillTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets the mode on the activity's list and on the service's list, which may be a different
   * object, then stores it under PLAYLIST_MODE in the shared file from getPrefs; menu callers pass
   * null to skip the toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist audioPlaylist;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    } else {
      audioPlaylist = null;
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = newMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Unlike shuffle, the service side goes through setRepeatMode. The choice is stored under
   * REPEAT_MODE, but PlaylistManagerReceiver sets a newly loaded or expanded list back to OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Fills the info dialog fields from the item and the optional stream status; artist, album and
   * year are blanked here, and only the tag callback in onPrepareDialog sets them afterwards.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String shoutcast;
    // Compared by reference with StreamInfo.empty(), so only that exact value, or null, counts as
    // no stream data.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String property = System.getProperty("line.separator");
      // With a song title, the dialog title is the station title, a blank line, then the song,
      // e.g. "Station", two separators, "Song"; otherwise it is the station title alone.
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
        ? item.title + property + property + streamInfo.getSongTitle() : item.title;
      // Builds five lines, joined by the platform line separator: online or offline from status,
      // current and unique listeners, peak, maximum, and bitrate.
      shoutcast = new StringBuilder()
        .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(property)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(property)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(streamInfo.peakListeners))).append(property)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(streamInfo.maxListeners))).append(property)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(streamInfo.bitrate))).toString();
    } else {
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
   * Both buttons share clickListener, which tells them apart by its which argument; cancelListener
   * handles the back key or a touch outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when the flag is set and the service plays this list, and does
   * the reverse otherwise, so exactly one of the two is visible when both views exist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = false;
    if (playing && isPlayingThisPlaylist()) {
      isPlaying = true;
    }

    if (playButton == null) {
      // Looked up lazily because the buttons live in the inflated controls stub.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        // 8 is View.GONE and 0 is View.VISIBLE.
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * True only with a bound cache service, a non-empty name and a file present at the service's
   * cached path; CacheSyncTask calls it from its background thread.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  /**
   * True when the URL is non-null and differs from the last one that failed; onPrepareDialog uses
   * it to show empty stream info at once rather than query a URL that just failed again.
   */
  private boolean differsFromLastBadHtml(String newBad) {
    return newBad != null && !newBad.equals(lastBadHtml);
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * Write-settings step of the set-as-sound flow: OK opens the system screen for this app's
   * package with request code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case -2:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            case -1: {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
              startActivityForResult(intent, 50);
              return;
            }
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  // Hands the new playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a bound service or a new list; a service that has no list takes the
    // new one directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service plays a list that is neither the activity's nor the new one, the method
        // returns and leaves the service untouched.
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept only while it still points at the item being played.
          // Otherwise that item is searched for in the new list, first as an item and then by URI;
          // for example, if index 3 no longer holds the playing item, the search may find it at 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one out of range, leaves the new list's own current index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // saveListState later writes this copied state as playerState.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String toastText) {
    // Null or empty text shows nothing.
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Tints the transport icons and colours the title and time texts. -1 means use the text colour
   * of the toolbar theme, and when that theme attribute resolves to 0 the previous controlColor is
   * kept.
   */
  private void applyControlColor(int color) {
    if (color == -1) {
      int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (style != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
        controlColor = color;
      }
    } else {
      controlColor = color;
    }
    // The variant starts equal to the control colour and is replaced by a tint derived from it
    // when the toolbar theme exists.
    controlColorVariant = controlColor;
    int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (style != 0) {
      controlColorVariant = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, style), controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN paints each icon's shape in the given colour while keeping its alpha.
      playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(controlColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and for ringtones the device has a phone radio; each failure shows a
   * long toast and stops. Otherwise SetRingtoneService gets the item, the list's folder and the
   * sound type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1).show();
            return;
          }
          // Sound type 1 is the ringtone, which needs telephony.
          if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1).show();
  }

  private void setTimeText(String text) {
    // Finds the time view on first use and keeps it afterwards.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Sets the list's current index before anything else, then gives the list to the service and
   * sends its play action with that index; nothing is sent without an adapter item at the index or
   * without a service.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackViews call setStatusText again, because
      // it sets the title only while that field is null.
      trackTitleView = null;
      // When the service is not bound yet, the same play intent is used to bind, and
      // onServiceConnected then refreshes the views.
      if (!serviceBound) {
        serviceBinding = true;
        // Flag 1 is Context.BIND_AUTO_CREATE.
        bindService(intent, serviceConnection, 1);
        return;
      }
      updatePlaybackViews();
    }
  }

  private void setStatusText(String text) {
    // Kept in statusText so the title survives recreation through the StatusText key.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, including 3,
   * which is why callers map request type 3 to sound type 4 first.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    if (soundType != 4) {
      switch (soundType) {
        case 1:
          nameId = R.string.ringtone;
          break;
        case 2:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    } else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Returns "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Makes the manager's current playlist a fresh list with the same path, id and shuffle mode,
   * then asks the manager to expand it from the four resource arrays and save the result. The
   * spinner started here stops when PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
   * arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio235746_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio235746/radio_playlist_722722_665280_235746";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio235746_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio235746_track_files);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio235746_track_titles);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio235746_track_descriptions);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio235746_track_types);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235746_playlist.json");
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to the
   * position that saveListState stored.
   */
  private void updatePlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235746));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences(0) opens this activity's private preferences, which are separate from the
    // shared file returned by getPrefs.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // The same autoplay rule as onServiceConnected; whichever of the two first has both a list and
    // a service consumes autoPlayTrack and playOnStart.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!playOnStart) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // playOnStart is dropped even when the intent's track was played instead.
      playOnStart = false;
    }
  }

  private SharedPreferences getPrefs() {
    // Shared preferences file that holds the shuffle and repeat modes.
    return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", 0);
  }

  /**
   * Takes the mode from the activity's list, then from the service, and falls back to SEQUENTIAL
   * when neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, the list's playback state and its current index; onPause
   * and the refresh action call it.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
      // empty list, and 0 is stored instead.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity goes on
          // pausing.
          editor.commit();
        }
      }
    }
  }

  /**
   * Guards almost every UI update driven by the service: the service's current list must be the
   * same list as the activity's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The blinker may stop during its INVISIBLE phase, so the time view is made visible explicitly.
   */
  private void stopTimeBlink() {
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(0);
    }
  }

  /**
   * From API 23 on, WRITE_SETTINGS needs the user's grant in system settings; earlier releases
   * grant it at install time, so the method returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE, so only a device reporting no phone radio counts as
   * lacking telephony; a missing manager counts as having it.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expanding the refresh item's action view shows the progress; with no menu yet, the request is
   * remembered in startProgressWhenReady.
   */
  private void startRefreshProgress() {
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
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
   * Also clears the pending flag, so a later onCreateOptionsMenu does not start the spinner again.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service plays this list. With a current track it shows the service's
   * position and, while playing, starts the once-a-second progressUpdater; the play/pause buttons
   * follow the service's isPlaying.
   */
  private void updatePlaybackViews() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setStatusText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager takes the list from its static current playlist, so that is set before the SAVE
   * request goes out.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.action.SAVE", null,
      this, Radio235746_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235746_playlist.json");
    Radio235746_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative indices from the adapter are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setAsSound.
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
    return getString(R.string.Radio235746_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. The result code is not
    // used; the permission is checked again, and if it was granted the pending request moves on to
    // the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View clickedView) {
    // Play gives the activity's list to the service and plays its current index, or 0 when there
    // is no list; pause and stop only send the service action. None of the three does anything
    // while audioService is null.
    if (clickedView != null) {
      int viewId = clickedView.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (viewId == R.id.prev) {
          // When the service plays this list, the service changes tracks itself; otherwise only
          // the list's current index moves and the rows are redrawn, without playback.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (viewId == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
          return;
        }
        if (viewId == R.id.indicator_shuffle) {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
          // ALL_TRACKS and back to OFF, and a missing list or mode counts as OFF.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (viewId == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index set in onCreateTrackContextMenu; -1 means no index and goes
    // to super.
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      // Group 6, the info entry, is handled at the end; all other groups go through the switch
      // below.
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        groups:
        switch (groupId) {
          case 1:
            // Sound entries go to the write-settings screen first when canWriteSettings is false;
            // either way the storage permission step follows before setAsSound.
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                requestStoragePermissionThenSet(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareAllowed) {
              int messageId;
              // Share describes the chosen track and falls back to the listening_to string with
              // the app name when the description is empty.
              if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                  String text = describeNowPlaying(selected);
                  String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  messageId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, messageId, 1).show();
                }
              } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, 1).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default: {
            Intent cacheIntent;
            Intent controlIntent;
            switch (groupId) {
              case 11:
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Every PendingIntent gets its own request code from IdGenerator.next().
                    // PendingIntents that differ only in extras would otherwise resolve to the
                    // same one and carry an earlier track's extras.
                    int requestCode = IdGenerator.next();
                    Playlist current = playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                      null, this, AudioService.class);
                    // The play intent names the track index, player type 3, the list id, the
                    // manager prefix and the title, and it carries a load intent for the playlist
                    // file wrapped as its own PendingIntent.
                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    if (current != null) {
                      playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", current.id);
                    }
                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio235746_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                    }
                    // The load intent gets its own request code from IdGenerator.next(), for the
                    // same reason as the play intent.
                    Intent loadIntent = Radio235746_PlaylistManager.createLoadIntent(this, "Radio235746_playlist.json");
                    playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (service != null) {
                      // With the cache service bound, the download is requested directly with the
                      // play PendingIntent; otherwise a DOWNLOAD intent carries the URI, autoplay
                      // true and the same PendingIntent to the service.
                      if (audioCacheService != null) {
                        audioCacheService.download(selected.uri, false, true, service);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                      downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", service);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    return true;
                  }
                }
                break groups;
              case 12:
                // Downloads without autoplay; live streams and items that are not downloadable are
                // skipped.
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if (audioCacheService != null) {
                      audioCacheService.downloadWithDefaults(selected.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break groups;
              case 13:
                if (playlist != null && audioCacheService != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              // Groups 14 and 15 both play the track.
              case 15:
                playTrack(itemId);
                break;
              case 16:
                // Pause and stop act only on the service's current track of this list; another row
                // leaves playback alone.
                if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(controlIntent);
                  return true;
                }
                break groups;
              case 17:
                if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(controlIntent);
                  return true;
                }
                break groups;
              case 18:
                // Resets progress to 0, in the service as well when this row is the one playing
                // and otherwise only in the cache entry; the rows are redrawn when anything
                // changed.
                if (audioService != null && playlist != null) {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                      audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                  } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                // Deletes the cached file through the bound service, or, when it is unbound, with
                // a DELETE intent.
                if (playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null) {
                    if (audioCacheService != null) {
                      audioCacheService.deleteCached(selected.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", selected.uri);
                    startService(cacheIntent);
                    return true;
                  }
                }
                break groups;
              default:
                // Unknown groups go to super.
                return super.onContextItemSelected(item);
            }
            // Reached after group 11 or groups 14 and 15 break out of the inner switch; the break
            // groups paths skip this and end at the final return true.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          selected.type.isLiveStream();
          // Stored before showDialog(3) because onPrepareDialog for that id reads it to start the
          // fetch.
          pendingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle) {
    // Order matters: the controls stub is inflated before the buttons are looked up, and the
    // recycler is set up before any updatePlaylistView call further down.
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio235746_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id it has in its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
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
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameResId(this);
    }
    boolean autoPlayDefault = false;
    boolean trackInfoPending;
    // Restores the dialog and title state written by onSaveInstanceState; trackInfoPending also
    // becomes true when a fetch was in progress, which makes the load below use a max age of 0.
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // The intent's track is taken only on a fresh start; after recreation it has already been
      // handled.
      autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // A fresh start that did not come from a notification plays track 0 automatically; every other
    // start uses autoPlayDefault, which is false.
    playOnStart = bundle == null && !fromNotification ? true : autoPlayDefault;
    // When the manager is idle, an expandable list is loaded from its saved JSON with a max age of
    // one day (86400000 ms), or 0 while the info dialog is open or pending; a plain list is built
    // from the resource arrays and shown at once.
    if (!Radio235746_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio235746_track_types,
        R.array.Radio235746_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio235746/radio_playlist_722722_665280_235746";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio235746_track_files,
          R.array.Radio235746_track_titles,
          R.array.Radio235746_track_descriptions,
          R.array.Radio235746_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    } else {
      // While the manager is busy its result broadcast supplies the list later; a fresh start
      // recomputes the two flags, and an expansion in progress shows the spinner.
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio235746_track_types,
          R.array.Radio235746_track_files);
      }
      if (Radio235746_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume in this activity.
    setVolumeControlStream(3);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies one.
    applyControlColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
    // fetched.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Clearing the flag keeps a closed dialog from coming back after recreation.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the fetch and forgets the item, so no info
            // dialog follows.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists, and a spinner requested before the menu
    // existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Only the info task is cleaned up here; unbinding and the receivers are handled in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    // Items that leave handled false, including the two shuffle items after they apply their mode,
    // are also passed to super.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Repeat items need a list; without one they fall through to super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        // Share prefers the service's now-playing text, skipping the no_track placeholder, and
        // adds the URI of a remote item; this branch does not check that the service plays this
        // list. Without a current service track it describes the list's current item, and an empty
        // text becomes the line with the app name.
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeNowPlaying(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
          ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position on every pause.
    saveListState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog from the trackInfo fields each time it shows. Each optional section
    // (heading, divider and text) is shown only when its text is non-empty and is set to GONE
    // otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing title shows the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog's layout pass, which restores the
              // offset saved across recreation.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Returns early once the description is in place; the other sections are already done.
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Starts the fetch for the item chosen in the context menu; every result path ends by
      // removing this dialog and showing dialog 2.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        // Live streams query their stream status with StreamInfoTask2, except that a URL whose
        // last query failed goes straight to the info dialog with empty stream info.
        if (item.type.isLiveStream()) {
          if (differsFromLastBadHtml(item.uri)) {
            this.pendingTrackItem = item;
            StreamInfoTask2.ResolveListener streamListener = new StreamInfoTask2.ResolveListener() {
              @Override
              public void onResolved(StreamInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int code) {
                lastBadHtml = url;
                // The failure reaches onResolved as StreamInfo.empty().
              }
            };
            StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingTrackItem = item;
        InfoCallback tagListener = new InfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo trackInfo) {
            // Tags that could not be read (null) leave the item's own info.
            final String title = trackInfo != null ? trackInfo.title : null;
            final String album = trackInfo != null ? trackInfo.album : null;
            final String artist = trackInfo != null ? trackInfo.artist : null;
            final String year = trackInfo != null ? trackInfo.year : null;
            infoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(item, null);
                  if (title != null && title.length() > 0) {
                    trackInfoTitle = title;
                  }
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset tracks are read through an AssetFileDescriptor. The path is the list folder plus
        // the URI, e.g. folder "music" and URI "a.mp3" give "music/a.mp3", or the URI alone when
        // the folder is null or empty.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          infoTask = assetTask;
          try {
            String url = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            this.pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Other tracks have their tags read from the URL by StreamInfoTask, with the same
        // callback.
        StreamInfoTask urlTask = new StreamInfoTask(tagListener);
        infoTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item, for example after a recreation with nothing to fetch, the progress
      // dialog is simply removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int trackIndex;
    int soundType;
    // Request codes 1, 2 and 3 come from requestStoragePermissionThenSet and map to sound types 1,
    // 2 and 4; a denial or an empty result does nothing, and the pending request is cleared in
    // every case.
    switch (requestCode) {
      case 1:
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          soundType = 1;
          setAsSound(trackIndex, soundType);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          soundType = 2;
          setAsSound(trackIndex, soundType);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          trackIndex = this.pendingTrackIndex;
          soundType = 4;
          setAsSound(trackIndex, soundType);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed on return: an EXPANDED status read from the manager
    // triggers another expansion, and SAVED reloads the file with a one-day limit.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Radio235746_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework keeps state across a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // These keys must match the ones onCreate reads.
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise
    // TrackInfoScrollY is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read from preferences each time the activity starts.
    playerType = PodcastPreferences.getPlayerType(this);
    // The bind carries the START action and player type 3; flag 1 is BIND_AUTO_CREATE, so the
    // service is created when needed.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, 1);
    }
    // The cache calls of the context menu and the cache sync go to the bound cache service.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
    }
    // Each receiver is registered once through LocalBroadcastManager and removed in onStop, which
    // nulls the field so the next onStart registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    // Uses the current audioService, which onServiceConnected replaces once the new connection
    // arrives.
    updatePlaybackViews();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio235746_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A pending bind counts as well: bindService has registered the connection before
    // onServiceConnected runs.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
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
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // The views cleared here are looked up again on their next use.
    trackTitleView = null;
    seekBar = null;
    // Blinking restarts from onServiceConnected when onStart binds again.
    stopTimeBlink();
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no colour, and the controls bar keeps its own; the text colour goes
    // to applyControlColor, where -1 means the toolbar theme's colour.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyControlColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
   * Turns the playlist manager's broadcasts into the activity's playlist: LOADED and EXPANDED
   * replace it, NOT_LOADED starts an expansion from resources, and an ERROR carrying
   * ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action);
      boolean serviceFollows = false;
      if (loaded) {
        // Decided before the playlist is replaced: the service follows when it has no list or
        // plays the same list as the old one.
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceFollows = true;
        }
        // Repeat is set back to OFF, while getShuffleMode still reads the old list here, so the
        // shuffle mode carries over.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio235746_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          // The loaded list is saved back at once through the manager.
          savePlaylist();
          if (serviceFollows) {
            // When the service was following, it is given the new list whatever
            // syncServicePlaylist decided.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackViews();
          // A paused service on this list starts the blinking time again.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        expandPlaylist();
        return;
      }
      // The manager already saved the expansion result (SAVE_AFTER_EXPANDING), so no save follows
      // here, and the spinner stops.
      if ("com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceFollows = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Radio235746_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updatePlaylistView();
          if (serviceFollows) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev665280.app722722.Radio235746.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise; only
        // ERROR_EXPANDING changes the UI.
        String statusExtra = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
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
    }
  }

  /**
   * Updates the controls from the service's broadcasts and ignores all of them unless the service
   * plays this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
        String stateExtra = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
        intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
        // STATE must name an AudioService.PlaybackState constant; a missing or unknown value makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(stateExtra)) {
          // Preparing shows the new title and the pause button and zeroes the time. Stopped resets
          // progress and clears the title unless it shows the no_track text, Playing restarts
          // progress updates through updatePlaybackViews, and Paused starts the blinking.
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          case Playing:
            updatePlaybackViews();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // The rows are redrawn after every state change so they show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when missing.
          int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
        setTimeText(formatTime(position));
        return;
      }
      if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string, while a text that arrives when the service is
        // stopped clears the title instead, unless the title already shows no_track.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setStatusText(nowPlaying);
        return;
      }
      if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
        // An error message, when present, replaces the title.
        String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache state of every playlist track with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads the activity's list and services through it
     * on the background thread.
     */
    Radio235746 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current = activity.playlist;
      boolean changed = false;
      // Nothing is checked without a list and a bound cache service.
      if (current != null && activity.audioCacheService != null) {
        boolean storageReady = CacheSettings.isCacheEnabled();
        boolean canDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is compared instead, and the
          // status update further down also requires samePlaylist.
          AudioItem playing = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once onStop cancels the task.
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String url = track.uri;
              boolean isPlayingTrack = track.isSameAs(playing);
              if (activity.audioCacheService.isItemDownloaded(url)) {
                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                // A track flagged as downloaded loses the flag when isCacheEnabled is false or its
                // file is gone; an unflagged DOWNLOADED entry gains the flag if the file exists
                // and is reset to NONE otherwise.
                if (cached.downloaded) {
                  if (!(storageReady && activity.cachedFileExists(cached.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && activity.cachedFileExists(cached.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cached.state;
                // A QUEUED entry starts downloading when auto-download is on, which does not count
                // as a change; a PLAYING or STREAMING entry that is not the service's current
                // track becomes STOPPED.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadWithDefaults(track.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                  && (!samePlaylist || !isPlayingTrack)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while the service plays and
              // PAUSED while it is paused, and is not updated while it is stopped.
              if (samePlaylist && isPlayingTrack) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the downloaded flags are reconciled, by the same
          // rules.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String url = track.uri;
              if (activity.audioCacheService.isItemDownloaded(url)) {
                CacheItem cached = activity.audioCacheService.getCacheItem(url);
                if (cached.downloaded) {
                  if (storageReady && activity.cachedFileExists(cached.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && activity.cachedFileExists(cached.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The boolean tells onPostExecute whether any entry changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
