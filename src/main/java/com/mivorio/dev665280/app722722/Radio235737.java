/*
 * Shows a radio station playlist and drives playback of it through a bound audio service, with a
 * bound audio cache service for downloads. The playlist is either built at once from resource
 * arrays or loaded and expanded by a playlist manager service, which answers through
 * PlaylistManagerReceiver; syncServicePlaylist then reconciles it with the service's copy and
 * updateList shows it. A pending auto-play request (autoPlayTrack or startPlayback) is served by
 * whichever of updateList and onServiceConnected runs once both the playlist and the service
 * exist. onStart binds both services and registers four local broadcast receivers, and onStop
 * unbinds and unregisters them. Row context menus set ringtone, notification or alarm sounds after
 * write-settings and storage permission steps, share text, or run cache actions. Track info uses
 * two dialogs: the progress dialog (id 3) starts a background lookup, and its callback replaces it
 * with the info dialog (id 2).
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
import android.widget.AdapterView;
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
 * Serves as click listener for the playback buttons and as the adapter's row-click and
 * row-context-menu callback; updateList passes this activity to the PlaylistAdapter it creates.
 */
public class Radio235737 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/* Playlist */
	private Playlist currentPlaylist;
	/**
	 * Registered with the local broadcast manager in onStart and set back to null in onStop; null
	 * means not registered, so onStart registers it only once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/* Audio service and receiver. */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called, so onStart and playTrack do not bind a second time while a
	 * connection is pending. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private LocalBroadcastManager localBroadcastManager;

	/* Audio cache service. */
	private AudioCacheService cacheService;
	private CacheRequest cacheRequest;
	/**
	 * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
	 * unbinds the cache connection only while it is true.
	 */
	private boolean cacheBound;
	/**
	 * Canceled and cleared in onStop when present.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/* Ringtone receiver. */
	private SetRingtoneReceiver ringtoneReceiver;

	/* Playback UI controls. */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Toggled on each blinker tick; its value picks the visibility of the current-time view for
	 * the next tick.
	 */
	private boolean blinkOn = false;

	/* Delayed use fields. */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * True for a plain launch without saved state; the first track is then played once, as soon as
	 * both the playlist and the service exist.
	 */
	private boolean startPlayback;
	/**
	 * Row index from the AutoPlayTrack intent extra, -1 when absent; when set it is served instead
	 * of startPlayback, and it is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	/* List controls. */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Track info support. */
	private View trackInfoView;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; it is saved in instance state, and
	 * onCreate then loads the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while the info dialog (id 2) is on screen; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built by setTrackInfoFields; empty when no stream info exists,
	 * which hides its section in the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * The running info lookup; canceled when the progress dialog is canceled and in onDestroy, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask loadTask;
	/**
	 * URI of the last live stream whose info lookup reported an error; a later lookup for the same
	 * URI is skipped and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 until onCreate fills it with the app name resource id; the share actions use it to build
	 * the fallback text.
	 */
	int appInfoValue = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int tintColor = -536870913;
	private int accentColor = -536870913;
	private int swatchColor;

	/**
	 * These three flags gate the ringtone, notification and alarm entries twice: when the context
	 * menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the share entry of the row context menu; shareVisible decides whether
	 * onCreateOptionsMenu keeps the toolbar share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Refresh toolbar item whose action view shows progress; null before the menu exists or when
	 * the playlist needs no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and kept in
	 * saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * A progress request made before refreshItem existed; onCreateOptionsMenu starts the progress
	 * once it finds the item, and the flag survives recreation through saved state.
	 */
	private boolean refreshProgress;
	/**
	 * Last text passed to setTrackTitle, stored even when the title view is missing, so
	 * onSaveInstanceState and the Stopped handling can read it.
	 */
	private String statusText;
	/**
	 * Created together with the activity, so it posts to the main thread; task callbacks use it to
	 * switch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Connection to the audio service.
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists: a
		// non-empty service list that is the same playlist replaces the local one, so its index
		// and state are kept, while a missing or empty service list is given the local one.
		// Afterwards any pending auto-play request is served.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			Radio235737.this.audioService = (AudioService) binder.serviceRef.get();
			Radio235737.this.serviceBound = true;
			showsProgress();
			Radio235737.this.updatePlaybackUi();

			// If we are paused, start blinking.
			if (Radio235737.this.audioService != null && Radio235737.this.isPlayingCurrentPlaylist()
					&& Radio235737.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio235737.this.startBlinking();
			}

			// Update the playlist with the service copy.
			if (Radio235737.this.currentPlaylist != null && Radio235737.this.audioService != null) {
				Playlist p = Radio235737.this.audioService.getPlaylist();
				// A non-empty service list for a different playlist is left in place: the activity
				// shows its own list while the service keeps playing the other.
				if (p != null && p.size() != 0) {
					if (Radio235737.this.currentPlaylist.isSamePlaylist(p)) {
						// Use service copy of playlist.
						Radio235737.this.currentPlaylist = p;
						Radio235737.this.audioService.playerType = 3;
						// updateCacheState returns false, so autoplay on the service is switched
						// off here.
						Radio235737.this.audioService.setAutoPlay(updateCacheState());
						updateCacheState();

						// If the adapter already exists, replace the playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) Radio235737.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Use the local playlist.
					Radio235737.this.audioService.setPlaylist(Radio235737.this.currentPlaylist);
					Radio235737.this.audioService.playerType = 3;
					Radio235737.this.audioService.setAutoPlay(updateCacheState());
				}
				updateCacheState();

				// If we have a pending play request...
				// As in updateList, starts only when the service is idle, or paused on another list.
				boolean samePlaylist =
						Radio235737.this.currentPlaylist.isSamePlaylist(Radio235737.this.audioService.getPlaylist());
				boolean canPlay = Radio235737.this.audioService.isStopped() ||
						(Radio235737.this.audioService.isPaused() && !samePlaylist);
				// The row request is served before startPlayback, and both are cleared whether or
				// not playback could start, so a request fires at most once.
				if (Radio235737.this.autoPlayTrack >= 0) {
					if (canPlay) {
						Radio235737.this.playTrack(Radio235737.this.autoPlayTrack);
					}
					Radio235737.this.autoPlayTrack = -1;
					Radio235737.this.startPlayback = false;
					return;
				}
				if (Radio235737.this.startPlayback) {
					// Play the first track.
					if (canPlay) {
						Radio235737.this.playTrack(0);
					}
					Radio235737.this.startPlayback = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			Radio235737.this.serviceBound = false;
		}
	};

	// Connection to the audio cache service.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// switchFile runs before loadAndMerge, so the per-activity temp cache data is merged
			// into the file just selected.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			Radio235737.this.cacheService = (AudioCacheService) binder.serviceRef.get();
			Radio235737.this.cacheBound = true;

			// Switch to the assigned file for this app.
			Radio235737.this.cacheService.switchFile("audio_cache.dat");

			// Merge this cache data with anything in the temp cache file.
			Radio235737.this.cacheService.loadAndMerge("Radio235737_cache.dat");
			updateCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheRequest is dropped with the connection, and cacheBound is cleared so the next
			// onStart binds again.
			Radio235737.this.cacheBound = false;
			Radio235737.this.cacheRequest = null;
			updateCacheState();
		}
	};

	// Blinks the current time while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips the time view: with blinkOn false it becomes invisible and blinkOn turns
		// true, so the next tick shows it again.
		@Override
		public final void run() {
			if (Radio235737.this.currentTimeView != null) {
				if (Radio235737.this.blinkOn) {
					Radio235737.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio235737.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Radio235737.this.blinkOn = !Radio235737.this.blinkOn;
			}
		}
	});

	// Updates the seek bar and current time every second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms only while the service reports playing; once playback
		// pauses or stops the chain ends, and updatePlaybackUi starts it again. A position of -1
		// shows 0:00. With a seek bar the chain posts on the seek bar, otherwise on the time view.
		@Override
		public final void run() {
			// If the service is active...
			if (Radio235737.this.audioService != null) {
				if (Radio235737.this.seekBar != null) {
					// Get the position.
					int position = Radio235737.this.audioService.getPosition();

					// Set the position.
					if (position != -1) {
						Radio235737.this.seekBar.setProgress(position);
						Radio235737.this.setCurrentTimeText(formatTime(position));
					} else {
						Radio235737.this.seekBar.setProgress(position);
						Radio235737.this.setCurrentTimeText("0:00");
					}

					// Set for the next second.
					if (Radio235737.this.audioService.isPlaying()) {
						Radio235737.this.seekBar.postDelayed(this, 1000L);
					}
					return;
				}

				showsProgress();

				// Get the position.
				int position = Radio235737.this.audioService.getPosition();

				// Set the position.
				if (position != -1) {
					Radio235737.this.setCurrentTimeText(formatTime(position));
				} else {
					Radio235737.this.setCurrentTimeText("0:00");
				}

				// Set for the next second.
				if (Radio235737.this.audioService.isPlaying()) {
					Radio235737.this.currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. For example, title "Song", album "A", no artist and year
	 * "1999" gives "Song (A, 1999)". A remote item gets its URI appended after a space. Without a
	 * title the URI alone is used; with neither, the result is "".
	 */
	private String getListeningText(final AudioItem audioItem) {
		// Callers treat the empty result as nothing to share and fall back to the app name; a
		// non-empty result is wrapped in the listening_to format string.
		String result = "";
		if (audioItem != null) {
			// Get the track title.
			String s = audioItem.title;

			// If it is available, use it.
			if (s != null && s.length() > 0) {
				// Get album, artist, and year.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// Example: title "Song" with no album, artist "B" and year "2001" gives "Song (B,
				// 2001)"; with none of the three the title stays bare.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// If title info is available, append it.
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				}

				// Append the address of remote tracks.
				if (audioItem.isRemote()) {
					// Remote example: "Song (A)" with URI U gives "Song (A) U"; this branch always
					// has a title, so the space is always added.
					result = (s.length() > 0 ? s + " " : s) + audioItem.uri;
				} else {
					result = s;
				}
			} else {
				// Use the address if there is no title.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// Return the string.
		return result.length() == 0 ? "" : this.getString(R.string.listening_to, result);
	}

	/**
	 * The request is stored in pendingType and pendingIndex before the storage permission check,
	 * because a grant arrives later in onRequestPermissionsResult, which reads pendingIndex. The
	 * type is also the request code, so the callback knows which sound to set. With the permission
	 * already held the sound is set at once and the pending fields are cleared.
	 */
	private void setAudioWithPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		// Determine if we have permission to set the audio file.
		int p = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// If we don't have permission...
		if (p != PackageManager.PERMISSION_GRANTED) {
			// Explain why we need permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the platform asks for a rationale, OK sends the request, reading
				// pendingType at click time as the request code; Cancel, any other button or a
				// back-press cancel drops the pending request.
				DialogInterface.OnClickListener continueListener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission.
										ActivityCompat.requestPermissions(Radio235737.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						};

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						continueListener,
						cancelListener);
			} else {
				// Request permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Set the audio file.
			switch (type) {
				// Types other than 1 to 3 set nothing but still clear the pending fields below.
				case 1:
					setAudioFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes; an empty grant array or a denial
	 * sets nothing. The pending fields are cleared on every path, including codes passed on to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(
			final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		// If the request was granted...
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAge goes in as a
	 * millisecond extra, and callers pass 86400000 (24 hours) or 0. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent =
				new Intent("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.action.LOAD",
						null, this, Radio235737_PlaylistManager.class);
		String expandedFilename = "Radio235737_playlist.json";
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", expandedFilename);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the lookup callbacks. It clears loadTask and trackInfoItem at once, so saved
	 * state no longer records a pending lookup, and then, on the main-thread handler, it discards
	 * the progress dialog (3) and shows the info dialog (2) filled from the item and stream info.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Set callbacks to null in case they did not yet clear.
		loadTask = null;
		trackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio235737.this.removeDialog(3);
					Radio235737.this.setTrackInfoFields(item, info);
					// Each new item's description starts scrolled to the top.
					Radio235737.this.trackInfoScrollY = 0;
					Radio235737.this.showingTrackInfo = true;

					// Show the dialog.
					Radio235737.this.showDialog(2);
					Radio235737.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The local list and the service's list may be different objects, so the mode is set on both;
	 * it is then saved under PLAYLIST_MODE in the shared audio preferences, and commit writes
	 * synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
		// Set the shuffle state.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
		}

		// Also set it on the playlist of the service.
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save preferences.
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the message if it is available.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through setRepeatMode; the local list gets it
	 * directly, and it is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		// If the service is available...
		if (this.audioService != null) {
			// Set the repeat mode.
			this.audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat state.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}

		// Save preferences.
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the message if it is available.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * StreamInfo.empty() is compared by identity and means no stream info. With a song title the
	 * result is, for example, "Station" + sep + sep + "Song". Artist, album and year are always
	 * emptied, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoFields(final AudioItem item, final StreamInfo info) {
		String s;
		if (info != null && info != StreamInfo.empty()) {
			// Get a line separator.
			String lineSep = System.getProperty("line.separator");

			this.trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + info.getSongTitle()
					: item.title;

			// A status of 0 reads as offline and any other value as online; the following lines
			// hold current and unique listeners, peak, maximum and bitrate, one per line.
			s = getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineSep +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)) + lineSep +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) + lineSep +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) + lineSep +
					getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			s = "";
		}
		this.trackInfoShoutcast = s;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons; callers switch on which to tell OK from Cancel.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Play and pause swap visibility: pause shows only while the service plays this activity's
	 * playlist, so playback of another station leaves play visible. The buttons are looked up on
	 * first use and cached.
	 */
	private void updatePlayButtons(final boolean isPlaying) {
		// Determine if the current track is being played or not.
		boolean isCurrentlyPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Update the playback controls based on the current state.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isCurrentlyPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isCurrentlyPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean usesSeekBar() {
		return false;
	}

	/**
	 * False when the cache service is not bound or the path is empty; otherwise it checks for the
	 * file at the path the cache service maps it to.
	 */
	private boolean cachedFileExists(String path) {
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getCachedPath(path)).exists();
	}

	/**
	 * True for a non-null URI other than the last failed one; onPrepareDialog uses it to skip a
	 * live-stream lookup that already failed.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Used when canWriteSettings is false. OK opens the platform's manage-write-settings screen
	 * for this package with request code 50; onActivityResult then checks the grant again and
	 * continues with setAudioWithPermission using the stored pending fields.
	 */
	private void requestWriteSettings(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;

		DialogInterface.OnClickListener continueListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission.
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
								Radio235737.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

		this.showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				continueListener,
				cancelListener);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the service is on.
	 */
	private void syncServicePlaylist(final Playlist playlist) {
		// Nothing happens without a service and a list. When the service has no list, it simply
		// gets this one.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list does not match the current list, the new list must still
				// be the same playlist; otherwise the method returns and the service keeps its own
				// list unchanged.
				if (!servicePlaylist.matches(this.currentPlaylist)) {
					// Only continue if the service uses the same playlist.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Get the track played in the service.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only when its item equals the track the service
					// is playing; otherwise the playing track is looked up in the new list with
					// indexOf and then by URI. Example: a reloaded list with fresh item objects
					// can still be found by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							index = playlist.indexOf(audioItem);
							if (index == -1) {
								index = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// If the index is valid, select it.
					if (playlist.isValidIndex(index)) {
						// An index of -1 or out of range leaves the new list's selection as it
						// was.
						playlist.setCurrentIndex(index);
					}
				}

				// Take the state from the service.
				playlist.playbackState = this.audioService.getState();
			}

			// Set the new playlist.
			this.audioService.setPlaylist(playlist);
			// Every hand-over to the service also sets playerType 3, the same value the activity
			// sends in PLAYER_TYPE extras.
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text shown rather than queuing another
	 * toast.
	 */
	private void showToast(String message) {
		// If a message to show was provided...
		if (message != null && message.length() > 0) {
			// Create the toast if it has not been yet.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Set the text and show it.
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private static boolean showsProgress() {
		return true;
	}

	/**
	 * A tint of -1 means taking the text color of the toolbar theme; when the theme attribute is
	 * missing (id 0), the field keeps its previous value. accentColor starts as the tint and
	 * becomes the theme's tint color when a toolbar theme exists.
	 */
	private void applyTheme(int tintColor) {
		// If no tint was provided, take it from the toolbar theme.
		if (tintColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}

		// Always apply the accent color.
		this.accentColor = this.tintColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId),
					this.tintColor);
		}

		// The play, pause and stop icons use SRC_IN, so only their shapes take the tint; the title
		// and time texts take it as text color.
		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		playButton = (ImageView) this.findViewById(R.id.pause);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.tintColor);
		}

		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.tintColor);
		}

		playButton = (ImageView) this.findViewById(R.id.stop);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and a phone for ringtones. Each failure shows a long toast and stops. On success
	 * SetRingtoneService does the work and reports back through the ringtone broadcasts.
	 */
	private void setAudioFromTrack(final int index, final int type) {
		// Determine if the storage is available and the card is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// If a current playlist is available...
			if (this.currentPlaylist != null) {
				AudioItem audioItem;
				if (this.currentPlaylist.isValidIndex(index)) {
					audioItem = this.currentPlaylist.getItem(index);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					// Live streams can't be set.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need a phone.
					if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// Set the audio using the service.
					Intent intent =
							new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);

					// Start the service.
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// The external storage is not available.
		Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)),
				Toast.LENGTH_LONG).
				show();
	}

	private void setCurrentTimeText(String s) {
		// If the view is unknown, go find it.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		// Update the value with the passed in text value.
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The row is selected locally first, then its item is taken from the adapter; nothing is sent
	 * when the adapter or the service is missing. The service gets this playlist with autoplay
	 * off, then a play intent carrying the index. If the connection is not up yet, the same intent
	 * is used to bind, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(final int index) {
		// If the playlist is available, set the current position.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}

		// Get the selected item from the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);

			// We can now send the play request.
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
			this.startService(intent);
			// updatePlaybackUi sets the title only while this view is null, so clearing it here
			// makes the next refresh show the new now-playing text.
			trackTitleView = null;

			// If the service is not bound to this activity, bind to it.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so it still reaches saved state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Returns false every time, so each setAutoPlay(updateCacheState()) call turns autoplay off.
	 */
	private static boolean updateCacheState() {
		return false;
	}

	/**
	 * Returns OFF every time, so each loaded or expanded playlist is given repeat mode OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps RingtoneManager sound types to display names for the toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resourceId);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventPrefix() {
		// Return the tracking prefix.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist with the asset path, automatic expand mode, the current shuffle mode,
	 * repeat OFF and the class name as id, hands it to the manager through its static setter, then
	 * starts EXPAND with the resource array ids. The manager saves the result to the JSON file and
	 * answers with PLAYLIST_EXPANDED or ERROR; the refresh progress started here stops in the
	 * receiver.
	 */
	private void expandPlaylist() {
		// Start the playlist manager for expanding.
		Intent intent =
				new Intent("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.action.EXPAND",
						null, this.getApplicationContext(), Radio235737_PlaylistManager.class);

		// Create a playlist expander.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio235737/radio_playlist_722722_665280_235737";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getCurrentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The same id as the list built from resources in onCreate.
		expander.id = getClass().getName();
		Radio235737_PlaylistManager.setCurrentPlaylist(expander.build());

		// Start expanding.
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio235737_track_files);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio235737_track_titles);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio235737_track_descriptions);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio235737_track_types);
		String filename = "Radio235737_playlist.json";
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the indeterminate progress display.
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later calls, scrolls to the
	 * saved row, then serves a pending auto-play. Playback starts only when the service is already
	 * connected; when it is not, onServiceConnected serves the request instead.
	 */
	private void updateList() {
		if (this.recyclerView == null) {
			return;
		}

		// Create the playlist adapter.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio235737));
		} else {
			// If the adapter already exists, replace the playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}

		// Restore the saved list position.
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			// listIndex is written by saveListState; the default 0 scrolls to the top.
			int pos = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(pos);
			}
		}

		if (this.currentPlaylist != null && this.audioService != null) {
			// If the playlist was loaded to force play of a specific track...
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist =
						this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				// The same rule as onServiceConnected: start only when the service is stopped, or
				// paused on another list.
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !samePlaylist)) {
					// Play the track.
					this.playTrack(this.autoPlayTrack);
				}

				// Ensure play from the intent is not started again.
				this.autoPlayTrack = -1;

			} else if (!this.startPlayback) {
				// No pending request; startPlayback is already false.
				return;
			} else {
				boolean samePlaylist =
						this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !samePlaylist)) {
					// Play the first track.
					this.playTrack(0);
				}
			}

			this.startPlayback = false;
		}
	}

	/**
	 * A preferences file shared under a fixed name, holding the shuffle and repeat modes; it is
	 * separate from getPreferences(0), which is private to this activity class and holds the list
	 * row and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority order: the local list's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		// Return the shuffle mode.
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (for example a single
	 * row taller than the screen), plus the list's playback state name and current index. Called
	 * from onPause and before a refresh.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			// Save the list view position in the preferences.
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == AdapterView.INVALID_POSITION) {
				pos = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					// Also save the state and current track.
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * @return True if the audio service plays the playlist of this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.currentPlaylist != null
				&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * The time view is made visible after stopping, because stopping between ticks could leave it
	 * hidden; nothing happens before the view has been found.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
	 * without telephony, counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request,
	 * which onCreateOptionsMenu carries out and saved state keeps.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			// Start it once the menu item is available.
			pending = true;
		}
		this.refreshProgress = pending;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Also drops a request that was not yet carried out, so a later menu creation starts no
	 * progress.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshProgress = false;
	}

	/**
	 * Does nothing unless the service plays this activity's playlist. While playing it starts the
	 * once-a-second progress chain; the title is filled only when trackTitleView has not been
	 * looked up yet, which playTrack and onStop arrange by clearing it.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && isPlayingCurrentPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}

			// Update the button states.
			this.updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The manager saves whatever list was set through setCurrentPlaylist, so the activity's list
	 * is set before the SAVE intent goes out.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.action.SAVE",
						null, this, Radio235737_PlaylistManager.class);
		String filename = "Radio235737_playlist.json";
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", filename);
		Radio235737_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	@Override
	public final void onTrackClick(final int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getEventPrefix();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the item id carries the row index; onContextItemSelected decodes both. An
	 * invalid index adds no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
			// Get the audio item.
			AudioItem item = this.currentPlaylist.getItem(index);

			if (item != null) {
				// Add the audio item title to the menu.
				contextMenu.setHeaderTitle(item.title);

				// Add track info.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones need a phone, the same check setAudioFromTrack makes.
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio235737_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request 50 comes from requestWriteSettings. The grant is read from canWriteSettings rather
	 * than from resultCode, and on a grant the storage permission step runs with the stored
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Check if permission was granted and act if it was.
			if (this.canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					this.setAudioWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the list to the service again and plays the list's current index, or 0 without a
	 * list; pause and stop only send the matching service action.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			// If the service is running...
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.playerType = 3;

				// Start playback.
				Intent intent =
						new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackIndex = (this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent =
						new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent =
						new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, prev and next go to the service; otherwise only
			// the local selection moves and the rows redraw, with no playback.
			if (this.isPlayingCurrentPlaylist()) {
				Intent intent =
						new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingCurrentPlaylist()) {
				Intent intent =
						new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
			// counts as OFF.
			Playlist.RepeatMode mode = this.currentPlaylist != null && this.currentPlaylist.repeatMode != null
					? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * The item id is the row index and the group id the action. Group 6 opens the progress dialog,
	 * whose onPrepareDialog starts the lookup for trackInfoItem; groups 1 to 3 pass through the
	 * write-settings and storage steps; 4 shares text; 11 to 19 are cache and playback actions on
	 * the row. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Determine which list position the menu item is for.
		int index = item.getItemId();
		// A row index of -1 means no row, so the item is not handled here.
		if (index == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Show the track info.
			if (this.currentPlaylist != null) {
				AudioItem audioItem = this.currentPlaylist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.trackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.setAudioWithPermission(1, index);
					} else {
						this.requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setAudioWithPermission(2, index);
					} else {
						this.requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setAudioWithPermission(3, index);
					} else {
						this.requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent intentParam = null;
					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(index);
						if (audioItem != null) {
							// Get a description of the audio item.
							String s = this.getListeningText(audioItem);
							// An item with neither title nor URI gives empty text, so the app name
							// is shared instead.
							if (s.length() == 0) {
								s = this.getString(R.string.listening_to,
										AppInfo.getAppName(this, this.appInfoValue));
							}

							// Create the intent.
							intentParam = new Intent(Intent.ACTION_SEND);
							intentParam.setType("text/plain");
							intentParam.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// If an intent was created, start the send activity.
					if (intentParam != null) {
						this.startActivity(intentParam);
					}
				}
				break;
			// Builds a play intent for the audio service, wrapped in an immutable PendingIntent
			// that the cache service receives to start playback after the download. A second
			// PendingIntent carries a load intent for the saved playlist JSON. Each uses a fresh
			// request code, because PendingIntents whose intents differ only in extras would
			// otherwise resolve to the same one.
			case 11:
				// Download the track and play it when done.
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The request code for the play PendingIntent; the load intent gets its
						// own code below.
						int requestId = IdGenerator.next();
						Playlist playlist = this.currentPlaylist;
						String intentTrackTitle = audioItem.title;

						// Create an intent to play the track.
						Intent intentPlay =
								new Intent(
										"com.mivorio.dev665280.app722722.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
						intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", playlist.id);
						}
						intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
								Radio235737_PlaylistManager.getActionPrefix());
						if (intentTrackTitle != null && !intentTrackTitle.isEmpty()) {
							intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", intentTrackTitle);
						}

						// Create a load intent to restore the current playlist.
						Intent intentLoad =
								Radio235737_PlaylistManager.createLoadIntent(this,
										"Radio235737_playlist.json");
						intentPlay.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										intentLoad,
										PendingIntent.FLAG_IMMUTABLE));

						PendingIntent pendingIntent =
								PendingIntent.getService(this,
										requestId,
										intentPlay,
										PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound the call is direct; otherwise a DOWNLOAD
						// intent starts the cache service with the same URI and the autoplay
						// PendingIntent.
						if (this.cacheService != null) {
							// Request download from the service.
							this.cacheService.download(
									audioItem.uri,
									false,
									true,
									pendingIntent);
						} else {
							// Request download through an intent.
							Intent intent =
									new Intent(
											"com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
									pendingIntent);
							this.startService(intent);
						}
						getEventPrefix();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			// A plain download without autoplay, limited to downloadable items that are not live
			// streams.
			case 12:
				// Download the track.
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.downloadWithDefaults(audioItem.uri);
						} else {
							Intent intent =
									new Intent(
											"com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Canceling works only through a bound cache service; without one, nothing happens.
			case 13:
				// Cancel the download.
				if (this.currentPlaylist != null && this.cacheService != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(index);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
				// Pause the selected track if it is the current one.
				if (this.audioService != null && this.currentPlaylist != null
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.currentPlaylist.isCurrentIndex(index)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);

					Intent intent =
							new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 17:
				// Stop the selected track if it is the current one.
				if (this.audioService != null && this.currentPlaylist != null
						&& this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.currentPlaylist.isCurrentIndex(index)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);

					Intent intent =
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			// When the row is the service's current track, the player's position resets and cached
			// progress is set to 0 if the cache service is bound; for other rows only the cached
			// progress resets. The rows redraw when anything changed.
			case 18:
				// Reset the progress of the selected track.
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean updateDownload = false;
					if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.currentPlaylist.isCurrentIndex(index)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.resetPosition();
						if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.currentPlaylist.getUri(index), 0);
						}
						updateDownload = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.currentPlaylist.getUri(index), 0);
						updateDownload = true;
					}
					if (updateDownload) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// With the cache service bound the delete call is direct; otherwise a DELETE intent
			// reaches the service.
			case 19:
				// Delete the cached track.
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(index);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent =
									new Intent(
											"com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI",
									audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, sets up the list, restores the track-info and menu state and sets the
	 * auto-play request. The playlist comes either straight from the resource arrays and is shown
	 * at once, or from the manager service, whose answer arrives later through
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager for all services.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the action bar title.
		this.setToolbarTitle(R.string.Radio235737_activity_title);

		// Include the music controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Get the playback controls and set the on click event to our code.
		this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Set up the list.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Get the app info value.
		int appValue = this.appInfoValue;
		if (appValue == -1) {
			appValue = AppInfo.getAppNameResId(this);
			this.appInfoValue = appValue;
		}

		// Restore the saved state.
		boolean loadingTrackInfo = false;
		// Keys match those written in onSaveInstanceState; a saved GettingTrackInfo item means a
		// lookup was in progress.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				loadingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no row to auto-play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A launch from a notification or a recreation with saved state never plays the first
		// track; a plain launch does, once both the list and the service are ready.
		this.startPlayback = !fromNotification;
		if (savedInstanceState != null) {
			this.startPlayback = false;
		}

		// Create a playlist from the resource arrays.
		if (!Radio235737_PlaylistManager.isLoadingOrExpanding(this)) {
			// Reached only when the manager is idle; when it is already loading or expanding, the
			// else branch only restores the flags and progress, and the running job's broadcast
			// delivers the list.
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio235737_track_types, R.array.Radio235737_track_files);

			// If this playlist needs to be expanded...
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// Max age 0 while track info is showing or loading, otherwise 86400000 ms (24
				// hours).
				this.loadPlaylist(this.showingTrackInfo || loadingTrackInfo ?
						0L : 86400000L);
			} else {
				// Create the playlist directly from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path =
						"Radio235737/radio_playlist_722722_665280_235737";
				// fromResources yields the builder whose fields are set next; the list built from
				// it is shown directly without the manager.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio235737_track_files,
						R.array.Radio235737_track_titles,
						R.array.Radio235737_track_descriptions,
						R.array.Radio235737_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getCurrentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				// Create the playlist.
				this.currentPlaylist = resourceExpander.build();

				// Set the adapter when all required objects are complete.
				this.updateList();
			}
		} else {
			// Saved state already holds the flags, so they are only computed for a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio235737_track_types, R.array.Radio235737_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio235737_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// Only use music volume in this activity.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load any ads into the content area.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Apply the theme.
		this.applyTheme(-1);
	}

	/**
	 * Id 2 inflates the info dialog's view and keeps it in trackInfoView for onPrepareDialog to
	 * fill; id 3 is the indeterminate progress dialog. Canceling the progress dialog cancels a
	 * running lookup, clears the pending item and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;

		// Determine which dialog to create.
		switch (id) {
			case 2:
				this.trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(this.trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										Radio235737.this.showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										Radio235737.this.showingTrackInfo = false;
									}
								})
								.create();
				break;
			case 3:
				// A progress dialog while the track info loads.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio235737.this.loadTask != null) {
							Radio235737.this.loadTask.cancel(true);
							Radio235737.this.loadTask = null;
							Radio235737.this.trackInfoItem = null;
							Radio235737.this.removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * The share item is forced into the toolbar or removed depending on shareVisible. The refresh
	 * item is kept only when needRefreshAction is set, and progress requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate toolbar items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Configure the sharing button.
		if (this.shareVisible) {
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

		// Configure the refresh button.
		if (this.needRefreshAction) {
			// Once the item exists, a pending refreshProgress request is carried out through
			// startRefreshProgress.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshProgress) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding takes place in onStop.
	 */
	@Override
	protected void onDestroy() {
		// If a task is working, stop it.
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Each handled item sets result, and unhandled ones go to super; the repeat items without a
	 * playlist and both shuffle items leave result false, so super sees them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The list row is saved before a full re-expansion; progress shows until
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			case R.id.refresh:
				this.saveListState();
				this.expandPlaylist();
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// URI of a remote item; then the list's selected track; then the app name. Example:
			// now-playing "Song" from a remote item with URI U gives listening_to("Song") followed
			// by a space and U.
			case R.id.share:
				String description = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(this.getString(R.string.no_track))) {
						description = this.getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = this.audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentTrack.uri;
					}
				} else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					// Share the current track from the list.
					description = this.getListeningText(this.currentPlaylist.getCurrentItem());
				}

				if (description.length() == 0) {
					description =
							this.getString(
									R.string.listening_to,
									AppInfo.getAppName(this,
											this.appInfoValue));
				}

				// Create a share intent.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				this.startActivity(intent);

				result = true;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// If the service is running...
				if (this.audioService != null) {
					Intent stopIntent =
							new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			default:
				break;
		}

		if (!result) {
			// If the parent options can handle the item...
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * The list row is saved on every pause, so updateList can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list state.
		this.saveListState();
		this.retainingInstance = false;
	}

	/**
	 * For id 2 each section is filled from the track-info fields, and the heading, line and text
	 * of an empty section are hidden; setTrackInfoFields always leaves artist, album and year
	 * empty. For id 3 the lookup for trackInfoItem starts: live streams use StreamInfoTask2 unless
	 * the URI failed last time, asset items read their file descriptor, and other items use
	 * StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Which dialog?
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = this.trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = this.getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// Set the new values.
				View divider = this.trackInfoView.findViewById(R.id.artist_heading);
				View divider2 = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = this.trackInfoView.findViewById(R.id.album_heading);
				divider2 = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = this.trackInfoView.findViewById(R.id.year_heading);
				divider2 = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				divider2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = this.trackInfoView.findViewById(R.id.description_heading);
				divider2 = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description.
						final ScrollView scrollView =
								(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the text's height is
							// known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio235737.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Without an item there is nothing to look up, and the progress dialog is removed from
			// the handler after showDialog returns.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						StreamInfoTask2.ResolveListener streamListener =
								new StreamInfoTask2.ResolveListener() {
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
						StreamInfoTask2 task = new StreamInfoTask2(streamListener);
						this.loadTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// Show a stream item right away.
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.trackInfoItem = item;
					InfoCallback infoListener =
							new InfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(item, info);
								}
							};
					// Asset items are read through a file descriptor from the app's assets; other
					// items go to StreamInfoTask with their URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						this.loadTask = task;
						try {
							String uriPath = item.uri;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "radio" with URI "a.mp3" opens "radio/a.mp3".
							String parentFolderPath = currentPlaylist != null ? currentPlaylist.folder : null;
							if (parentFolderPath != null && !"".equals(parentFolderPath)) {
								uriPath = parentFolderPath + "/" + uriPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(uriPath);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							// When the asset cannot be opened, the info dialog still appears with
							// the item's title and description only.
							ex.printStackTrace();
							// The task is not running.
							this.loadTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask infoTask = new StreamInfoTask(infoListener);
						this.loadTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with a 24-hour max age, and any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus managerStatus =
					Radio235737_PlaylistManager.getStatus(this);
			// The status comes from the manager's own record, not from this activity's fields.
			if (managerStatus == PlaylistStatus.EXPANDED) {
				// Expand the playlist.
				this.expandPlaylist();
			} else if (managerStatus == PlaylistStatus.SAVED) {
				// Load the playlist.
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set before calling super; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate. The description's scroll offset is read live only
	 * while the info dialog is showing; otherwise the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
	 * the cache service, and registers four local receivers, each only while its field is null, so
	 * a repeated onStart adds no duplicates. It ends by refreshing the controls, which needs a
	 * connected service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Retrieve the desired player type.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if needed.
		if (!this.serviceBound && !this.bindRequested) {
			// Set before binding, so playTrack and later starts do not bind again while the
			// connection is pending.
			this.bindRequested = true;

			Intent intent =
					new Intent("com.mivorio.dev665280.app722722.audio.action.START",
							null,
							this,
							AudioService.class);
			intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache calls of the context menu go to the bound cache service.
		if (!this.cacheBound) {
			// cacheBound takes the result of bindService, so a failed bind is tried again on the
			// next start.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect the audio service receiver.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the receiver with the local manager.
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Connect the ringtone receiver.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = this.new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Connect the playlist receiver.
		if (this.playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = this.new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Connect the audio cache receiver.
		if (this.cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheServiceReceiver = this.new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
		}

		// Update the toolbar progress and state.
		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, and clears the cached title and seek-bar views so they are looked up again after
	 * the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is sent while the manager is already saving or expanding.
		if (playlistExpandable && !Radio235737_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// If a cache sync task is running, stop it.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind the audio service if it is bound.
		if (this.serviceBound || this.bindRequested) {
			// Unbinds after a connection or a pending bind request, and resets bindRequested so
			// the next onStart binds again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// Disconnect the receivers.
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Unbind the audio cache service and disconnect its receiver.
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.cacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		// Clearing the title view lets the next updatePlaybackUi fill the title again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Blinking restarts from onServiceConnected when onStart binds again.
		this.stopBlinking();

		// Stop progress.
		this.stopRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the background of the controls as it was; the controls are then
	 * recolored through applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int themeType) {
		// Set the swatch color.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyTheme(themeType);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * This class gets the broadcasts sent when playlist management completes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's list: repeat mode becomes OFF and shuffle
		 * is taken from the old list before the swap, the service is synced, and the rows redraw.
		 * The service is re-pointed when it has no list or the same playlist. LOADED also saves
		 * the list back; NOT_LOADED falls back to a full expansion; ERROR stops progress only for
		 * ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine if the service uses this playlist or none.
				boolean updatePlayback = false;
				if (Radio235737.this.audioService != null
						&& (Radio235737.this.audioService.getPlaylist() == null
						|| Radio235737.this.audioService.getPlaylist().isSamePlaylist(Radio235737.this.currentPlaylist))) {
					updatePlayback = true;
				}

				// Read before the swap, so the shuffle mode comes from the list being replaced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio235737.this.getCurrentShuffleMode();

				// Retrieve the loaded playlist.
				Playlist playlist = Radio235737_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Use this playlist.
					Radio235737.this.currentPlaylist = playlist;
					Radio235737.this.currentPlaylist.repeatMode = repeatMode;
					Radio235737.this.currentPlaylist.shuffleMode = shuffleMode;
					Radio235737.this.syncServicePlaylist(Radio235737.this.currentPlaylist);

					// Update the list with the new playlist and save it.
					Radio235737.this.updateList();
					Radio235737.this.savePlaylist();

					if (updatePlayback) {
						Radio235737.this.audioService.setPlaylist(Radio235737.this.currentPlaylist);
						Radio235737.this.audioService.playerType = 3;
					}

					usesSeekBar();
					showsProgress();
					Radio235737.this.updatePlaybackUi();

					// If we are paused, start blinking.
					if (Radio235737.this.audioService != null && Radio235737.this.isPlayingCurrentPlaylist()
							&& Radio235737.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio235737.this.startBlinking();
					}
					updateCacheState();
				}
			} else if ("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded, expand it.
				Radio235737.this.expandPlaylist();
			} else if ("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine if the service uses this playlist or none.
				boolean updatePlayback = false;
				if (Radio235737.this.audioService != null
						&& (Radio235737.this.audioService.getPlaylist() == null
						|| Radio235737.this.audioService.getPlaylist().isSamePlaylist(Radio235737.this.currentPlaylist))) {
					updatePlayback = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio235737.this.getCurrentShuffleMode();

				// Retrieve the expanded playlist.
				Playlist playlist = Radio235737_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio235737.this.currentPlaylist = playlist;
					Radio235737.this.currentPlaylist.repeatMode = repeatMode;
					Radio235737.this.currentPlaylist.shuffleMode = shuffleMode;
					Radio235737.this.syncServicePlaylist(Radio235737.this.currentPlaylist);

					// Update the list with the new playlist.
					Radio235737.this.updateList();

					if (updatePlayback) {
						Radio235737.this.audioService.setPlaylist(Radio235737.this.currentPlaylist);
						Radio235737.this.audioService.playerType = 3;
					}
					updateCacheState();
				}

				// Stop the indeterminate progress.
				Radio235737.this.stopRefreshProgress();
			} else if ("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing
			} else if ("com.mivorio.dev665280.app722722.Radio235737.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop the indeterminate progress.
							Radio235737.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			updateCacheState();
		}
	}

	/**
	 * This class gets the broadcasts sent by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service plays this activity's playlist, so another
		 * list's playback never changes these controls. STATE_CHANGED drives the buttons, blinking
		 * and progress and redraws the rows; POSITION_CHANGED moves the time;
		 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state.
				String strPlaybackState = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);

				// Update the UI based on the state.
				switch (AudioService.PlaybackState.valueOf(strPlaybackState)) {
					// Preparing shows the pause button ahead of playback and resets the time to
					// 0:00.
					case Preparing:
						if (Radio235737.this.audioService != null) {
							Radio235737.this.setTrackTitle(Radio235737.this.audioService.getNowPlayingText());
						}
						Radio235737.this.updatePlayButtons(true);
						Radio235737.this.stopBlinking();

						// Set the seekbar to the start.
						if (Radio235737.this.seekBar != null) {
							Radio235737.this.seekBar.setProgress(0);
						}
						Radio235737.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and shows play; the title is cleared only when it
					// holds something other than the no_track text.
					case Stopped:
						Radio235737.this.resetProgress();
						Radio235737.this.updatePlayButtons(false);
						Radio235737.this.stopBlinking();

						// Only clear the track title if it has been set to something.
						if (Radio235737.this.statusText != null &&
								!Radio235737.this.statusText.equals(Radio235737.this.getString(R.string.no_track))) {
							Radio235737.this.setTrackTitle("");
						}
						break;
					// Playing restarts the once-a-second progress chain through updatePlaybackUi.
					case Playing:
						usesSeekBar();
						showsProgress();
						Radio235737.this.updatePlaybackUi();
						Radio235737.this.updatePlayButtons(true);
						Radio235737.this.stopBlinking();
						break;
					// Paused blinks the time until playback resumes or stops.
					case Paused:
						Radio235737.this.updatePlayButtons(false);
						Radio235737.this.startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows, whose look may depend on the playback
				// state.
				RecyclerView.Adapter adapter = Radio235737.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {

				if (Radio235737.this.seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);

					Radio235737.this.seekBar.setProgress(position);
					Radio235737.this.setCurrentTimeText(formatTime(position));
				} else {
					showsProgress();
					int position =
							intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);

					Radio235737.this.setCurrentTimeText(formatTime(position));
				}

			} else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();

				String status =
						intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; new text arriving while the service is stopped clears
				// an existing title instead. Example: stopped with title "Song" and new text "X"
				// gives an empty title, while stopped with title no_track shows "X".
				if (status == null || status.length() == 0) {
					status = Radio235737.this.getString(R.string.no_track);
				} else if (Radio235737.this.audioService != null &&
						Radio235737.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
						Radio235737.this.statusText != null &&
						!Radio235737.this.statusText.equals(Radio235737.this.getString(R.string.no_track))) {
					status = "";
				}
				Radio235737.this.setTrackTitle(status);

			} else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing

			} else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
				String errorMessageText =
						intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
				if (errorMessageText != null) {
					// Show the error as the track title.
					Radio235737.this.setTrackTitle(errorMessageText);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * through it.
		 */
		Radio235737 activity;

		/**
		 * Walks each row until cancelled and repairs cache records: a record flagged downloaded
		 * whose file is gone, or found while caching is off, loses the flag; an unflagged
		 * DOWNLOADED record gains it if the file exists and is reset to NONE if not. With the
		 * player connected it also starts queued downloads when auto download is on, marks stale
		 * PLAYING or STREAMING records STOPPED, and sets the current row from the player. The
		 * result reports whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A cached entry whose file is gone, or found while caching
									// is off, is marked not cached.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadWithDefaults(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Current row: playing gives STREAMING or PLAYING depending on
							// isStreaming, paused gives PAUSED, and any other player state leaves
							// the record untouched.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-flag repairs run.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
