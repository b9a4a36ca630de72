/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with downloads going through a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks the Radio235755_PlaylistManager service to load or expand
 * it. The result comes back as a local broadcast, and processIncomingPlaylistStateChanged picks up
 * the manager's statically held playlist and pushes it to both the adapter and the service.
 * onStart binds both services and registers the local receivers, and onStop undoes each of those
 * steps and saves the playlist. A pending auto-play request (autoPlayTrack, autoStartPending) is
 * used by whichever of onServiceConnected and updateAdapter first finds both a playlist and a
 * service. Context menu actions for ringtones and similar sounds carry their type and row through
 * pendingPermission and pendingIndex across the permission dialogs and results.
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

public class Radio235755 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private final static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when the swatch is not -1, and used there as the background
	 * of the music_controls layout.
	 */
	private int toolbarColor;

	/**
	 * Created in onCreate. savePosition reads the first fully visible row from it, and
	 * updateAdapter scrolls it back to the saved index.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is kept only while needRefresh is true and is null otherwise,
	 * which makes startRefreshProgress defer through progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the menu exists. onCreateOptionsMenu replays
	 * it, and it is carried through saved instance state.
	 */
	private boolean progressPending;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions use it to
	 * build the app-name fallback text.
	 */
	int appId = -1;

	// the track to play on service connect, or -1
	private int autoPlayTrack = -1;
	// true to start playback of the first track once the service is connected,
	// if autoPlayTrack == -1
	private boolean autoStartPending;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until onCreate builds it or a LOADED or EXPANDED broadcast delivers it, which is why
	 * almost every handler checks it first. When the service already holds the same playlist, this
	 * field points to the service's own instance.
	 */
	private Playlist currentPlaylist;
	// not serialized - using SharedPreferences to save position
	protected RecyclerView recyclerView;

	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Looked up lazily (the Stopped broadcast finds it) and cleared in onStop. While it is null,
	 * progress updates change only the time text.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Cached text views. titleView is cleared in onStop and by playTrack, and updatePlaybackUi
	 * writes the service's now-playing title only while it is null.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Starting colors for the controls; applyColors replaces them from the theme or from the
	 * toolbar swatch.
	 */
	private int controlColor = -536870913;
	private int secondaryControlColor = -536870913;

	/**
	 * serviceBound is true only from onServiceConnected until disconnect or onStop. serviceBinding
	 * marks a bind call still in flight, so onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from bindService's return value in onStart, so it is already true while the connection
	 * is pending. onServiceDisconnected and onStop reset it.
	 */
	private boolean cacheBound;
	/**
	 * Whether the resource playlist needs expanding by the manager service. It decides between
	 * loading and building in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Keeps the refresh item in the options menu; it is carried through saved instance state.
	 */
	private boolean needRefresh;
	/**
	 * The last text given to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean showShare = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private boolean allowShare = true;

	/**
	 * A single Toast reused by showToast, so each new message replaces the text of the one on
	 * screen rather than queuing another toast.
	 */
	private Toast toast = null;
	private static boolean enabled = true;

	/**
	 * Taken from the binder in onServiceConnected. It is null before the first connection and
	 * after onDestroy; onStop unbinds but keeps the reference.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheRequest cacheRequest;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private CacheSyncTask syncTask;

	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it from the view,
	 * prepareTrackInfoDialog resets it to 0, and onPrepareDialog scrolls back to it.
	 */
	int infoScrollY;
	/**
	 * These strings fill dialog 2. Any null or empty one hides its heading, divider line and text
	 * row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. It is set before showDialog(3) and saved as a
	 * parcelable, so a recreated activity restarts the lookup and reloads the playlist with a max
	 * age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * True while dialog 2 is meant to be shown. Its OK button and cancel clear it, and onCreate's
	 * playlist load uses max age 0 while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View infoView;

	/**
	 * Compared by isNewBadHtml to decide whether a live stream is queried. It is saved under
	 * "LastBad7Html", and because it is volatile a write from any thread is visible to later
	 * reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Used by the share context item and, without a live service track, by the share menu item.
	 * Both fall back to an app-name text when this returns "".
	 */
	private String getListeningText(AudioItem item)
	{
		// Example: title "Song", artist "Ann", no album, year "1999" and a remote url U give
		// "Song (Ann, 1999) U". Without a title only the url is used, with no metadata. The text
		// goes through the listening_to format unless it is empty, which gives an empty string.
		String text = "";
		// A null item, or one with neither title nor uri, ends as "" and skips the format string.
		if (item != null)
		{
			String title = item.title;
			// args: title, artist, album, year
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Null and empty values count the same here, so an empty artist adds no stray
				// comma.
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Parentheses are added only when at least one of artist, album or year
					// is non-empty, and the present parts are joined with ", ".
					title = title + " (";
					if (hasArtist)
					{
						title = title + artist;
						if (hasAlbum)
						{
							title = title + ", " + album;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title = title + album;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}

					title = title + ")";
				}

				// The uri is appended after the title and metadata, so a shared remote item
				// carries its address.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				text = title;
			}
			else
			{
				// fall back to the url when there is no title
				if (item.uri != null && item.uri.length() > 0)
				{
					// Only the bare uri is used here; no metadata is appended even for a remote
					// item.
					text = item.uri;
				}
			}
		}

		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Types 1, 2 and 3 stand for ringtone, notification and alarm sounds, and the same number is
	 * used as the permission request code so onRequestPermissionsResult can tell them apart. With
	 * storage permission already granted the sound is set at once; otherwise a rationale dialog or
	 * a direct request is shown.
	 */
	private void setAudioWithPermission(int type, int position)
	{
		// Stored before any check so the dialog callbacks, onRequestPermissionsResult and
		// onActivityResult all act on the same type and row.
		pendingPermission = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for an explanation, a dialog comes first. Its OK button makes
			// the real request, while the Cancel button, any other button or a dismissal clears
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionDialog(prompt, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Radio235755.this, new String[]
									{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermission);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermission = -1;
								pendingIndex = -1;
								// cancel
								break;
							default:
								pendingPermission = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermission = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// send the request
				ActivityCompat.requestPermissions(this, new String[]
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// execute the action
			switch (type)
			{
				case 1:
					// Example: type 2 with position 5 sets track 5 as the notification sound.
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared once the action has run, so a later write-settings result does not repeat
			// it.
			pendingPermission = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing minTimeSinceSaved as the
	 * max-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
	 * processIncomingPlaylistStateChanged.
	 */
	private void loadPlaylist(long minTimeSinceSaved)
	{
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.action.LOAD",
				null, this, Radio235755_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235755_playlist.json");
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", minTimeSinceSaved);
		startService(intent);
	}

	/**
	 * On connect, the UI is refreshed and the activity and service are brought onto one playlist
	 * instance. Any pending auto-play request is then used up.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// This call changes nothing unless the service already plays this playlist. The
			// playlist sync below happens afterwards.
			updatePlaybackUi();
			// A paused playback of this playlist makes the time text blink.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Without a playlist yet, autoPlayTrack and autoStartPending stay set, so
			// updateAdapter can act on them once the playlist arrives.
			if (currentPlaylist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// The activity takes the service's instance of the same playlist, so its
					// current index and state are shared, and it updates the adapter directly.
					if (currentPlaylist.isSamePlaylist(p))
					{
						currentPlaylist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// update the view directly
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					// A service with no playlist or an empty one is given ours, with auto-play
					// turned off.
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play is allowed only when the service is stopped, or paused on another
				// playlist. Example: a service paused on this playlist gets no auto-play, so the
				// user's place is kept.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				// An explicit track from the launch intent wins over the plain auto-start. Both
				// flags are cleared even when nothing played, so updateAdapter cannot start
				// playback a second time.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at its shared data file and the cache file for this
	 * activity is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache is switched to audio_cache.dat before Radio235755_cache.dat is merged in.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio235755_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropped along with the binding.
			cacheRequest = null;
		}
	};

	/**
	 * Each run flips the time view between visible and invisible. It is started for a paused
	 * playlist and stopped for every other state and in onStop, which also makes the time visible
	 * again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		private boolean blinkOn = false;

		@Override
		public void run()
		{
			if (timeView != null)
			{
				// blinkOn starts false, so the first run hides the text and the second shows it
				// again.
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the time text and buttons only while the service plays this playlist, and otherwise
	 * leaves the controls untouched. During playback it also schedules progressRunnable one second
	 * later.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				// A position of -1 shows "0:00".
				setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");

				if (audioService.isPlaying())
				{
					// progressRunnable keeps reposting itself every second for as long as the
					// service reports playing.
					if (timeView != null)
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The play and pause buttons are shown one at a time. Example: a service playing another
	 * playlist leaves the play button visible here.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Created during activity construction, so it posts to the main thread. The dialog changes
	 * from the info lookups go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reads the service position once per run and reposts itself after 1000 ms while playing. A
	 * position of -1 sets the bar to -1 and the text to "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Only the file name goes into the intent. The playlist object itself is handed over through
	 * the manager's static setLoadedPlaylist before the service is started.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.action.SAVE",
				null, this, Radio235755_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235755_playlist.json");
		Radio235755_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Stores the scroll position and the playlist's playback state and current index in this
	 * activity's private preferences. It is called from onPause and before a refresh.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Example: a list scrolled halfway through a row with no row fully visible yields -1,
			// which is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			// save the position to preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio235755_activity_title);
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
		// Candidate parent activity class names come from a string array resource.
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. When write access is now granted, the
	 * remembered request moves on to the storage permission step; otherwise it is dropped. super
	 * is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// result of the write settings request
				if (canWriteSettings())
				{
					if (pendingPermission != -1 && pendingIndex != -1)
					{
						setAudioWithPermission(pendingPermission, pendingIndex);
					}
				}
				else
				{
					pendingPermission = -1;
					pendingIndex = -1;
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

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		// Play hands our playlist to the service and starts it at the playlist's current index, or
		// at 0 when there is no playlist. Nothing happens before the service is bound.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
						);
				int start = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", start);
				intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
						);
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
						);
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, it is told to go back. Otherwise only the
			// local index moves and the rows are redrawn, so the next play starts from the new
			// track.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
						);
				startService(intent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				// just redraw the list
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this,
						audioService.getClass()
						);
				startService(intent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				// just redraw the list
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL. A toast states the new mode.
			if (getShuffleMode() == (Playlist.ShuffleMode.SEQUENTIAL))
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// cycle through repeat modes
			Playlist.RepeatMode r = currentPlaylist != null && currentPlaylist.repeatMode != null ?
					currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist or
			// repeat mode counts as OFF.
			switch (r)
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
	 * Context items carry the row index as item id and the action as group id, as
	 * onCreateTrackContextMenu adds them. An item id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts the
		// actual lookup.
		if (groupId == 6)
		{
			// track info
			if (currentPlaylist != null)
			{
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 first ensure write-settings access. If it is missing, requestWriteSettings
		// stores the request and onActivityResult resumes it.
		switch (groupId)
		{
			case 1:
				if (allowRingtone)
				{
					if (canWriteSettings())
						setAudioWithPermission(1, position);
					else
						requestWriteSettings(1, position);
					return true;
				}
				break;
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
						setAudioWithPermission(2, position);
					else
						requestWriteSettings(2, position);
					return true;
				}
				break;
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
						setAudioWithPermission(3, position);
					else
						requestWriteSettings(3, position);
					return true;
				}
				break;
			case 4:
				// Share builds a text/plain send intent. A missing item or playlist shows a toast
				// and falls through to the final return true.
				if (allowShare)
				{
					Intent sharingIntent = null;
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							String listening = getListeningText(audioItem);
							if (listening.length() == 0)
							{
								// Example: an item with neither title nor uri is shared as the
								// listening_to text built from the app name.
								listening = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, listening);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null)
					{
						startActivity(sharingIntent);
						return true;
					}
				}
				break;
			// Download-and-play applies only to downloadable, non-live items. A play PendingIntent
			// is built and handed to the cache service as its autoplay intent; other items are
			// ignored, and the event is still consumed.
			case 11:
				// download and play
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each download-and-play takes fresh request codes. Without FLAG_UPDATE_CURRENT,
						// PendingIntent.getService returns an existing matching PendingIntent
						// unchanged, and extras are not part of the match. A reused code would
						// therefore replay the track index and title of an earlier request.
						int requestCode = IdGenerator.next();
						// Captured once so the same playlist instance supplies the id used in the
						// extras.
						Playlist playlist = currentPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
								Radio235755_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
						}
						// The reload intent is wrapped in its own PendingIntent under another
						// fresh request code and travels inside the play intent.
						Intent loadIntent = Radio235755_PlaylistManager.createLoadIntent(this, "Radio235755_playlist.json");
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						// Without a PendingIntent there is nothing to start after the download, so
						// a toast is shown and the download is skipped.
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with the same autoplay data starts the service.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Download-only uses the cache service defaults when bound, and otherwise a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
				// download only
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadWithDefaults(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling works only through a bound cache service; without one the event is
			// consumed and nothing happens.
			case 13:
				// cancel download
				if (currentPlaylist != null && audioCacheService != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// Both group ids play the chosen row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop (group 17) act only on the row that is the service's current track of
			// this same playlist; other rows are ignored.
			case 16:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			// Resets saved progress. For the service's current track the player position is reset
			// too, and the rows are redrawn only when something changed.
			case 18:
				if (audioService != null && currentPlaylist != null)
				{
					boolean removed = false;
					// For the service's current track the player goes back to its start first. The
					// list is redrawn even when no cache service is bound to forget the progress.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						}
						removed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
						removed = true;
					}
					if (removed)
					{
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound cache service, or otherwise through a
			// DELETE intent.
			case 19:
				// delete the cached file
				if (currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			// Unknown group ids go to the base class; the groups that only break end up at the
			// final return true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the controls and the list, restores saved state, reads launch extras and then either
	 * builds the playlist or requests it from the manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio235755_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An id of -1 (View.NO_ID) lets the inflated controls keep the ids from their own
			// layout, which the findViewById calls below rely on.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet set.
		if (appId == -1)
		{
			appId = AppInfo.getAppNameResId(this);
		}

		boolean reseting = false;

		// Restores the track info state and refresh flags written by onSaveInstanceState, under
		// the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup pending at save time marks reseting, which makes the playlist load below
			// use a max age of 0.
			if (pendingInfoItem != null)
			{
				reseting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-start applies only to a fresh launch that did not come from the notification.
		// Example: a rotation or a notification tap does not start playback.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// While the manager is not busy, an expandable playlist is requested from it and a plain
		// one is built here. While it is busy, only the flags are recomputed on a fresh launch and
		// any expansion shows progress.
		if (!(Radio235755_PlaylistManager.isLoadingOrExpanding(this)))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio235755_track_types, R.array.Radio235755_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A max age of 0 is passed while a track info dialog is showing or a lookup was
				// restored, and 86400000 otherwise.
				loadPlaylist(showingTrackInfo || reseting ? 0 : 86400000L);
			}
			else
			{
				// not expandable
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path and id are used in expandPlaylist, so both builds describe one
				// playlist.
				expander.path = "Radio235755/radio_playlist_722722_665280_235755";
				expander = expander.fromResources(this,
						R.array.Radio235755_track_files,
						R.array.Radio235755_track_titles,
						R.array.Radio235755_track_descriptions,
						R.array.Radio235755_track_types
						);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = (Playlist.RepeatMode.OFF);
				expander.id = (this.getClass().getName());
				currentPlaylist = expander.build();
				// Besides showing the list, this may use the pending auto-play if the service is
				// already bound.
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio235755_track_types, R.array.Radio235755_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio235755_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ads
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ll);

		// get a display object so we can tell if we are rotating
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyColors to take the toolbar theme's text color.
		applyColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during a lookup, and dialog 2 is the track info
	 * view.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task and forgets the item. removeDialog drops the
						// cached dialog so the next lookup gets a fresh one, and the cancel does
						// nothing when no task runs.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;

							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(infoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				return builder.create();
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When enabled, the share item is always shown as a toolbar action with the share icon;
		// otherwise it is removed.
		if (showShare)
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
			// do not add the item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh can be needed. A progress request that came
		// before the menu existed is replayed now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ll);
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// Refresh saves the scroll position and then re-expands the playlist. Its progress
			// stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
			case R.id.refresh:
				// redownload the playlist
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			// The shuffle items apply their mode and are then also passed on to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			// Prefers the service's now-playing text, leaving out the no_track placeholder, and
			// adds the uri of a remote current item. Example: text "X" and remote uri U give the
			// listening_to text for X followed by " U".
			case R.id.share:
			{
				String listening = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						listening = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (listening.length() > 0)
							listening += " ";
						listening += item2.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is described instead.
					listening = getListeningText(currentPlaylist.getCurrentItem());
				}

				// When nothing could be described, the app name fills the listening_to text.
				if (listening.length() == 0)
				{
					listening = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
				startActivity(sharingIntent);

				break;
			}
			default:
				handled = false;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * Dialog 3 starts the lookup for pendingInfoItem. Live streams use StreamInfoTask2, assets use
	 * AssetInfoTask on an asset descriptor, and other items use StreamInfoTask on the uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 3:
			{
				if (pendingInfoItem != null)
				{
					final AudioItem item = pendingInfoItem;
					// Live streams go through the resolve listener. A url equal to lastBadHtml
					// gets empty stream info at once.
					if (item.type.isLiveStream())
					{
						// Live streams are queried only when their url differs from lastBadHtml.
						// For the recorded url, the dialog shows empty stream info without
						// starting a request.
						if (isNewBadHtml(item.uri))
						{
							pendingInfoItem = item;
							// The listener receives this activity and the item; it calls
							// showTrackInfo with the result.
							StreamInfoTask2 task = new StreamInfoTask2(new Radio235755ResolveListener(this, item));
							infoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingInfoItem = item;
						InfoCallback listener = new Radio235755InfoCallback(this, item);
						// Assets are opened from the app's assets, under the playlist folder when
						// one is set.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try
							{
								String trackName = item.uri;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the uri alone.
								String path = currentPlaylist != null ? currentPlaylist.folder : null;

								if (path != null && !"".equals(path))
									trackName = path + "/" + item.uri;

								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, which leads to the catch below.
								task.execute(getAssets().openFd(trackName));
							}
							catch (IOException ex)
							{
								ex.printStackTrace();

								clearTrackInfo();

								// The lookup is forgotten before the reset runnable is posted.
								if (handler != null)
								{
									// The dialog is still shown, with the item's own title and
									// description. It is posted so that removeDialog runs after
									// the current showDialog and prepare pass has finished.
									handler.post(new Radio235755ResetRunnable(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// A null handler would leave the progress dialog open.
					if (handler != null)
					{
						// With no pending item there is nothing to look up. The progress dialog is
						// closed on the next handler turn, and a toast says so.
						handler.post(new Radio235755ErrorRunnable(this));
					}
				}
			}

				break;
			case 2:
			{
				// Fills each section from the trackInfo fields. An empty field hides its heading,
				// line and text, and a missing title shows the track_has_no_title placeholder.
				if (showingTrackInfo && infoView != null)
				{
					TextView tv;
					tv = (TextView) infoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					tv = (TextView) infoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					tv = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					tv = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					tv = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the ScrollView
								// knows its content height; scrolling earlier would have nothing
								// to move over.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	// called just prior to showing the options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Adds nothing to the base class behavior.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setAudioWithPermission. A grant applies the matching sound type to
	 * pendingIndex, and an empty result array means the request was cancelled. The pending request
	 * is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{ // Manifest.permission.WRITE_EXTERNAL_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{ // Manifest.permission.WRITE_EXTERNAL_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{ // Manifest.permission.WRITE_EXTERNAL_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermission = -1;
		pendingIndex = -1;
	}

	/**
	 * Applies only to an expandable playlist. An EXPANDED status re-expands it and SAVED reloads
	 * it with max age 86400000; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Radio235755_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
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
		// Marks the configuration change until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is showing; otherwise
		// the last stored infoScrollY is not saved.
		if (showingTrackInfo && infoView != null)
		{
			View scroller = infoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				infoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// check the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Guards against a second bind while playTrack's own bind is still connecting.
		if (!serviceBound && !serviceBinding)
		{
			// connect to the audio service
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev665280.app722722.audio.action.START",
					null,
					this,
					AudioService.class
					);
			i.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE creates the service if it is not running; the PLAYER_TYPE extra
			// rides along with the bind intent.
			bindService(i, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache calls of the context menu and the cache sync go to the bound cache service.
		if (!cacheBound)
		{
			// bindService returns false when the bind fails, leaving cacheBound false so the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not already. LocalBroadcastManager delivers
		// only broadcasts sent through it within this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// This does nothing until the service connection arrives, since audioService is still null
		// on a first start.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops blinking and leaves the time visible, so it is not left hidden.
		if (timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio235755_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistState();
		}
		// A running cache sync is cancelled; its loop checks isCancelled between items.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds even while the bind is still pending. The audioService reference itself stays
		// set until onDestroy.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// clear these so we get fresh views each time
		titleView = null;
		// Clearing these makes the next start look the views up again.
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int fallbackColor)
	{
		// A swatch of -1 leaves the control background as it is, and the controls get the fallback
		// color.
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(fallbackColor);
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
	 * These gate both the ringtone, notification and alarm menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;

	// context menu
	private int pendingPermission = -1;
	/**
	 * Together with pendingPermission, -1 means nothing is pending; both are set and cleared
	 * together.
	 */
	private int pendingIndex = -1;

	/**
	 * Adds entries with the action as group id and the row as item id. An invalid row gets no
	 * entries, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
			return;
		AudioItem item = currentPlaylist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (allowRingtone && hasTelephony())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (allowNotification)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (allowAlarm)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

		if (allowShare)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		if (currentPlaylist != null)
		{
			// The index is set even when no service is bound, so a later play starts from this
			// row.
			currentPlaylist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so a row the adapter cannot supply starts no playback.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
			startService(intent);
			// A null titleView makes updatePlaybackUi below write the service's now-playing text
			// into the title.
			titleView = null;
			// When the service is not bound yet, the play intent is also used to bind.
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for the toasts in setAudioAs; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void setTrackTitle(String title)
	{
		// Recorded even when the view is missing, so saved state still holds the text.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(time);
		}
	}

	/**
	 * -1 takes the text color of the toolbar theme; when that theme attribute does not resolve,
	 * controlColor stays unchanged. Other values are used directly.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}

		secondaryControlColor = controlColor;
		// The secondary color is a tint derived from the control color under the same theme.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN keeps the icon's shape and replaces its colors with controlColor.
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(controlColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(controlColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes are kept in this shared file, apart from the per-activity
		// preferences that hold the list position.
		return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showToast(String s)
	{
		// Null or empty messages show nothing.
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	// true if the url is not the one recorded as the last bad url
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// Radio235755ResolveListener calls this with the live stream's info.
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing infoTask first makes the progress dialog's cancel listener do nothing once the
		// lookup has finished.
		clearTrackInfo();
		if (handler != null)
		{
			// The posted runnable runs on the main thread. It removes progress dialog 3, fills the
			// fields, resets the scroll offset and shows dialog 2.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	// Forgets the running lookup, its task and item.
	void clearTrackInfo()
	{
		infoTask = null;
		// The progress dialog's cancel listener checks infoTask, so it has no effect after this
		// call.
		pendingInfoItem = null;
	}

	// A new info dialog starts scrolled to the top.
	void prepareTrackInfoDialog()
	{
		// onPrepareDialog scrolls the description back to this offset.
		infoScrollY = 0;
	}

	private void setTrackInfo(AudioItem item, StreamInfo result)
	{
		String statusMetadata;
		// Only the exact StreamInfo.empty() instance counts as having no info; any other result
		// fills the status lines.
		if (result != null && result != StreamInfo.empty())
		{
			String line = System.getProperty("line.separator");

			// Example: item title "Radio" with song "Tune" gives "Radio", two line separators,
			// then "Tune".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + line + line + result.getSongTitle();
			else
				trackInfoTitle = item.title;

			// The status starts with online when status is non-zero and offline otherwise,
			// followed by lines for current and unique listeners, peak and maximum listeners, and
			// bitrate.
			statusMetadata =
					getString(result.status != 0 ?
							R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ line
							+ getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners)
							+ line
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ line
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ line
							+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			statusMetadata = "";
		}
		trackInfoShoutcast = statusMetadata;
		// Artist, album and year are blanked, so the dialog hides those rows for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				return currentPlaylist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Sets the mode on our playlist and on the service's playlist, which may be the same object.
	 * It saves the mode name under PLAYLIST_MODE and shows the message only when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is updated before our playlist, and the mode name is then saved under
		// REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = (mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whatever the playback state, as long as the service holds a playlist that
		// isSamePlaylist reports equal to ours. Broadcast handling and the play controls depend on
		// it.
		return audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					currentPlaylist,
					R.layout.audio_list_row_radio235755)
					);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// scroll back to the last position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row saved by savePosition, defaulting to 0.
			int currentPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currentPosition);
			}
		}

		// start any pending auto play once the playlist and the service are available
		if (currentPlaylist != null && audioService != null)
		{
			// Uses the pending auto-play by the same rules as onServiceConnected. Without both a
			// playlist and a service, the flags stay for later.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Nothing is pending, so there is nothing to clear.
				if (!autoStartPending)
				{
					return;
				}

				boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Builds the expander with the same path and id as onCreate and hands it to the manager with
	 * the resource array ids. The manager saves after expanding, and progress shows until the
	 * EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio235755_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio235755/radio_playlist_722722_665280_235755";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = (getShuffleMode());
		expander.repeatMode = (Playlist.RepeatMode.OFF);
		expander.id = (this.getClass().getName());

		// The built playlist is stored with setLoadedPlaylist before startService, so it is in place
		// before the manager can handle the intent.
		Radio235755_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235755_track_files);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235755_track_titles);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235755_track_descriptions);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235755_track_types);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235755_playlist.json");
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the menu is not created yet, the progress is remembered and started by
		// onCreateOptionsMenu.
		startRefreshProgress();
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs the user's approval from API 23 on; earlier versions allow
		// it.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen. Its result returns
	 * to onActivityResult under code 50; declining or dismissing clears the request.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingPermission = type;
		pendingIndex = position;

		String prompt = getString(R.string.write_settings_permission_request);
		showPermissionDialog(prompt, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + Radio235755.class.getPackage().getName()));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermission = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermission = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
	{
		// One listener serves both buttons and tells them apart by the button value; back and
		// outside touches go to onCancel.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancel);

		dialog.create().show();
	}

	/**
	 * Used to offer the ringtone entry and to refuse setting a ringtone in setAudioAs.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// true if there is no telephony manager, or if the device has a phone type
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshProgress()
	{
		// Expanding the refresh action view shows progress; without the menu item the request is
		// kept for onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and telephony for a ringtone. Each failure shows its own toast; otherwise SetRingtoneService
	 * gets the item, the folder and the type.
	 */
	private void setAudioAs(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (currentPlaylist != null)
			{
				// An invalid row gives null, which leads to the could-not-get-item toast.
				AudioItem item = currentPlaylist.isValidIndex(position) ?
						currentPlaylist.getItem(position)
						: null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// updates the cache info of the playlist items, when the cache items change or the
	// playlist is replaced
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * doInBackground reads the playlist and services through this field without a null check,
		 * so it has to be set before execute.
		 */
		Radio235755 activity;

		@Override
		protected final void onCancelled()
		{
			// nothing to do
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null)
			{
				// With caching off, isCachedFileValid starts false, so items marked downloaded
				// lose their cached flag. Example: cache off and a flagged item leads to
				// setItemFlag(uri, false).
				final boolean isCacheOn = CacheSettings.isCacheEnabled();
				final boolean isCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// we have an audio service, so do full sync
					boolean isAudioService = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is compared when the service plays another playlist.
					final AudioItem currentItem = isAudioService ?
							activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int original = activity.currentPlaylist.size();
					// isCancelled is checked per item, so onStop's cancel stops the loop between
					// items.
					for (int i = 0; i < original && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean equal = item.isSameAs(currentItem);

							if (activity.audioCacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A flagged item keeps its flag only while its cached file name is
								// set and the file still exists.
								if (cacheItem.downloaded)
								{
									boolean isCachedFileValid = isCacheOn;
									if (isCacheOn && activity.audioCacheService != null)
									{
										isCachedFileValid = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (isCachedFileValid)
										{
											final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											isCachedFileValid = file.exists();
										}
									}
									if (!isCachedFileValid)
									{
										// the cached file is gone
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// set the cached flag appropriately
									boolean isCachedFileValid = isCacheOn;
									if (isCacheOn && activity.audioCacheService != null)
									{
										isCachedFileValid = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (isCachedFileValid)
										{
											final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											isCachedFileValid = file.exists();
										}
									}
									// A DOWNLOADED item without the flag gets it when the file
									// exists, and is reset to NONE otherwise.
									if (isCachedFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// start the download of queued items
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto download is on and the
								// item is downloadable and not live.
								if (isCacheEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadWithDefaults(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									// PLAYING or STREAMING rows that are not the service's current
									// track of this playlist become STOPPED.
									if (!isAudioService || !equal)
									{
										// turn off audio status for any item that is no longer playing
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track mirrors the service: STREAMING, PLAYING or PAUSED.
							// A stopped service writes no state here.
							if (isAudioService && equal)
							{
								// set the current track state as indicated by the audio service
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// no audio service, so only sync the cached flags
					final int size = activity.currentPlaylist.size();
					// Same file checks as above, with no play states.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									boolean isCachedFileValid = isCacheOn;
									if (isCacheOn && activity.audioCacheService != null)
									{
										isCachedFileValid = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (isCachedFileValid)
										{
											final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											isCachedFileValid = file.exists();
										}
									}
									if (!isCachedFileValid)
									{
										// the cached file is gone
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// set the cached flag appropriately
									boolean isCachedFileValid = isCacheOn;
									if (isCacheOn && activity.audioCacheService != null)
									{
										isCachedFileValid = cacheItem.fileName != null && cacheItem.fileName.length() > 0;
										if (isCachedFileValid)
										{
											final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											isCachedFileValid = file.exists();
										}
									}
									if (isCachedFileValid)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread after doInBackground. The rows are redrawn only when
			// something changed and the task was not cancelled.
			Boolean updated = (Boolean) result;

			if (!isCancelled())
			{
				// redisplay
				if (updated && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void processIncomingPlaylistStateChanged(Intent intent)
	{
		// LOADED and EXPANDED both take the manager's static playlist, set repeat OFF, keep the
		// shuffle mode and sync the service index. LOADED also saves and refreshes the controls,
		// and EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding.
		String action = intent.getAction();

		if ("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before currentPlaylist is replaced: true when the service has no playlist
			// or holds the old one, in which case it is then given the new playlist.
			boolean isSameSpec = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(currentPlaylist));
			Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode smode = getShuffleMode();
			Playlist p = Radio235755_PlaylistManager.getLoadedPlaylist();
			if (p != null)
			{
				currentPlaylist = p;
				currentPlaylist.repeatMode = rmode;
				currentPlaylist.shuffleMode = smode;

				// Runs after currentPlaylist is replaced, so inside syncQueueToPlaying
				// currentPlaylist and newPlaylist are the same object.
				syncQueueToPlaying(currentPlaylist);

				updateAdapter();
				savePlaylistState();
				if (isSameSpec)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
				}
				updatePlaybackUi();
				// A paused playback of the new playlist restarts the blinking time.
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
		}
		else if ("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// file not found, now try to expand/save it
			expandPlaylist();
		}
		else if ("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean isSameSpec = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(currentPlaylist));
			Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode smode = getShuffleMode();
			Playlist p = Radio235755_PlaylistManager.getLoadedPlaylist();
			if (p != null)
			{
				currentPlaylist = p;
				currentPlaylist.repeatMode = rmode;
				currentPlaylist.shuffleMode = smode;

				syncQueueToPlaying(currentPlaylist);

				updateAdapter();
				if (isSameSpec)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
				}
			}
			// Progress ends whether or not a playlist was delivered.
			stopRefreshProgress();
		}
		else if ("com.mivorio.dev665280.app722722.Radio235755.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String error = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
			if (error != null)
			{
				// valueOf throws IllegalArgumentException unless the STATUS extra names a
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(error);
				switch (status)
				{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
				}
			}
		}
	}

	private void syncQueueToPlaying(Playlist newPlaylist)
	{
		// when the service switches playlists, point the new playlist at the track
		// that is currently playing, if it is in the new playlist
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaying = audioService.getPlaylist();
			if (currentPlaying != null)
			{
				// The playlist classes are prepared before the comparisons below.
				Playlist.prepare();
				// When the service's playlist matches, the index is left alone and only the
				// playback state is copied.
				if (!currentPlaying.matches((Object) currentPlaylist))
				{
					// A different playlist returns at once: the service keeps its own playlist and
					// state.
					if (!currentPlaying.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only while the item at that index is the
					// service's current item.
					int position = currentPlaying.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(currentPlaying.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: service index 4 points to a different item; the item is
							// found at 2 in the new list, or by uri if not found, and -1 leaves
							// the new index as it was.
							position = newPlaylist.indexOf(item);
							if (position == -1)
							{
								// may still have the same item in a copy of the list
								position = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							position = -1;
						}
					}

					// do not update the index to point to a nonexistent item
					if (newPlaylist.isValidIndex(position))
					{
						// An invalid position leaves the new playlist's index unchanged.
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new playlist takes over the service's playback state, so the rows show the
				// right state.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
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
			String action = intent.getAction();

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
		/**
		 * Every manager broadcast is passed to processIncomingPlaylistStateChanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			processIncomingPlaylistStateChanged(intent);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles state, position, now-playing text and error broadcasts. All of them are ignored
		 * unless the service plays this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only handle broadcasts while the service plays this playlist
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);

				// valueOf throws unless the STATE extra names a PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the service's title, switches to the pause button, stops
					// blinking and resets progress to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Playing refreshes the time and schedules the progress updates through
					// updatePlaybackUi.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						// The seek bar may still be null after onStop, so it is looked up here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// do not replace an already-set status with no track
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							// Example: a statusText of "Song" becomes empty, while the no_track
							// text or a null statusText is left as it is.
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and blinks the time.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
				}

				// Every state change redraws the rows so their play-state indicators follow.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action))
			{
				// if there is no progress bar, only update text time
				if (seekBar != null)
				{
					// A missing position extra counts as 0, which shows "0:00".
					int pos = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track placeholder.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// do not replace an already-set status while stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							// Example: while stopped with "Song" shown, an incoming new title is
							// replaced by "" instead.
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message changes nothing.
				String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}
}
