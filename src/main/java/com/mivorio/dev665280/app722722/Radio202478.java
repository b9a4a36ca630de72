/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a second bound AudioCacheService handles the download, delete and progress actions of the
 * track context menu. At creation the playlist is either requested from
 * Radio202478_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver, or built straight from string-array resources. Each new playlist is
 * pushed into the service so both sides agree on the current track. onStart binds both services
 * and registers the receivers, and onStop undoes all of it and saves the playlist. Play state,
 * elapsed time and title follow the service through syncPlayerUi, the one-second progressUpdater
 * loop and AudioServiceReceiver, while ringtone actions pass through a write-settings check and a
 * storage-permission request that carry the chosen type and track in pendingPermissionType and
 * pendingTrackIndex.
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
 * The adapter reports row taps through onTrackClick and builds row context menus through
 * onCreateTrackContextMenu; the chosen menu item then comes back through onContextItemSelected
 * with the row index as its item id.
 */
public class Radio202478 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It stays apart from the codes 1 to 3 that storage-permission
     * requests use, which onRequestPermissionsResult matches instead.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key pairs with
     * one field, for example KEY_START_PROGRESS_WHEN_ACTION_READY with startProgressPending and
     * KEY_EXPANDABLE with playlistExpandable.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean ready = true;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and both share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm, as chosen by the
     * context-menu group; -1 means none. The same value is the request code of the
     * storage-permission request.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index of the track that the pending ringtone request applies to; -1 when nothing is
     * pending. It is cleared together with pendingPermissionType on the cancel, denial and
     * completion paths.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private CacheRequest cacheJob;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Replaced in onStart by the value read through PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColors runs; primaryColor then tints the play, pause and stop
     * icons and colours the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStart checks both so a bind still waiting for its callback
     * is not repeated, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected; with the values set here, share is the only one
     * of the four entries offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays, shown as an action, or
     * is removed.
     */
    private boolean shareVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped on each blink tick; the time text is made visible when it is true before the flip
     * and invisible otherwise.
     */
    private boolean timeBlinkState = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Bind callbacks for AudioService. On connect the UI is synced first, then the two playlists
     * are reconciled, and only then does pending auto-play run, so playTrack sees the playlist the
     * service will keep.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // the case that it yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A paused service that holds this playlist starts the blinking of the elapsed time,
            // matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isServicePlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                        blinkController.start();
                }
            }
            if (playlist == null || audioService == null)
                return;
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no tracks takes this activity's playlist without starting playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist))
            {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            // Auto-play may start only if the service is stopped, or paused on a different
            // playlist, so a track already playing is not interrupted. Example: a service paused
            // on this playlist gives false, and nothing restarts.
            boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both are consumed whether
            // or not playTrack ran, so a later reconnect does not start playback again;
            // refreshPlaylistView applies the same rule, and whichever runs first consumes them.
            if (autoPlayTrackIndex >= 0)
            {
                if (canAutoPlay)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart)
            {
                if (canAutoPlay)
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean autoPlayOnStart;
    private int autoPlayTrackIndex = -1;
    private boolean retainingConfig;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Every connect switches the cache to "audio_cache.dat" and then merges in this
            // activity's own file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio202478_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropping cacheJob here ties its life to the connection.
            cacheJob = null;
        }
    };
    /**
     * Each run flips the time view between visible and invisible. Blinker is started while paused
     * and stopped on play, prepare, stop and in onStop, and each of those stop paths also forces
     * the view visible.
     */
    private Blinker blinkController = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView == null)
                return;
            timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
            timeBlinkState = !timeBlinkState;
        }
    });
    private final Handler handler = new Handler();
    /**
     * Refreshes elapsed time, and the seek bar when one is known, from audioService.getPosition,
     * where -1 means no position and shows "0:00". It reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Whether the toolbar keeps its refresh item; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays; it chooses between manager
     * loading and direct building in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Builds the "listening to" share text for one track: the title, then any non-empty artist,
     * album and year in parentheses joined by ", ", then the uri for remote items. Example: title
     * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". An item without a
     * title falls back to its uri alone. A null item, or one with neither title nor uri, gives
     * "".
     */
    private String buildShareText(AudioItem trackItem)
    {
        String trackTitle = "";

        if (trackItem != null)
        {
            String itemTitle = trackItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = trackItem.artist;
                String itemAlbum = trackItem.album;
                String itemYear = trackItem.year;
                boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean haveYear = (itemYear != null && itemYear.length() > 0);

                trackTitle = itemTitle;

                if (haveArtist || haveAlbum || haveYear)
                {
                    trackTitle += " (";
                    if (haveArtist)
                    {
                        trackTitle += itemArtist;
                        if (haveAlbum)
                            trackTitle += ", " + itemAlbum;
                        if (haveYear)
                            trackTitle += ", " + itemYear;
                    } else if (haveAlbum)
                    {
                        trackTitle += itemAlbum;
                        if (haveYear)
                            trackTitle += ", " + itemYear;
                    } else
                    {
                        if (haveYear)
                            trackTitle += itemYear;
                    }
                    trackTitle += ")";
                }

                if (trackItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += trackItem.uri;
                }
            } else
            {
                String itemFilename = trackItem.uri;
                if (itemFilename != null && itemFilename.length() > 0)
                {
                    trackTitle = trackItem.uri;
                }
            }
        }

        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio202478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Builds "radio_event": "Radio" lower-cased to "radio", followed by "_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings request is handled here. The result code is not read;
     * canWriteSettings is asked again instead. A grant with a pending request moves on to the
     * storage-permission step, otherwise the pending request is dropped, and super runs in every
     * case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // Both values must be set; requestWriteSettingsPermission stored them just
                    // before the settings screen opened.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Toolbar control clicks. Transport actions go to the service as startService intents whose
     * action strings the bound service supplies; prev and next move playback only when the service
     * holds this playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        int viewId;

        if (v == null)
            return;

        viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist before the play intent so the TRACK_INDEX
                // extra refers to this list; without a playlist the index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                // When the service does not hold this list, previous only changes the local
                // current index and redraws the rows; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode is turned back to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so a tap sets ONE_TRACK on the service and in preferences.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the playlist index, set by menu.add in onCreateTrackContextMenu, and the
     * group id picks the action. A group whose feature is disabled or whose guard fails breaks out
     * of the switch and still returns true; only an unknown group or an id of -1 reaches the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Groups 1 to 3 share one path: with writable system settings it goes straight to
                // the storage-permission step, otherwise the user is first sent to the
                // write-settings screen, with type and index kept for the return.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    } else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    } else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    } else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // Share text for the chosen row; an empty result, as for an item with neither
                    // title nor uri, falls back to the listening_to text around the app name.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            String itemTitle = buildShareText(item2);

                            if (itemTitle.length() == 0)
                            {
                                itemTitle = AppInfo.getAppName(this, themeColor);
                                itemTitle = getString(R.string.listening_to, itemTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                // Track info: the item is stored in pendingTrackItem and progress dialog 3 is
                // shown; onPrepareDialog for id 3 starts the lookup, and showTrackInfo later
                // replaces the spinner with dialog 2.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;

                        showDialog(3);
                    }
                }
                break;

            // Download then play. Only downloadable items that are not live streams qualify. The
            // play request travels inside a PendingIntent handed to the cache service as its
            // autoplay intent, whether the service is bound or started with a DOWNLOAD intent.
            case 11:
            {
                if (playlist == null)
                    break;
                AudioItem item2 = playlist.getItem(index);
                if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
                    break;

                // Each PendingIntent gets a fresh request code from IdGenerator. Without an update
                // flag, a PendingIntent with the same request code and an equal intent is handed back
                // instead of a new one. Extras are not part of that match, so the extras for a
                // different track could be lost.
                int requestCode = IdGenerator.next();

                Playlist playlistToTransport = playlist;
                String title = item2.title;
                Intent musicIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this,
                                                AudioService.class);
                musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                // The play intent names the playlist by id and the manager's action prefix, and
                // nests a second PendingIntent that asks Radio202478_PlaylistManager to load
                // "Radio202478_playlist.json", with its own IdGenerator request code.
                if (playlistToTransport != null)
                {
                    musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID",
                                         playlistToTransport.id);
                }
                musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
                                     Radio202478_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
                }
                Intent loadIntent = Radio202478_PlaylistManager.createLoadIntent(this, "Radio202478_playlist.json");
                musicIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
                                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                // FLAG_IMMUTABLE meets the Android 12 rule that every PendingIntent declares its
                // mutability, and the receiving side cannot change the extras set above.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, musicIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service takes the call directly; otherwise the request goes by
                // intent, which also starts the cache service when it is not running.
                if (audioCacheService != null)
                {
                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                } else
                {
                    Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", item2.uri);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download only: same eligibility as group 11, with AUTOPLAY false on the intent path
            // and downloadWithDefaults on the bound path.
            case 12:
            {
                if (playlist == null)
                    break;
                AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream())
                    break;
                if (audioCacheService != null)
                {
                    audioCacheService.downloadWithDefaults(downloadItem.uri);
                } else
                {
                    Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback, so with
                // it unbound this breaks out and returns true.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem cancelItem = playlist.getItem(index);
                if (cancelItem != null)
                {
                    audioCacheService.cancelDownload(cancelItem.uri);
                    return true;
                }
                break;
            }

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the clicked row is the current track of the playlist
            // the service holds; on any other row they do nothing.
            case 16:
                if (audioService == null || playlist == null)
                    break;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService == null || playlist == null)
                    break;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Reset progress. For the service's current track the playback position is reset as
            // well as the stored cache progress; for other rows only the cache progress is set to
            // 0, which needs the bound cache service. Rows redraw only when something was updated.
            case 18:
            {
                if (audioService == null || playlist == null)
                    break;
                boolean updated = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    updated = true;
                } else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                }
                if (updated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            // Delete cached copy: a direct call when the cache service is bound, otherwise a
            // DELETE intent with the item's uri.
            case 19:
            {
                if (playlist == null)
                    break;
                final AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem == null)
                    break;
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCached(deleteItem.uri);
                } else
                {
                    Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup order matters: views and the list first, then saved state, then the auto-play flags
     * from the launch intent, then the playlist, because refreshPlaylistView may already call
     * playTrack with those flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio202478_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control bar comes from radio_controls through the music_controls stub; with an
            // inflated id of -1 (View.NO_ID) the inflated root keeps the id its own layout gives
            // it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once and bound to this click listener; a missing view is
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(this);

        // A track-info fetch that was running when state was saved counts as showing track info,
        // so the dialog path resumes and the playlist load below uses the 0 age limit.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last title shown is put back before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        // Determine if service is autoplaying
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack asks for a given row to start once the service and playlist are ready;
            // -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the top happens only on a fresh launch that did not come from the
        // notification, so rotation or reopening from the notification leaves playback alone.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, while
        // any other is built here from the track arrays and shown at once.
        if (!Radio202478_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio202478_track_types,
                                                       R.array.Radio202478_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The age limit is 86400000 ms, 24 hours, unless track info is showing or being
                // fetched, in which case it is 0. Example: a fresh launch with no saved state
                // passes 86400000.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio202478/radio_playlist_722722_665280_202478";
                expander = expander.fromResources(this,
                                                      R.array.Radio202478_track_files,
                                                      R.array.Radio202478_track_titles,
                                                      R.array.Radio202478_track_descriptions,
                                                      R.array.Radio202478_track_types);
                // AUTOMATIC expand mode, the current shuffle mode, repeat OFF and the class name
                // as id; expandPlaylist sets the same values, so both paths give the playlist the
                // same identity.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else
        {
            // The manager is busy. Only a fresh start recomputes the flags, since a recreation
            // restored them from the bundle, and a running expansion shows the refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio202478_track_types,
                                                           R.array.Radio202478_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Radio202478_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                // The menu does not exist yet, so this only sets startProgressPending;
                // onCreateOptionsMenu expands the refresh item later.
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info from the trackInfo fields, 3 is the spinner shown while
     * that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, which keeps the
                                // dialog from being restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling calls cancel(true) on the fetch and removes dialog 3, so the
                        // next showDialog(3) builds it afresh and onPrepareDialog starts a new
                        // lookup.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * Share is kept and shown as an action only when shareVisible; refresh is kept only when
     * needRefreshAction, and its item is cached in refreshMenuItem for updateRefreshAction and
     * hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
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
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now.
            if (startProgressPending)
                updateRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Loads the content ad again when the superclass triggers a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled, and the service and item references are dropped as the
     * activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String audioText;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId())
        {
            // The current-track item reports no_current_track whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the expand request replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // When the service has no current track the playlist's current item is described with
            // buildShareText; otherwise the service's now-playing text is used unless it equals
            // the no_track string, with the uri appended for a remote item.
            case R.id.share:
                audioText = "";
                if (audioService == null || !audioService.hasCurrentTrack())
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item2 = playlist.getCurrentItem();
                        audioText = buildShareText(item2);
                    }
                } else
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            audioText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (audioText.length() > 0)
                                audioText += " ";
                            audioText += audioItem.uri;
                        }
                    }
                }

                // Example: with no text from either source the message becomes listening_to around
                // the app name, so the share sheet does not get an empty message.
                if (audioText.length() == 0)
                {
                    audioText = AppInfo.getAppName(this, themeColor);
                    audioText = getString(R.string.listening_to, audioText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Items not handled above go to the superclass, which returns whether it used them.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Scroll position and playback state go to preferences on every pause, so refreshPlaylistView
     * can restore the list position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, trackInfoShoutcast, description) shows its heading,
        // divider and text when its field is non-empty and hides all three otherwise; the title
        // falls back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted rather than run at once so the scroll is applied after the
                            // dialog's pending layout, when the text has a height to scroll
                            // within; trackInfoScrollY holds the value saved in
                            // onSaveInstanceState, or 0 for a new dialog.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio202478.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {
            // Dialog 3 starts the lookup. Live streams use StreamInfoTask2 unless the uri equals
            // lastBadUrl, in which case empty info is shown at once without a request; other items
            // read an asset descriptor or query the uri with StreamInfoTask.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (isNewUrl(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        StreamInfoTask2.ResolveListener responseHandler = new StreamInfoTask2.ResolveListener()
                        {
                            @Override
                            public void onResolved(StreamInfo result)
                            {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Remembering the failed url makes the next info request for the
                                // same stream skip straight to empty info through isNewUrl.
                                lastBadUrl = url;
                                // The failure reaches onResolved as StreamInfo.empty().
                            }
                        };

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(responseHandler);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else
                    {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else
                {
                    pendingTrackItem = trackItem;
                    InfoCallback responseHandler = new InfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            showTrackInfo(trackItem, result);
                        }
                    };
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask fileInfoTask = new AssetInfoTask(responseHandler);
                        pendingTask = fileInfoTask;
                        try
                        {
                            String folder;
                            String basePath = trackItem.uri;
                            String packagePath = basePath;

                            // Asset paths are relative to the playlist folder when it has one.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                packagePath = folder + "/" + basePath;
                            AssetFileDescriptor afd = getAssets().openFd(packagePath);
                            fileInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        pendingTask = new StreamInfoTask(responseHandler);
                        pendingTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else
            {
                // Dialog 3 with no item to fetch for is removed; the removal is posted so it
                // happens after this prepare call returns.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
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

    /**
     * Request codes 1 to 3 are the pendingPermissionType values passed by
     * setRingtoneWithPermission; a grant sets the sound for pendingTrackIndex with the matching
     * RingtoneManager type. Granted or not, and for any other code, the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again, SAVED reloads the saved file with the 24-hour limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio202478_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when a configuration-change instance is retained; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch runs, and onCreate turns its presence back into
        // showing track info.
        if (pendingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each at most once per start
     * thanks to the null and flag checks; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3, so the service receives
            // them with the bind request.
            Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!cacheServiceBound)
        {
            // The flag takes bindService's return value, so it can be true before
            // onServiceConnected has set audioCacheService; callers therefore test
            // audioCacheService itself.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                                            Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Receive broadcasts from audio service
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        if (audioCacheServiceReceiver == null)
        {
            intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Refreshes from whatever service reference is already held; onServiceConnected syncs
        // again once the new binding is live.
        syncPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Blinking stops and the time is forced visible so it is not left hidden while stopped.
        if (timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio202478_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // Cancel any cache sync task
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clearing these makes the next syncPlayerUi set the title from the service, since it sets
        // it only while trackTitleView is null, and makes the seek bar be looked up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor)
    {
        // -1 means the swatch gave no muted colour; the control bar then keeps its background, but
        // text colours are still applied.
        if (mutedColor != -1)
        {
            toolbarColor = mutedColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onTrackClick(int index)
    {
        // Negative indices, such as a row without a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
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

    /**
     * textColor -1 asks for the toolbar theme's text colour; when the theme attribute is missing
     * primaryColor keeps its previous value. Icons are tinted with SRC_IN, which paints each
     * icon's opaque pixels in the colour and keeps its shape.
     */
    private void applyThemeColors(int textColor)
    {
        int toolbarTheme;

        if (textColor == -1)
        {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else
        {
            primaryColor = textColor;
        }
        // secondaryColor is the theme's tint of primaryColor, or primaryColor itself when no
        // toolbar theme is set.
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Private preferences that hold PLAYLIST_MODE and REPEAT_MODE as enum names, written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode != null)
            return mode;

        // Sources in order: the local playlist, then the service, then SEQUENTIAL when neither
        // exists.
        if (playlist != null)
        {
            mode = playlist.shuffleMode;
        } else if (audioService != null)
        {
            mode = audioService.getShuffleMode();
        } else
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, since it is saved across recreation
        // and compared with no_track when playback stops.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * The playlist object goes to the manager through the static setLoadedPlaylist, not in the
     * intent; the SAVE intent carries only the file name, so the static is set before
     * startService.
     */
    private void savePlaylist()
    {
        final Intent i = new Intent("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.action.SAVE", null,
                                    this, Radio202478_PlaylistManager.class);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                   "Radio202478_playlist.json");
        Radio202478_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Shuffle mode is written into the local playlist and the service's playlist separately, since
     * they can be different objects, then persisted with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Unlike shuffle, repeat mode reaches the service through setRepeatMode rather than by
        // writing the service playlist's field.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The current index is set first so the adapter and service see the chosen row. Nothing is
     * sent when the adapter has no item at that index or no service reference is held.
     */
    private void playTrack(int trackIndex)
    {
        PlaylistAdapter adapter = null;
        AudioItem trackItem = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        trackItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling trackTitleView makes the following syncPlayerUi pick up the new
                // now-playing text.
                trackTitleView = null;
                // With a reference left from a disconnect, the play intent doubles as the bind
                // intent to reconnect; otherwise the UI syncs at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. With a current track it sets the elapsed
     * time and, while playing, starts the progress loop one second later; the buttons then follow
     * isPlaying.
     */
    private void syncPlayerUi()
    {
        if (audioService == null)
            return;

        if (isServicePlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                } else
                {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The argument is whether the service plays; it counts only when the service also holds this
     * playlist. Exactly one of play and pause is visible afterwards, as far as both views exist.
     */
    private void updatePlayPauseButtons(boolean present)
    {
        boolean playing = (present && isServicePlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist calls equal to ours, whatever
     * its playback state; the player UI and receivers use it as their guard.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A bare playlist with this activity's path, modes and id is registered as the loaded
     * playlist, and the manager is asked to expand it from the track arrays and save the result to
     * the JSON file. The answer comes back as PLAYLIST_EXPANDED or an error broadcast, and the
     * refresh item shows progress meanwhile.
     */
    private void expandPlaylist()
    {
        final Intent i = new Intent("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Radio202478_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio202478/radio_playlist_722722_665280_202478";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio202478_PlaylistManager.setLoadedPlaylist(expander.build());

        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202478_track_files);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202478_track_titles);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202478_track_descriptions);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202478_track_types);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio202478_playlist.json");
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        updateRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is made once, with this activity as context, click listener and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio202478));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The list scrolls to the row that savePlaybackState stored under KEY_LIST_POSITION, or to
        // the top when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt(KEY_LIST_POSITION, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Same auto-play rule as onServiceConnected: play only when the service is stopped or
        // paused on another playlist, and consume the flags either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for a ringtone a phone radio; only then does SetRingtoneService get the
     * item, folder and type. Example: TYPE_RINGTONE on a device whose phone type is
     * PHONE_TYPE_NONE shows unable_to_set_ringtone_on_wifi.
     */
    private void setRingtoneFromTrack(final int fileIndex, final int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = (playlist.isValidIndex(fileIndex) ? playlist.getItem(fileIndex) : null);
                if (selectedItem != null)
                {
                    String typeName;

                    if (selectedItem.type.isLiveStream())
                    {
                        typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The item travels as a parcelable extra; the outcome comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            final String typeName;

            typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given age limit; the outcome
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
     */
    private void loadPlaylist(long maxItemAgeMillis)
    {
        final Intent i = new Intent("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.action.LOAD", null,
                                    this, Radio202478_PlaylistManager.class);
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME",
                   "Radio202478_playlist.json");
        i.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxItemAgeMillis);
        startService(i);
    }

    /**
     * Before API 23 there is no write-settings permission to grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of a ringtone request: storage permission. The type doubles as the request code,
     * so onRequestPermissionsResult can tell which sound to set. With permission already granted
     * the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the confirm dialog explains first and requests only after
            // OK; cancel, back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio202478.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  listener,
                                  cancelListener);
            } else
            {
                // No rationale is due, so the system permission prompt is requested straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else
        {
            switch (type)
            {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when system settings are not writable: after confirmation the system
     * write-settings screen opens, and onActivityResult carries on with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: uri makes the settings screen open for this app.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          listener,
                          cancelListener);
    }

    /**
     * OK and cancel share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener dialogCancelListener)
    {
        AlertDialog.Builder builder;
        AlertDialog dlg;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener);
        dlg = builder.create();
        dlg.show();
    }

    /**
     * Pending state is cleared at once so a later cancel finds nothing left to cancel. The dialog
     * swap is posted to the handler, created with the activity on the main thread, so the dialogs
     * change there whichever thread calls.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        String infoText = "";

                        // Example: title "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune"; without a song title only the item title shows.
                        if (streamInfo.getSongTitle().length() > 0)
                            infoText = trackItem.title + nl + nl + streamInfo.getSongTitle();
                        else
                            infoText = trackItem.title;
                        trackInfoTitle = infoText;

                        String streamText = "";
                        // status 0 is shown as offline and any other value as online.
                        streamText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        // The trackInfoShoutcast section lists status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        streamText += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl;
                        streamText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl;
                        streamText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl;
                        streamText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = streamText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;
                    } else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;
                    }
                    // A newly filled info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null url counts as not new, so it gets empty info without a request.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressPending;

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is parked in startProgressPending for onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
        {
            startProgressPending = true;
        }
    }

    /**
     * Collapsing also clears any parked request, so a menu built later does not show stale
     * progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list does not match the activity's playlist and is not the
                // same playlist as the new one, the method returns and the service keeps its list.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: if the service list's current index points at an item other than
                    // the service's current item, that item is searched in the new list with
                    // indexOf, then by uri; -1 leaves the new list's index as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist takes the service's playback state, and the service then holds
                // the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * State for track-info dialog 2, filled by showTrackInfo and saved and restored through the
     * bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last uri whose live-stream lookup failed; volatile, so a write on one thread is visible to
     * reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Running info lookup, kept so the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Preferences key for the first fully visible row.
     */
    private static final String KEY_LIST_POSITION = "listIndex";
    AudioItem pendingTrackItem;

    /**
     * Menu items use the group id for the action and the playlist index as item id, which
     * onContextItemSelected reads back. An invalid index gives an empty menu; a null item at a
     * valid index gets a generic title and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        AudioItem selectedItem;

        boolean validIndex = (playlist != null && playlist.isValidIndex(index));
        if (validIndex)
        {
            selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The first fully visible row is saved, 0 when none is fully visible, together with the
     * playlist's playback state name and current index when there is a playlist; commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Save list index
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_POSITION, position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the service plays, for every
     * playlist item, off the main thread, and reports whether anything changed. activity must be
     * set before execute, since doInBackground reads all its data through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio202478 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist localPlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (localPlaylist == null || cache == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else
            {
                // With the cache disabled fileExists is not consulted and counts as false, so each
                // entry flagged downloaded loses that flag.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean currentListMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, itemMatches has no effect, since every
                    // use pairs it with currentListMatches.
                    AudioItem currentItem = (currentListMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean itemMatches = item.isSameAs(currentItem);
                        // Example: an entry flagged downloaded whose file is gone is unflagged; an
                        // entry in state DOWNLOADED without the flag is flagged when the file
                        // exists and reset to NONE when not; each of these counts as a change.
                        if (cache.isItemDownloaded(url))
                        {
                            CacheItem cacheItem = cache.getCacheItem(url);
                            if (cacheItem.downloaded)
                            {
                                // Check cache to see if disk file is present
                                boolean fileExists = storageAvailable && activity.fileExists(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    cache.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = storageAvailable && activity.fileExists(cacheItem.fileName);
                                if (fileExists)
                                {
                                    cache.setItemFlag(url, true);
                                } else
                                {
                                    cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the entry read above, before any setItemFlag or
                            // setItemStatus in this pass.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto-download is on and the item
                            // qualifies; an entry marked PLAYING or STREAMING that is not the
                            // service's current item is set to STOPPED.
                            if (autoDownload &&
                                    state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadWithDefaults(url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                if (!currentListMatches || !itemMatches)
                                {
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves it unchanged.
                        if (currentListMatches && itemMatches)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused())
                            {
                                cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (cache.isItemDownloaded(url))
                        {
                            CacheItem cacheItem = cache.getCacheItem(url);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = storageAvailable && activity.fileExists(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    cache.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = storageAvailable && activity.fileExists(cacheItem.fileName);
                                if (fileExists)
                                {
                                    cache.setItemFlag(url, true);
                                } else
                                {
                                    cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The adapter redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;
            if (isCancelled())
                return;
            if (changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolves the name through the bound cache service; false when it is unbound or the name is
     * null or empty.
     */
    private boolean fileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }


    /**
     * Handles Radio202478_PlaylistManager broadcasts and swaps the activity's playlist for the one
     * the manager left in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: the service counts as following this activity when it
                // has no playlist or holds the one being replaced, and then it is handed the new
                // one.
                final boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The new list gets repeat OFF and the shuffle mode read before the swap, so the
                // previous list's mode carries over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio202478_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back straight away, and the UI and blink state
                    // follow the service afterwards.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED without saving here, since expandPlaylist asked the
                // manager to save after expanding; the refresh progress ends either way.
                final boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio202478_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev665280.app722722.Radio202478.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // changes the UI, by ending the refresh progress.
                String errStatusString = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (errStatusString != null)
                {
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(errStatusString);
                    switch (errStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Playing shows pause and stops the blink; Paused shows play and blinks the
                    // time; Preparing shows the new title and resets the time; Stopped resets
                    // progress, shows play and clears any title other than no_track.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop cleared the
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Rows redraw after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when missing, which shows as the start.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped a real name is
                // blanked unless no_track is showing. Example: stopped with "Song A" shown, a text
                // "Song B" sets the title to "".
                if (trackName == null || trackName.length() == 0)
                {
                    trackName = getString(R.string.no_track);
                } else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    trackName = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackName);
            } else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message leaves it as it was.
                String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
}
