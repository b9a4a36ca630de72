/*
 * An Android activity that shows a radio playlist in a RecyclerView, drives a bound AudioService
 * through action intents and mirrors the service's state from local broadcasts. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Radio235730_PlaylistManager; its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * replace the activity's playlist and hand it to the service through syncServicePlaylist. onStart
 * binds the player and cache services and registers four receivers, and onStop undoes each of
 * these and saves an expandable playlist. Per-track context menu groups lead to a track info
 * lookup with a busy dialog, to ringtone setting behind a write-settings and storage permission
 * chain, and to sharing or cache actions. Launch auto-play is held in autoPlayTrack and
 * autoPlayPending and is consumed by whichever of updateTrackList or the player connection
 * callback first runs with both a playlist and a service.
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

/**
 * Passes itself to the PlaylistAdapter three times in updateTrackList, so row clicks arrive at
 * onTrackClick and row context menus at onCreateTrackContextMenu, while the control buttons call
 * onClick.
 */
public class Radio235730 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; DIALOG_BUSY
     * stays up while track info is fetched and is removed just before DIALOG_TRACK_INFO is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the keys that
     * requestRingtonePermission and onRequestPermissionsResult map to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; context menu groups 1 to 3
     * pass them in that order.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to continue
     * the pending ringtone request.
     */
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * with R.string.no_track by the Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; every caller
     * checks it for null, since it stays null until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service has succeeded or the cache connection has
     * arrived; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync run does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The dialog body inflated in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;

    /**
     * The track info fields hold the text for the info dialog. showTrackInfo or the tag callback
     * in onPrepareDialog fills them, and they survive recreation through the saved state. A null
     * or empty value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as a parcelable, and a non-null value after
     * recreation makes onCreate treat the launch as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Lookup task now running; cancelling the busy dialog or destroying the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose lookup gave null or StreamInfo.empty(); isNewHtml compares
     * against it so that a second request for the same uri opens the dialog at once without a new
     * lookup.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager service, it is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;      /* if true and no autoPlayTrack specified,
                                               then start playing when playlist is set. */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item found in onCreateOptionsMenu, or null when the menu has not been built
     * or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then calls showRefreshProgress again once the item is found.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it; it is
     * saved, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds an equal playlist, the service's
     * instance replaces this one so both share the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest mediaTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once.
     */
    int appNameId = -1;

    // Request Codes and arguments for permission results
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the text of the previous
     * toast.
     */
    private Toast toast = null;
    /**
     * Starting colour for the control icons and texts until applyToolbarColor sets the themed or
     * swatch colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives;
     * onStop unbinds when either is set, so a bind still in flight is undone too, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Context menu feature switches: ringtone, notification sound and alarm sound items start
     * hidden, while the row share item and the toolbar share action start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; lookup callbacks use
     * it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; it is cleared once
     * used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service; each connect refreshes the controls, reconciles the
     * playlist with the service's, and may start the launch auto-play.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                // The service is reached through the ServiceBinder's serviceRef rather than
                // through a method of the binder.
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                // Runs before the playlist reconcile below, so the controls reflect whatever the
                // service already plays.
                updatePlaybackUi();
                // A service paused on this playlist makes the time display blink, as the Paused
                // broadcast does.
                if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    startBlinking();
                }
                if ((playlist != null) && (audioService != null))
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives ours in the else
                    // branch; a non-empty one is taken over only when isSamePlaylist matches.
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(currentPlaylist))
                        {
                            // Adopting the service's instance keeps its current index and playback
                            // state, and the adapter is switched to it so rows show the same
                            // object.
                            playlist = currentPlaylist;
                            // Player type 3 and autoPlay false are set each time a playlist is
                            // handed to or taken from the service here.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service had nothing to play, so ours becomes its playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over autoPlayPending. Both are
                    // cleared, so the start happens at most once per launch. As in
                    // updateTrackList, it starts only when the service is stopped, or paused on a
                    // different playlist.
                    boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // canAutoPlay is true when the service is stopped, or paused on another
                    // playlist; for example, paused on this same playlist it is false, and the
                    // paused track is not restarted.
                    boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSameTrack);
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        // Returning here skips the autoPlayPending branch, so an explicit track
                        // never also triggers the start of track 0.
                        return;
                    }
                    if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Connection to the cache service that the context menu cache actions use when it is bound.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheBound = true;
                // Each connect first calls switchFile with "audio_cache.dat" and then loadAndMerge
                // with this activity's cache file, in that order.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio235730_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                // Clears the bound flag and mediaTask; audioCacheService keeps its reference, so
                // the context menu can still call it.
                cacheBound = false;
                mediaTask = null;
            }
        };

    /**
     * Each tick flips the time view between visible and invisible; startBlinking and stopBlinking
     * start and stop the Blinker.
     */
    private Blinker blinkTimer =
        new Blinker(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (timeCurrentView != null)
                    {
                        // With blinkState true the view becomes visible, then the flag flips, so
                        // successive ticks alternate visible, invisible, visible.
                        timeCurrentView
                            .setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Polls the service position once a second; it reposts itself only while isPlaying() is true,
     * so pausing or stopping ends the loop after one more update.
     */
    private Runnable progressRunnable =
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none, and the time reads "0:00".
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            // The next tick is posted on the seek bar when one exists and on the
                            // time view otherwise.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };

    /**
     * A non-empty result passes through R.string.listening_to; an item with no title and no url
     * gives "". For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". A stream url is appended after a space.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // status stays "" for a null item, or for one with neither title nor uri, and the final
        // line then returns "" without formatting.
        String status = "";
        if (item != null)
        {
            String title = item.title;
            boolean hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part lists artist, album and year in that order with ", "
                // between present ones; for example title "Song" with only album "B" and year
                // "2001" gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty in this branch, so a remote item always gives title, one
                // space, then the uri; a non-remote item gives the title alone.
                status = item.isRemote()
                    ? ((title.length() > 0) ? title + " " : title) + item.uri
                    : title;
            }
            else
            {
                // With no title the uri alone is the status, whether or not the item is remote.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    status = item.uri;
                }
            }
        }
        // A non-empty status is formatted through R.string.listening_to; the share code falls back
        // to the app name when this returns "".
        return (status.length() == 0) ? "" : getString(R.string.listening_to, status);
    }

    /**
     * Begins a ringtone, notification or alarm request. With storage write permission already
     * granted it calls setAsRingtone at once; otherwise it shows a rationale dialog or asks the
     * system directly. The answer then arrives at onRequestPermissionsResult, which reads the
     * index from pendingRequestArg.
     */
    private void requestRingtonePermission(int requestCode, int arg)
    {
        // Stored before any dialog or system request, because onRequestPermissionsResult and
        // onActivityResult see only these fields.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale after an earlier denial; the request is made only if
            // the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the field stored above, so the
                                    // result maps back to the same sound type.
                                    ActivityCompat.requestPermissions(Radio235730.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                // Any button other than OK drops the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else
            {
                // No rationale is needed, so the system prompt appears directly; the pending
                // values stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound type is applied now; an unknown code does
            // nothing.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Reached only on the granted path, so the pending pair is cleared once it has been
            // used.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra; the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
            new Intent("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.LOAD",
                null,
                this,
                Radio235730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235730_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a stream and shows the info dialog. The task and pending item are
     * cleared at once, while the dialog work is posted to the main-thread handler, because callers
     * include lookup callbacks.
     */
    private void showTrackInfo(
        final AudioItem item,
        final StreamInfo shoutcast)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_BUSY);
                    String shoutcastText;
                    // Identity comparison with StreamInfo.empty() separates real stream info from
                    // the shared empty value that failed lookups pass.
                    if ((shoutcast != null) && (shoutcast != StreamInfo.empty()))
                    {
                        final String crlf = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line, so
                        // it reads as item title, empty line, song title.
                        if (shoutcast.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + crlf + crlf + shoutcast.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the "online" text, followed by one line each
                        // for current and unique listeners, peak, maximum and bitrate.
                        shoutcastText =
                            getString((shoutcast.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                crlf +
                                getString(R.string.metadata_current_listeners,
                                    shoutcast.currentListeners,
                                    shoutcast.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams have no tag data, so artist, album and year are set to "" and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a new dialog starts at the top rather than at a restored
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and always runs onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which can be the
     * same object, then persists its name under "PLAYLIST_MODE" and shows the message when
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist current;
        if (audioService != null)
        {
            current = audioService.getPlaylist();
        }
        else
        {
            current = null;
        }
        if (current != null)
        {
            current.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the mode is on disk before the toast appears.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's setRepeatMode rather than its playlist
     * field; the name is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; back or a
     * touch outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String msg,
        DialogInterface.OnClickListener yesNoClickHandler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, yesNoClickHandler)
            .setNegativeButton(android.R.string.cancel, yesNoClickHandler)
            .setOnCancelListener(cancelHandler);
        builder.create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playback runs on this activity's playlist; for example, while
        // another playlist plays, play stays visible here.
        boolean running = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (running)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (running)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // false for null and for the uri that last failed, so only new stream uris start a lookup.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult continues with requestRingtonePermission when the right has been granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" uri points the settings screen at this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                            startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /* Hands the freshly loaded playlist to the audio service, keeping the current track position. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without both a service and a new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // Playlist.prepare() runs before the matches comparison.
                Playlist.prepare();
                // When the service's playlist matches the activity's old one, no index mapping is
                // needed and only the playback state is copied below.
                if (!current.matches((Object)playlist))
                {
                    // The service plays a different playlist, so the new one is not handed over
                    // and the service keeps what it plays.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when its item is still the service's
                    // current item; otherwise that item is found in the new list by indexOf, then
                    // by indexOfUri as a fallback.
                    int index = current.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(
                            current.getItem(index),
                            audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so the new
                // list shows it as playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            // playerType 3 is set with every handover, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped without creating the toast.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the colour of the control icons and texts. A colour of -1 means taking the text colour
     * from the toolbar theme; if no such theme exists, the previous textColor stays.
     * toolbarTextColor receives a tint derived from the theme, or textColor itself when there is
     * no theme.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        toolbarTextColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colour with textColor.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(textColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks storage, playlist and item before handing the item, the playlist folder and the
     * ringtone type to SetRingtoneService; that service reports back through broadcasts to
     * SetRingtoneReceiver. Each failed check shows its own long toast.
     */
    private void setAsRingtone(int which, int type)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; any other state, such as removed or read-only, stops
        // here with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null and shows the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(which))
                {
                    selectedItem = playlist.getItem(which);
                }
                if (selectedItem != null)
                {
                    // Live streams cannot become ringtones, notification sounds or alarms.
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still go through on such devices.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time)
    {
        // The view is found on first use and cached; onStop does not clear this one.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Starts playback of one row. It sets the playlist index, hands the playlist to the service
     * and sends the play action with TRACK_INDEX. trackTitleView is set to null because
     * updatePlaybackUi refreshes the title only while that field is null.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, not the playlist; recyclerView is set in onCreate, so
        // this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)
            ? (AudioItem)adapter.getItem(index)
            : null;

        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // The play intent also serves as the bind intent; returning early leaves the UI
            // refresh to onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the value even when the view is missing, so the text survives
        // recreation.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Only the three RingtoneManager types are named; any other value throws
        // IllegalArgumentException, and the callers pass only these three.
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist shell with the expander, stores it as the manager's current playlist and
     * then starts the EXPAND action with the four resource array ids. SAVE_AFTER_EXPANDING is set,
     * and the refresh progress starts. The expanded list comes back through the PLAYLIST_EXPANDED
     * broadcast.
     */
    private void startPlaylistExpand()
    {
        // The application context is used for this intent, unlike loadPlaylist.
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio235730_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio235730/radio_playlist_722722_665280_235730";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Stored before the intent is sent; PlaylistManagerReceiver later reads the result back
        // with getCurrentPlaylist.
        Radio235730_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio235730_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio235730_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio235730_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio235730_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235730_playlist.json");
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the playlist in the list, restores the saved scroll row and may perform the launch
     * auto-play.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
        {
            // Called from onCreate and from playlist broadcasts; without the view there is nothing
            // to fill yet.
            return;                 /* view has not been created yet */
        }
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its three listeners; later
            // calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio235730));
        }
        else
        {
            PlaylistAdapter plistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (plistAdapter != null)
            {
                plistAdapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences; "listIndex" is written by savePlaylistState in onPause and
        // on refresh, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        // autoPlayTrack is consumed either way. Without a playlist or service, both flags stay set
        // for the connection callback.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as canAutoPlay in onServiceConnected: stopped, or paused on another
                // playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameTrack))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing was requested, so both flags are left alone.
                    return;
                }
                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameTrack))
                {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so no later call auto-plays again.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A preference file shared by name; the shuffle and repeat modes are persisted here, not
        // in getPreferences.
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", MODE_PRIVATE);
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        // Preference order: the activity's playlist, then the service, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and it is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state name and the current index are written only when a
                        // playlist exists; the scroll row is written either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a playlist that isSamePlaylist with ours, whatever its
        // playback state, so paused and stopped count too.
        return
            (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            // Visibility is restored because the last tick may have left the time view invisible.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate grant that Settings.System.canWrite
        // reports; older versions have no such check.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshProgress()
    {
        boolean startedRefresh;
        // With the menu item present the progress shows now and nothing is pending; without it
        // progressRunning stays true until onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startedRefresh = false;
        }
        else
        {
            startedRefresh = true;
        }
        progressRunning = startedRefresh;
    }

    private void resetProgress()
    {
        // The seek bar is looked up again after onStop cleared it.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing ends the progress shown through the expanded action view; the pending
            // flag is cleared in both cases.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void updatePlaybackUi()
    {
        // Nothing changes when the service plays another playlist, so this activity does not show
        // foreign progress.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Only the first refresh after trackTitleView was reset sets the title; later
                // titles come from the broadcasts.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // The one-second poll starts here and keeps reposting itself through
                // progressRunnable while playing continues.
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // Stores the activity's playlist as the manager's current one, then asks the manager to
        // save it under the same file name that loadPlaylist reads.
        final String PLAYLIST_FILE_NAME = "Radio235730_playlist.json";
        Intent intent =
            new Intent("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.action.SAVE", null, this,
                Radio235730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio235730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Menu items carry the track index as their item id and the action as their group id;
        // onContextItemSelected reads both back, and groups 6, 1, 2, 3 and 4 are added here.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info item appears only for a real item; a null item shows the generic menu
                // title instead.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio235730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checked through the static themeChecker against the "material" parent.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
        int resultCode,
        Intent data)
    {
        // Only the write-settings round trip is handled here; every result still reaches super at
        // the end.
        if (requestCode == REQUEST_MODIFY_AUDIO_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set, since cancelling the settings dialog
                // clears them.
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                // The right was not granted, so the request is dropped.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control buttons: play, pause, stop, previous, next and the shuffle and
        // repeat indicators.
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always hands the activity's playlist to the service and starts at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, without sound.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
            {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and every other mode becomes SEQUENTIAL; the
                // message confirms the new state.
                Playlist.ShuffleMode newMode = getShuffleMode();
                int msgId = 0;
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msgId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msgId = R.string.audio_shuffle_is_off;
                }
                Playlist.ShuffleMode shuffleMode = newMode;
                setShuffleMode(shuffleMode, getString(msgId));
            }
            break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 marks items that did not come from the track
        // menu.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens track info. The item is stored and the busy dialog shown, and
        // onPrepareDialog for DIALOG_BUSY starts the lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_BUSY);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Groups 1 to 3 first need the write-settings right and then storage permission; each
            // path reports the item as handled.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_RINGTONE, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_ALARM_SOUND, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    return true;
                }
                break;

            // Sharing uses buildNowPlayingText for the row and falls back to "listening to" plus
            // the app name when that text is empty.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String text = buildNowPlayingText(selectedItem);
                            String shareText = (text.length() == 0)
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Group 11 downloads a track and plays it afterwards. The play request goes into a
            // PendingIntent carrying track index, player type, playlist id, manager prefix, title
            // and a pending load intent, and the cache service fires it after the download.
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator, because
                        // Android reuses an existing PendingIntent for an equal intent with the
                        // same code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio235730_PlaylistManager.getPackagePrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio235730_PlaylistManager.createLoadIntent(this,
                            "Radio235730_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service == null)
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the uri, AUTOPLAY and the same pending play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
                                service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Group 12 downloads without autoplay; the two paths differ only in whether the cache
            // service is bound.
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadWithDefaults(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                            selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current item of the playlist the service
            // holds.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Group 18 resets progress. For the service's current item the playback position is
            // reset as well as the cached progress; for other rows only the cached progress is
            // reset, which needs the cache service.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                // The break paths here fall through to the final return true, so these groups
                // report handled even when nothing was done.
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
                            selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: controls are inflated before the buttons are found, the list is set
        // up before updateTrackList may run, and the saved state is read before the playlist
        // decision uses showingTrackInfo.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235730_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The RecyclerView is dereferenced here and in later methods without a null check, so the
        // layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // restoringTrackInfo is true when the dialog was open or a lookup was running at save
            // time; it only chooses the max age given to loadPlaylist.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The extra is honoured only on a fresh launch, so recreation on rotation does not
            // restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is requested only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // A new load or build starts only when the manager is idle; a load or expansion already
        // running will deliver its playlist by broadcast.
        if (!Radio235730_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio235730_track_types,
                R.array.Radio235730_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The max age is 86400000 ms, one day, normally and 0 while track info is shown or
                // being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built here from the resource arrays and shown at
                // once, without the manager service.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio235730/radio_playlist_722722_665280_235730";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                    this,
                    R.array.Radio235730_track_files,
                    R.array.Radio235730_track_titles,
                    R.array.Radio235730_track_descriptions,
                    R.array.Radio235730_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                updateTrackList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh launch with the manager busy, the flags are computed here; after
                // recreation they come from the saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio235730_track_types,
                    R.array.Radio235730_track_files);
            }
            if (Radio235730_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to use the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new body view is inflated each time the dialog is created, and trackInfoView
                // points at the latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_BUSY:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the busy dialog stops the lookup and forgets the item, so no
                        // info dialog follows.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BUSY);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a progress request made before the
        // menu existed is replayed here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll state is saved first, then the playlist is expanded again from the
                // resources.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // Share text comes from the service when it has a current track; R.string.no_track
                // as now-playing text is skipped, and a remote item's uri is appended after a
                // space.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to "listening to" plus the app name, so the share never
                // goes out empty.
                String shareText = (text.length() == 0)
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                    : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report unhandled after setting the mode, so super also
                // receives the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop reports handled even when no service is connected.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause, so the scroll row and playback state are current before the
        // activity may be stopped or destroyed.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows each section, made of heading, divider line and text, only when
        // its field is non-empty; the busy dialog starts the lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows R.string.track_has_no_title.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the current layout pass, when
                            // the description's height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_BUSY)
        {
            // The lookup is chosen by item kind: live streams use StreamInfoTask2, assets use
            // AssetInfoTask on an asset file descriptor, and everything else uses StreamInfoTask
            // with the uri.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri that failed before skips the network lookup and shows the dialog with
                    // empty stream info.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.ResolveListener()
                        {
                            @Override
                            public void onResolved(StreamInfo info)
                            {
                                // Null or empty info marks this uri as failed for later requests;
                                // the dialog still opens with whatever was returned.
                                if ((info == null) || (info == StreamInfo.empty()))
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // The failure reaches onResolved as StreamInfo.empty().
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                InfoCallback listener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        // Tags that could not be read (null) leave the item's own title.
                        final String title = (trackInfo != null) ? trackInfo.title : null;
                        final String artist = (trackInfo != null) ? trackInfo.artist : null;
                        final String album = (trackInfo != null) ? trackInfo.album : null;
                        final String year = (trackInfo != null) ? trackInfo.year : null;
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_BUSY);
                                    // An empty or null tag title falls back to the playlist item's
                                    // own title.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets sit under the playlist folder when there is one; for example,
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException when the path cannot be opened; the catch
                        // below then shows the dialog with empty info.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the busy dialog is removed on the
            // next main-thread turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_BUSY);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The track index comes from pendingRequestArg; a denial does nothing, and unknown codes
        // go to super.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a stale request never fires later.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a restart an expandable playlist is refreshed by manager status: EXPANDED expands
        // again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio235730_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item being looked up is saved, so onCreate knows a lookup was interrupted.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the player and cache services and registers the four receivers. The null and flag
        // checks make repeated onStart calls safe from double binds and double registrations.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked, so a bind still in progress from playTrack is not repeated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
                AudioService.class);
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!cacheBound)
        {
            // cacheBound takes the return value of bindService, so a failed bind is never unbound
            // in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Refreshes the controls in case the service is already connected from an earlier bind.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio235730_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, mirroring onStart, so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        stopBlinking();
        // The cached views are dropped, so the next refresh looks them up again, and
        // trackTitleView being null lets updatePlaybackUi set the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A swatch colour of -1 leaves the controls' background unchanged; the text colour is
        // applied either way, with -1 there meaning the theme colour.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; it is true when the service has no playlist or the
                // same one.
                boolean setAudioPlayer = (audioService != null) &&
                    (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))
                    );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the current shuffle mode carries over to the
                // loaded list while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio235730_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the rows are redrawn and the loaded list
                    // is saved back through the manager.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (setAudioPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on the new list makes the time display blink, as after a
                    // connect.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the playlist is expanded from the resources
                // instead.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that the list is not saved and the playback
                // UI is not refreshed here; the refresh progress ends either way.
                boolean setAudioPlayer = (audioService != null) &&
                    (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))
                    );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio235730_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (setAudioPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev665280.app722722.Radio235730.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status =
                    intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                    intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant, because
                // valueOf has no fallback.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the new title and the pause button, ends blinking and
                        // resets the progress to 0:00.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already reads R.string.no_track.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position on screen but makes it blink.
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn, so row indicators follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, shown as the formatted start time.
                    int position =
                        intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position =
                        intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text =
                    intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty text becomes R.string.no_track. Non-empty text becomes "" when the service
                // is stopped and the title is not no_track; for example, after a stop with the
                // title "Song", a late text update clears the title.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action))
            {
                String message =
                    intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Error messages replace the track title; a null message leaves it unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    /* Brings the cache state of every playlist item in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Outer activity whose playlist and services are read; it must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Radio235730 radio;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Rows are redrawn only for a completed run that changed something and while the list
            // view exists.
            if (!isCancelled() &&
                result &&
                (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Set by any state correction below; onPostExecute reads it to decide whether to
            // redraw.
            Boolean changed = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // The cache settings are read once per run, so every item in one pass uses the
                // same values.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean isCurrentPlaylist =
                        radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // Outside the service's playlist, AudioItem.empty() is the comparison item for
                    // isSameAs below.
                    AudioItem currentItem =
                        isCurrentPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0,
                            n = radio.playlist.size();
                        (i < n) && (!isCancelled());
                        ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded are checked
                            // against their files.
                            if (radio.audioCacheService.isItemDownloaded(url))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getCacheItem(url);
                                // A downloaded flag stays only while caching is enabled and the
                                // cached file exists; for example, with caching disabled, every
                                // such item loses its flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean available =
                                        (keepDownloaded &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (!available)
                                    {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag regains the flag when
                                    // the file exists, and is reset to NONE otherwise.
                                    boolean available =
                                        (keepDownloaded &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (available)
                                    {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item starts downloading when it
                                // is downloadable and not a live stream.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        radio.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING state left on any item that is not
                                    // the service's current one becomes STOPPED.
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state =
                                        radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    radio.audioCacheService.setItemStatus(url, state);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run; no playing states are
                    // corrected.
                    for (int i = 0,
                            n = radio.playlist.size();
                        (i < n) && (!isCancelled());
                        ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (radio.audioCacheService.isItemDownloaded(url))
                            {
                                CacheItem cacheItem =
                                    radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean available =
                                        (keepDownloaded &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (!available)
                                    {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean available =
                                        (keepDownloaded &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
                                    if (available)
                                    {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            return changed;
        }
    }
}
