/*
 * Shows a radio playlist with play, pause and stop controls and drives a bound AudioService by
 * sending it start-service intents. onCreate either builds the playlist straight from resource
 * arrays or asks the playlist manager service to load or expand it; the results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * the receivers, and onStop saves, unbinds and unregisters them again. The shared field playlist
 * is reconciled with the service's playlist, and isPlaylistActive gates nearly all service-driven
 * UI updates. Context-menu actions cover sharing, a track-info dialog filled by background
 * lookups, cache downloads, and setting a track as a system sound after permission prompts.
 */
package com.mivorio.dev665280.app722722;

import android.Manifest;
import android.app.Activity;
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
 * The activity acts as its own click listener for the player buttons, and as the track-click and
 * context-menu listener the PlaylistAdapter calls back into.
 */
public class Radio235742 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * One checker is shared by every instance of this activity and is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means "not yet resolved". onCreate replaces it with AppInfo.getAppNameResId, and the
	 * value is later passed to AppInfo.getAppName when a share text needs the app name as a
	 * fallback.
	 */
	int themeColor = -1;
	/**
	 * pendingSoundType and pendingTrackIndex carry a set-as-sound request across the permission
	 * dialogs and the system settings screen. -1 in either one means nothing is pending. Every
	 * deny, cancel or completion path sets both back to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in each onStart from PodcastPreferences, so this initial STREAM value only lasts
	 * until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is created lazily and then reused, so a new message replaces the text of the
	 * one on screen instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * These defaults are semi-transparent white. applyToolbarTheme replaces them with colours
	 * taken from the toolbar theme or the palette swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound is set by onServiceConnected. serviceStarting is set before bindService is
	 * called, so a second onStart while a connection is still pending does not bind twice. onStop
	 * unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Binding is the only place the local and service playlists are reconciled on connect. An
	 * empty service playlist adopts ours. The same playlist (same id and tracks) in the service
	 * replaces ours, so both sides share one object and the adapter shows the service's state. A
	 * different playlist in the service is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef, and the result may be null, so
			// every later use below checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// This runs before the playlists are reconciled, so it only refreshes the UI when the
			// service already holds a playlist equal to ours.
			syncPlayerUi();

			// The receivers are unregistered while the activity is stopped, so a Paused broadcast
			// sent in that time is lost. Reading the state on connect is what restarts the
			// blinking time display.
			if (audioService != null && isPlaylistActive())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null) { blinkTimer.start(); }
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Pending auto-play runs at most once. An explicit index from the launch intent
				// wins over the generic start at track 0, and both flags are cleared after use. As
				// in refreshPlaylistView, it plays only when the service is stopped, or paused on
				// another playlist.
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: if the service is paused on this same playlist, canAutoPlay is false,
				// so reopening the screen leaves the paused track alone. If it is paused on a
				// different playlist, or stopped, the pending start goes ahead.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistActive);
				if (autoPlayIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. A later playTrackAt sees serviceBound false and binds
			// again with its play intent.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Once the cache service connects, this activity's own cache records are merged into the
	 * shared cache file, and the context-menu cache actions can then call the service directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, and the per-activity file is merged in
			// after it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio235742_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private CacheRequest cacheHandle;

	// Toggles the visibility of the current time while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible holds the state the next tick will apply. It starts false, so the
				// first tick hides the time, the second shows it, and so on.
				int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the playback position once per run and reschedules itself 1000 ms later only while the
	 * service reports playing. The loop therefore ends by itself on pause or stop, and
	 * syncPlayerUi has to post it again. A position of -1 means no position is known and is shown
	 * as 0:00.
	 */
	private Runnable positionUpdater = new Runnable()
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
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (shouldUpdate())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (shouldUpdate())
					{
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}

		private boolean shouldUpdate()
		{
			return audioService.isPlaying();
		}
	};

	/**
	 * The local playlist. It can be replaced by the service's own instance in onServiceConnected,
	 * or by the manager's loaded playlist in PlaylistManagerReceiver, so never keep a separate
	 * long-lived copy of it.
	 */
	private Playlist playlist;

	/**
	 * Looked up lazily, only in the Stopped branch of AudioServiceReceiver, and set back to null
	 * in onStop. Every reader handles it being null.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Writes the mode to both the local playlist and the service's playlist, which may be the same
	 * object after reconciliation. It then stores the enum name under PLAYLIST_MODE with a
	 * synchronous commit, and shows the message only if it is non-empty. Menu callers pass null to
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Always update the local playlist object
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// If there is a service, update the service's playlist
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Persist the mode
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service goes through its setRepeatMode method, while the local playlist field is
	 * assigned directly. The mode is stored by enum name under REPEAT_MODE in the same preferences
	 * file as the shuffle mode.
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

		// Persist the mode
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE). The cancel listener covers Back and taps outside the dialog, so callers
	 * can reset their pending state in every dismiss path.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener
								   )
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setMessage(message);

		b.setPositiveButton(android.R.string.ok, listener);
		b.setNegativeButton(android.R.string.cancel, listener);
		b.setOnCancelListener(cancelListener);

		b.create().show();
	}

	/**
	 * Looks up the buttons only while the fields are still null and tolerates missing views,
	 * because the controls come from a ViewStub that may not have inflated.
	 */
	private void initButtons()
	{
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
	}

	/**
	 * Records the request, then asks for storage permission if it is not yet held. The request
	 * code is the menu sound type (1, 2 or 3), and onRequestPermissionsResult maps it back. If the
	 * permission is already held, the sound is set right away and the pending values are cleared.
	 */
	private void setSoundIfPermitted(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		// With a rationale, the request waits for the user to confirm in the dialog. Without one,
		// it is made straight away. Either way the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Request the permission. The callback method gets the result of the request.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* . After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											{
												// pendingSoundType still holds the soundType of this
												// call, so the request code matches the one used in
												// the direct-request branch.
												ActivityCompat.requestPermissions(Radio235742.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingSoundType
												);
											}
											break;

										case DialogInterface.BUTTON_NEGATIVE:
										default:
											{
												pendingSoundType = -1;
												pendingTrackIndex = -1;
											}
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									pendingSoundType = -1;
									pendingTrackIndex = -1;
								}
							}
				);

			}
			else
			{
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType
				);

			}
		}
		else
		{
			// Permission has already been granted
			switch (soundType)
			{
				// Menu types map to setAsSound types 1→1, 2→2 and 3→4. Example: the alarm item
				// (group 3) ends in setAsSound(index, 4), which getSoundTypeName labels as the
				// alarm sound. Passing 3 unchanged would make getSoundTypeName throw.
				case 1:
					setAsSound(trackIndex, 1);
					break;

				case 2:
					setAsSound(trackIndex, 2);
					break;

				case 3:
					setAsSound(trackIndex, 4);
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when writing system settings is not allowed. The pending request is kept while the user
	 * visits the system screen, and onActivityResult resumes it.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										{
											// The package: URI opens the write-settings page for
											// this app in particular, not the general list of
											// apps.
											Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
											startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
										}
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										{
											pendingSoundType = -1;
											pendingTrackIndex = -1;
										}
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
		);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of some other playlist counts as not playing, so this screen then shows its
		// play button. Exactly one of the play and pause buttons is visible afterwards.
		playing = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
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
	 * The trackInfo fields hold what the track-info dialog shows. They are written to the saved
	 * state so the dialog can be rebuilt with the same content after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running lookup. It is cancelled on dialog cancel and in onDestroy, and cleared when the
	 * result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last live-stream URL whose lookup failed, written by TrackInfoCallback.onError.
	 * isNewFailedUrl checks it so the same stream is not looked up again; it is volatile so writes
	 * made on another thread are seen.
	 */
	volatile String lastFailedUrl;
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * True when the playlist goes through the playlist manager service (load, expand, save). False
	 * when it is built straight from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * List that shows all available audio items.
	 */
	protected RecyclerView playlistView;
	/**
	 * Layout manager for the playlist view
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the result dialog is showing. onCreate uses it to choose a max age of 0 for the
	 * playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * The last text given to setTrackTitleText, even if the title view was missing at the time. It
	 * is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * These flags gate both the context-menu items and their handlers. With these initial values
	 * only the share item is offered.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * refreshMenuItem exists only while needsRefresh is true. refreshAnimating records that the
	 * spinner was requested before the menu item existed, and onCreateOptionsMenu starts it once
	 * the item appears.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needsRefresh;
	/**
	 * The shuffle and repeat modes go to this named preferences file, while the list position and
	 * playback state go to the per-activity getPreferences file.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", 0);
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither is available.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode retval = null;
		if (retval == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			retval = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retval;
	}

	/**
	 * Called when the user clicks or taps an item in the list
	 */
	@Override
	public final void onTrackClick(int index)
	{
		// Ignore invalid positions
		int position = index;
		// RecyclerView reports NO_POSITION (-1) for a row that is being removed, so such clicks
		// are dropped.
		if (position < 0) { return; }

		playTrackAt(position);

		String eventName = getAnalyticsEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position and its group id is the action. onContextItemSelected
	 * decodes both, for example group 4 with id 7 means "share track 7". The info item is added
	 * only when the row has an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also requires a phone radio; isCellularDevice decides that.
			if (ringtoneAllowed && isCellularDevice())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True only when a service reference exists, a local playlist is loaded, and the service holds
	 * the same playlist (same id and tracks). Most UI updates driven by the service depend on this.
	 */
	private boolean isPlaylistActive()
	{
		boolean retval = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return retval;
	}

	/**
	 * Before API 23 (M) the permission to write settings is granted at install time, so no check
	 * is needed.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}

	}

	private boolean isCellularDevice()
	{
		boolean retval = false;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as cellular. Only an explicit PHONE_TYPE_NONE, as
		// on a Wi-Fi-only tablet, counts as non-cellular.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			retval = true;
		}

		return retval;
	}

	/**
	 * If the options menu has not been created yet, the request is only recorded, and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored and the permission is checked again. On success,
		// setSoundIfPermitted runs and may still ask for storage permission; on failure, the
		// pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSystemSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					setSoundIfPermitted(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when the user taps one of the player controls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands our playlist to the service and asks it to start at the local current
				// index, or at 0 when there is no playlist. Pause and stop are sent whatever
				// playlist the service holds.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					controlIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
					controlIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
					startService(controlIntent);

					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays our playlist, it moves to the previous track itself.
				// Otherwise only the local selection moves, and the list is redrawn to show it.
				boolean isActive = isPlaylistActive();
				if (isActive)
				{
					Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
			}
			else if (viewId == R.id.next)
			{
				boolean isActive = isPlaylistActive();
				if (isActive)
				{
					Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode curMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (curMode)
				{
					case OFF:
						{
							setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song)
							);
						}
						break;

					case ONE_TRACK:
						{
							setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs)
							);
						}
						break;

					case ALL_TRACKS:
						{
							setRepeatMode(
									Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off)
							);
						}
						break;
				}
			}
		}
	}

	/**
	 * Links requestWriteSettingsPermission to onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		int menuId = item.getGroupId();

		// Items with no position id are not track actions and go to the base class.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 match the items added in onCreateTrackContextMenu. Each handled
		// group returns true even when its allowed flag blocks the action, so the click is treated
		// as consumed.
		switch (menuId)
		{
			case 1:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundIfPermitted(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
				}
				return true;

			case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundIfPermitted(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
				}
				return true;

			case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundIfPermitted(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
				}
				return true;

			case 4:
				{
					if (shareAllowed)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String trackLabel = formatTrackLabel(audioItem);
								// An empty label means the item had neither a title nor a uri, so
								// the text falls back to "listening to" plus the app name.
								if (trackLabel.length() == 0)
								{
									String appName = AppInfo.getAppName(this, themeColor);
									trackLabel = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							}
							else
							{
								Toast.makeText(Radio235742.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio235742.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
				}
				return true;

			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							// The lookup starts in onPrepareDialog, which reads trackInfoItem, so
							// the field must be set before this call.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				return true;

			case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Downloads go through the bound cache service when it is available, and
						// otherwise through a DOWNLOAD intent with auto-play off. Live streams and
						// non-downloadable items are skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithDefaults(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				return true;

			case 13:
				{
					// A download can only be cancelled through the bound service; while it is
					// unbound, nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;

			case 14:
			case 15:
				{
					playTrackAt(position);

					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
				}
				return true;

			case 16:
				{
					// Pause acts only on the track the service is playing from our playlist; any
					// other row is ignored.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
					}
				}
				return true;

			case 17:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(controlIntent);
					}
				}
				return true;

			case 18:
				{
					// For the service's current track, the live position and the stored progress
					// are both reset. For any other track, only the stored progress is reset,
					// which needs the cache service.
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrent)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
						}

						// The list is redrawn only when something may have changed, that is the
						// current track, or a stored progress written through the cache service.
						if (isCurrent || audioCacheService != null)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;

			case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				return true;

			case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// PendingIntents that differ only in their extras count as the same,
							// so each one gets a fresh request code from IdGenerator to keep it
							// separate.
							int requestCode = IdGenerator.next();
							Playlist parent = playlist;
							String title = audioItem.title;

							Context context = this;
							Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, context, AudioService.class);

							intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
							if (parent != null)
							{
								intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", parent.id);
							}
							intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235742_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra(
										"com.mivorio.dev665280.app722722.extra.TITLE",
										title
								);
							}

							// A nested PendingIntent reloads the saved playlist JSON, so the later
							// play request can rebuild the playlist even if the activity is gone.
							Intent loadIntent = Radio235742_PlaylistManager.createLoadIntent(this, "Radio235742_playlist.json");
							intent.putExtra(
									"com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(context, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE)
							);

							int flags = PendingIntent.FLAG_IMMUTABLE;
							// The whole play request is wrapped as an immutable PendingIntent and
							// given to the cache service as the auto-play action for the download.
							PendingIntent autoplayIntent = PendingIntent.getService(context, requestCode, intent, flags);
							if (autoplayIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								String eventName = getAnalyticsEventName();
								String activityName = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. Web links append their uri,
	 * and a missing title falls back to the uri. Example: title "Song" and artist "Band" with no
	 * album or year give "Song (Band)". A non-empty result is passed through the listening_to
	 * format string; an empty one gives "".
	 */
	private String formatTrackLabel(AudioItem item)
	{
		// Example with a remote item: title "Song", album "Disc", year "1999" and no artist gives
		// "Song (Disc, 1999)", followed by a space and the uri.
		String statusText = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			statusText = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasAlbum || hasArtist || hasYear)
			{
				statusText += " (";
				if (hasAlbum)
				{
					statusText += album;
					if (hasArtist)
					{
						statusText += ", " + artist;
					}
					if (hasYear)
					{
						statusText += ", " + year;
					}
				}
				else
				{
					if (hasArtist)
					{
						statusText += artist;
						if (hasYear)
						{
							statusText += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							statusText += year;
						}
					}
				}
				statusText += ")";
			}
			if (item.isRemote())
			{
				if (statusText.length() > 0)
				{
					statusText += " ";
				}
				statusText += item.uri;
			}
		}
		else
		{
			if (item != null)
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					statusText = item.uri;
				}
			}
		}
		statusText = statusText.length() == 0 ? "" : getString(R.string.listening_to, statusText);

		return statusText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio235742_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id. initButtons runs after
			// inflation so that the buttons can be found.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		initButtons();

		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.playlistView = recyclerView;
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True only when a track-info lookup was in progress at save time. In that case the
		// playlist is loaded with max age 0 instead of the one-day limit.
		boolean hasSavedState = false;
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				hasSavedState = true;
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
				setTrackTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The launch extra is read only on a fresh start, so recreating the activity after
			// rotation does not start the same track again.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
					"fromNotification",
					false
			);
		}

		// A fresh launch starts playback once both the playlist and the service are ready, unless
		// it came from the notification. Whichever of onServiceConnected and refreshPlaylistView
		// sees both first does it.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built now from resources. If the manager is busy, its broadcast will
		// deliver the playlist, and only the refresh spinner is shown here.
		if (!Radio235742_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio235742_track_types,
					R.array.Radio235742_track_files
			);
			if (playlistExpandable)
			{
				needsRefresh = true;
				long maxAgeMilliseconds = 0L;
				if (!showingTrackInfo && !hasSavedState)
				{
					// 86400000 ms is 24 hours, so on a normal start a saved playlist up to one day
					// old is accepted.
					maxAgeMilliseconds = 86400000L;
				}
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio235742/radio_playlist_722722_665280_235742";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Radio235742_track_files,
						R.array.Radio235742_track_titles,
						R.array.Radio235742_track_descriptions,
						R.array.Radio235742_track_types
				);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is used as the playlist id, and isSamePlaylist compares ids, so
				// the service can tell this activity's playlist apart from others.
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio235742_track_types,
						R.array.Radio235742_track_files
				);
				needsRefresh = playlistExpandable;
			}
			if (Radio235742_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		// Remember the current display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// The view is kept in a field, because onPrepareDialog and onSaveInstanceState
					// read its child views.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder b = new AlertDialog.Builder(this);
					b.setTitle(R.string.track_info_dialog_title);
					b.setView(trackInfoView);
					b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					});
					b.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
					dialog = b.create();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the background lookup and removes the managed dialog, so
					// the next showDialog builds a new one instead of reusing the cached one.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] retval = getResources().getStringArray(R.array.activity_000_classes);
		return retval;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String retval = "Radio";
		return retval;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String retval = getString(R.string.Radio235742_activity_title);
		return retval;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean retval = true;
		return retval;
	}

	@Override
	protected boolean isDetailActivity()
	{
		boolean retval = false;
		return retval;
	}

	@Override
	protected boolean isParentReachable()
	{
		MivorioActivity.ParentChecker checker = parentChecker;
		boolean retval = checker.isReachable(this, "material");
		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is always shown as an action with its icon. When sharing is disabled the
		// item is removed.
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

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean retval = super.onCreateOptionsMenu(inflater, menu, false);

		return retval;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.refresh:
				{
					// The list position and playback state are saved first, so the reloaded list
					// can scroll back to them.
					savePlaybackState();
					expandPlaylist();

					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
				}
				break;

			case R.id.share:
				{
					String statusText = "";
					// The service's now-playing text is used whenever it has a current track, even
					// from another playlist. The no_track placeholder is excluded, and a remote
					// item's uri is appended after a space.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))
							)
						{
							statusText = getString(R.string.listening_to, trackTitle);
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote()) {
							if (statusText.length() > 0) {
								statusText += " ";
							}
							statusText += audioItem.uri;
						}
					}
					else
					{
						// Without a service track, the label of the local current item is used. An
						// empty result falls back to the app name below.
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							AudioItem clickedItem = playlist.getCurrentItem();
							statusText = formatTrackLabel(clickedItem);
						}
					}
					if (statusText.length() == 0)
					{
						statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
					startActivity(sendIntent);
				}
				break;

			case R.id.repeat_mode_off:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
					else
					{
						handled = false;
					}
				}
				break;

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
					else
					{
						handled = false;
					}
				}
				break;

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
					else
					{
						handled = false;
					}
				}
				break;

			// The off case falls through with SEQUENTIAL already set, and the on case fills in
			// SHUFFLE only when nothing was set. handled stays false, so the base class also
			// receives the item.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			case R.id.shuffle_mode_on:
				{
					if (shuffleMode == null)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					}
					setShuffleMode(shuffleMode, null);
					handled = false;
				}
				break;

			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// A null or empty field hides its heading, divider and text. Only the title
					// always stays visible, falling back to the track_has_no_title string.
					if (showingTrackInfo && trackInfoView != null)
					{
						TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							String titleString = getString(R.string.track_has_no_title);
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								titleString = trackInfoTitle;
							}
							titleView.setText(titleString);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null)
							{
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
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
							if (artistView != null)
							{
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null)
							{
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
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
							if (albumView != null)
							{
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null)
							{
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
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
							if (yearView != null)
							{
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null)
							{
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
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
							if (shoutcastView != null)
							{
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after layout; scrolling before the
									// text is measured has no effect. This restores the position
									// saved across rotation.
									scrollView.post(new Runnable() {
										@Override
										public void run()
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
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					// This case runs each time the progress dialog is shown, including its
					// automatic re-show after recreation with a restored trackInfoItem, so an
					// unfinished lookup starts again.
					final AudioItem item = trackInfoItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// A live stream whose URL failed last time is not retried and shows
							// empty stream info right away. A null uri also lands here.
							if (isNewFailedUrl(item.uri))
							{
								trackInfoItem = item;
								TrackInfoCallback callback = new TrackInfoCallback(item);
								StreamInfoTask2 task = new StreamInfoTask2(callback);
								trackInfoTask = task;
								task.execute(new String[]{item.uri});
							}
							else
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						}
						else
						{
							trackInfoItem = item;
							FileInfoCallback callback = new FileInfoCallback(item);
							if (item.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(callback);
								trackInfoTask = task;
								try
								{
									String path = item.uri;
									// Asset paths are relative to the playlist folder when one is
									// set. Example: folder "radio" and uri "a.mp3" open
									// "radio/a.mp3".
									String assetFolder = playlist != null ? playlist.folder : null;
									if (assetFolder != null && !"".equals(assetFolder))
									{
										path = assetFolder + "/" + path;
									}
									task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
								}
								catch (IOException e)
								{
									e.printStackTrace();
									trackInfoTask = null;
									trackInfoItem = null;
									// Posted so removeDialog runs after showDialog has finished
									// showing the progress dialog. The basic dialog then opens
									// without file details.
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												showTrackInfo(item, null);
											}
										});
									}
								}
							}
							else
							{
								StreamInfoTask task = new StreamInfoTask(callback);
								trackInfoTask = task;
								task.execute(new String[]{item.uri});
							}
						}
					}
					else
					{
						// Without an item there is nothing to look up, so the progress dialog is
						// removed and an error toast is shown after this show completes.
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Radio235742.this,
											R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG
									).show();
								}
							});
						}
					}
				}
				break;
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing these first means a rotation from now on no longer restarts the lookup.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// StreamInfo.empty() is compared by identity, so only real stream data adds
					// the song title and the listener statistics.
					if (info != null && info != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Radio One" and song "Band - Tune" give "Radio
							// One", a blank line, then "Band - Tune".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// One line each for online status (online when status is non-zero),
						// current and unique listeners, peak listeners, max listeners and bitrate.
						shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					// Artist, album and year are blanked so the dialog hides those sections for
					// this kind of lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

				}
			});
		}
	}

	/**
	 * A null URL returns false, so it takes the same no-retry path as a URL that failed before.
	 */
	private boolean isNewFailedUrl(String url)
	{
		boolean retval = false;
		if (url != null && !url.equals(lastFailedUrl))
		{
			retval = true;
		}
		return retval;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu sound type (1, 2 or 3), mapped to setAsSound types 1, 2 and
		// 4. An interrupted request delivers an empty results array, and like a denial it sets
		// nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, including codes passed on to the base
		// class.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After returning from the background, an expandable playlist is brought back in line with
		// the manager: EXPANDED expands again, SAVED reloads anything up to one day old, and other
		// states do nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Radio235742_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The in-progress item is saved only when it exists. After recreation, onCreate and
		// onPrepareDialog use it to restart the lookup.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (descriptionScrollView != null)
			{
				trackInfoScrollY = descriptionScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	final class TrackInfoCallback implements StreamInfoTask2.ResolveListener
	{
		private AudioItem item;

		public TrackInfoCallback(AudioItem item)
		{
			super();

			this.item = item;
		}

		@Override
		public final void onResolved(final StreamInfo info)
		{
			showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code)
		{
			// Recording the URL makes the next info request for this stream show empty info at
			// once instead of failing again.
			lastFailedUrl = item.uri;

			trackInfoTask = null;
			trackInfoItem = null;

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio235742.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG
						).show();
					}
				});
			}
		}
	}

	final class FileInfoCallback implements InfoCallback
	{
		private AudioItem item;

		public FileInfoCallback(AudioItem item)
		{
			super();

			this.item = item;
		}

		/**
		 * A failed file lookup (null) still shows the dialog, with the title and description only.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			showTrackInfo(item, info);
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onStart()
	{
		super.onStart();

		// playerType is refreshed from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind carries the START action with player type 3, and BIND_AUTO_CREATE creates the
		// service if needed. serviceStarting blocks a second bind until onStop resets it.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache calls of the context menu and the cache sync go to the bound cache service.
		if (!cacheServiceBound)
		{
			// The bind result is stored, so a failed bind leaves the flag false and is tried again
			// on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so start/stop cycles never register a receiver twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		syncPlayerUi();
	}

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, since an
		// expansion saves on its own.
		if (playlistExpandable && !Radio235742_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel(true) also interrupts the worker; the loop checks isCancelled between items.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these view references lets syncPlayerUi write the title again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		// Blinking restarts from onServiceConnected when onStart binds again.
		if (blinkTimer != null) { blinkTimer.stop(); }
		if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int statusColor, int toolbarColor)
	{
		// -1 means the swatch has no colour. Note that the parameter toolbarColor passed below,
		// not the field just assigned, decides the icon colours.
		if (statusColor != -1)
		{
			this.toolbarColor = statusColor;
			LinearLayout volumeControls = (LinearLayout)findViewById(R.id.music_controls);
			if (volumeControls != null)
			{
				volumeControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(toolbarColor);
	}

	private int toolbarColor;
	private void applyToolbarTheme(int toolbarColor)
	{
		// -1 takes the icon colour from the text colour of the toolbar theme. That only happens if
		// the theme attribute resolves; otherwise the previous iconColor stays.
		if (toolbarColor == -1)
		{
			int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, colorId);
				iconColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
		{
			iconColor = toolbarColor;
		}
		textColor = iconColor;

		int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, colorId);
			textColor = ThemeUtils.getTintColor(themedContext, iconColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
		// the same colour.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}
		TextView timeTitle = (TextView)findViewById(R.id.time_current);
		if (timeTitle != null)
		{
			timeTitle.setTextColor(iconColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235742_PlaylistManager.class);

		// The manager receives a seed playlist holding the path, modes and id through its static
		// slot. The resource array ids go in the intent. The expanded playlist is saved to the
		// JSON file and reported as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio235742/radio_playlist_722722_665280_235742";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio235742_PlaylistManager.setLoadedPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235742_track_files);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235742_track_titles);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235742_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235742_track_types);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235742_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.action.LOAD", null, this, Radio235742_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235742_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, since the background work reads the activity's playlist and
		 * services through it.
		 */
		Radio235742 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean retval = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean verify = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service is not on our playlist, a placeholder item is compared
					// against, so no row counts as the one the service is playing.
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = null;
					if (playlistActive)
					{
						serviceItem = activity.audioService.getCurrentItem();
					}
					else
					{
						serviceItem = AudioItem.empty();
					}
					int numItems = activity.playlist.size();
					for (int index = 0; index < numItems && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String address = item.uri;
							boolean isServiceItem = item.isSameAs(serviceItem);
							// The cache records for the playlist are reconciled here. A DOWNLOADED
							// state without the downloaded flag gets the flag back if its file
							// exists, and otherwise goes back to NONE. QUEUED items start
							// downloading when auto-download is on.
							if (activity.audioCacheService.isItemDownloaded(address))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(address);
								if (ci.downloaded) {
									boolean exists = false;
									if (verify && activity.audioCacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0
										)
									{
										String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
										File file = new File(filePath);
										if (file.exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(address, false);
										retval = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = false;

										if (verify && activity.audioCacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0
											)
										{
											String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
											File file = new File(filePath);
											if (file.exists())
											{
												found = true;
											}
										}

										if (found)
										{
											activity.audioCacheService.setItemFlag(address, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
										}
										retval = true;
									}
								}

								CacheItem.CacheState status = ci.state;
								if (download && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.audioCacheService.downloadWithDefaults(item.uri);
										}
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING record is stale unless the row is the
									// service's current item, so it becomes STOPPED.
									if (!(playlistActive && isServiceItem))
									{
										activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
										retval = true;
									}
								}
							}

							// The service's current item gets its record from the live state:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// state leaves the record unchanged.
							if (playlistActive && isServiceItem)
							{
								CacheItem.CacheState status = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Do nothing, just proceed to the next item
									continue;
								}
								activity.audioCacheService.setItemStatus(address, status);
								retval = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, and playback states are left as
					// they are.
					int numItems = activity.playlist.size();
					for (int index = 0; index < numItems && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String address = item.uri;
							if (activity.audioCacheService.isItemDownloaded(address))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(address);
								if (ci.downloaded) {
									boolean exists = false;
									if (verify && activity.audioCacheService != null &&
										ci.fileName != null && ci.fileName.length() > 0
										)
									{
										String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
										File file = new File(filePath);
										if (file.exists())
										{
											exists = true;
										}
									}
									if (!exists)
									{
										activity.audioCacheService.setItemFlag(address, false);
										retval = true;
									}
								} else {
									if (ci.state == CacheItem.CacheState.DOWNLOADED) {
										boolean found = false;

										if (verify && activity.audioCacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0
											)
										{
											String filePath = activity.audioCacheService.getCachedPath(ci.fileName);
											File file = new File(filePath);
											if (file.exists())
											{
												found = true;
											}
										}

										if (found)
										{
											activity.audioCacheService.setItemFlag(address, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
										}
										retval = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(retval);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only after work that did not get cancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Boolean returnValue)
		{
			if (!isCancelled() && returnValue && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.action.SAVE", null, this, Radio235742_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235742_playlist.json");
		// The manager reads the playlist to save from its static slot, so the slot is filled
		// before the service starts.
		Radio235742_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as 0. refreshPlaylistView reads
			// listIndex back to restore the scroll.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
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

	void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		// The adapter is created once; later loads only swap its playlist, which keeps the view's
		// state.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio235742
			);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the last scrolled-to position
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(savedIndex);
			}
		}

		// This uses the same one-time auto-play rule as onServiceConnected, so whichever of the
		// two finds both the playlist and the service first starts playback.
		if (playlist != null && audioService != null)
		{
			boolean playlistActive = false;
			if (autoPlayIndex >= 0)
			{
				playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
				{
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.prepare();
				if (!activePlaylist.matches(playlist))
				{
					// If the service plays some other playlist it is left alone, and the new
					// playlist is not handed over.
					if (!activePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service playlist's own current index is kept when it still points at the
					// service's current item. Otherwise the item is looked up in the new list,
					// first as an item and then by uri; if neither finds it the index stays -1.
					int newItemIndex = activePlaylist.getCurrentIndex();
					if (newItemIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(newItemIndex), audioService.getCurrentItem()))
					{
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null)
						{
							newItemIndex = newPlaylist.indexOf(activeItem);
							if (newItemIndex == -1)
							{
								newItemIndex = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else
						{
							newItemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newItemIndex))
					{
						newPlaylist.setCurrentIndex(newItemIndex);
					}
				}
				// The playback state is copied so rows drawn from the new playlist show the right
				// state at once.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void syncPlayerUi()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only while the view reference is null, that is after onStop or
				// playTrackAt cleared it, so a broadcast-set title is not overwritten.
				if (trackTitleView == null)
				{
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String timeString = "0:00";
				if (pos != -1)
				{
					timeString = TimeFormatter.format(pos);
				}
				setTimeText(timeString);

				// Each call posts one position update. The updater then keeps rescheduling itself
				// for as long as playback continues.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	void setTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	void setTrackTitleText(final String text)
	{
		// Recorded even if the view cannot be found, so the text is still saved and restored
		// later.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private int autoPlayIndex = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int displayRotation = -1;
	/**
	 * The item is read from the adapter, so playlistView must already exist. It is set up in
	 * onCreate.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem clickedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (clickedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so syncPlayerUi writes the new track's title.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind.
			// onServiceConnected then updates the UI.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlayerUi();
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * type is 1 (ringtone), 2 (notification) or 4 (alarm), as expected by getSoundTypeName. The
	 * work needs mounted external storage, a valid index and a non-live item, and a ringtone also
	 * needs a phone radio. The result comes back to SetRingtoneReceiver.
	 */
	void setAsSound(final int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					}
					else
					{
						if (isCellularDevice() || type != 1)
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
						else
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about some other playlist are ignored entirely, so they cannot change
			// this screen's controls.
			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
				int audioType = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name; Enum.valueOf throws on null or
				// unknown names.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing already shows the pause button and resets time and progress, so
					// the controls react before audio starts.
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;

					// syncPlayerUi refreshes the title and time and posts the position updater
					// again.
					case Playing:
						{
							syncPlayerUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
						break;

					// On stop, progress and time go back to zero and the title is blanked unless
					// it already shows the no_track placeholder.
					case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so each row shows the current playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					// Empty text shows the placeholder. While the service is stopped, new text is
					// blanked so a stopped player keeps the empty title set by the Stopped branch.
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))
						)
				{
					text = "";
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the track title.
				String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// updateService is decided against the old playlist before it is replaced: the
				// service adopts the new playlist when it has none or holds the old one.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						updateService = true;
					}
					else
					{
						if (servicePlaylist.isSamePlaylist(playlist))
						{
							updateService = true;
						}
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the swap so the user's choice carries over.
				// Repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio235742_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// After a load, the playlist is saved again through the manager.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// A paused service on this playlist restarts the blinking time, just as on
					// connect.
					syncPlayerUi();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist exists, so it is rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, except that it does not save (the manager saves
				// after expanding) and it stops the refresh spinner.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null)
					{
						updateService = true;
					}
					else
					{
						if (servicePlaylist.isSamePlaylist(playlist))
						{
							updateService = true;
						}
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio235742_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev665280.app722722.Radio235742.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error stops the spinner. Load and save errors leave the screen
				// unchanged.
				String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private String getSoundTypeName(int type)
	{
		String retval = "";
		switch (type)
		{
			case 1:
				retval = getString(R.string.ringtone);
				break;

			case 2:
				retval = getString(R.string.notification_sound);
				break;

			case 4:
				retval = getString(R.string.alarm_sound);
				break;

			// The only valid values are the setAsSound types 1, 2 and 4. A raw menu type such as 3
			// throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retval;
	}
}
