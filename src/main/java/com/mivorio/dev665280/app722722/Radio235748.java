/*
 * Shows an audio playlist in a RecyclerView, with play, pause and stop controls, and drives a
 * bound playback service and a bound cache service. The playlist is either built at once from
 * resource arrays or requested from Radio235748_PlaylistManager, which answers by local broadcast.
 * onStart binds both services and registers the four receivers, and onStop undoes all of that, so
 * every UI update from a broadcast happens between those two calls. Row taps and context menu
 * actions become intents for the playback, cache or ringtone service. A track info dialog is
 * filled by background metadata tasks, and its state survives recreation through the saved
 * instance state.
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
 * One instance serves as the click listener for the control buttons, the row tap callback and the
 * row context menu builder for PlaylistAdapter.
 */
public class Radio235748 extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown
	 * first, and its prepare step starts the metadata load that later opens the info dialog.
	 */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write settings screen, opened by requestWriteSettings and
	 * matched in onActivityResult.
	 */
	private static final int CHOOSE_WRITE_SETTINGS_REQUEST = 50;

	private static boolean sAllowAutoPlay = true;

	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Track info metadata strings.
	String trackInfoTitle;
	/**
	 * Track info fields shown by onPrepareDialog; they are written by setStreamTrackInfo or the
	 * InfoCallback and saved and restored under "TrackInfo…" keys.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Metadata task now running for the info dialog. It is cancelled when the progress dialog is
	 * cancelled or in onDestroy, and set to null once a result is delivered.
	 */
	TrackInfoTask loadTask;
	/**
	 * Uri of the last live stream whose info came back as StreamInfo.empty(). isNewHtml refuses
	 * that uri, so a second request opens the dialog without fetching. It is saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager; only then does onStop save the
	 * playlist file and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;

	private int toolbarColor;

	/**
	 * Set in onCreate for a fresh start that did not come from a notification. It is consumed
	 * once, by onServiceConnected or refreshList, to play track 0.
	 */
	private boolean autoPlayPending;
	boolean showingTrackInfo;
	/**
	 * String resource id of the app name, filled in onCreate and used for the fallback share text;
	 * -1 until then.
	 */
	int appId = -1;

	/**
	 * The sound action (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission
	 * answer, with -1 meaning none. pendingType is also used as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retaining;

	// For track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, read from its ScrollView on save and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Refresh progress was asked for before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen rather
	 * than queueing behind it.
	 */
	private Toast toast = null;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, so a connection still pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private String statusText;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int autoPlayRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	// UI components
	private TextView timeView;
	private TextView titleView;
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; it
	 * guards both rebinding and unbinding.
	 */
	private boolean cacheConnected;
	private CacheRequest cacheRequest;
	private CacheSyncTask cacheSyncTask;

	// Receives results from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
		 * unregistered in onStop.
		 */
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and ERROR
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns playback service broadcasts into clock, seekbar, title and button updates for this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update when the service is using this activity's playlist
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or is not a constant name, so
				// the service must send PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				RecyclerView.Adapter adapter;

				switch (state) {

				// Preparing shows the now playing text, shows the pause button, makes the clock
				// steady and resets progress to zero before any position arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);

					// Stopping the blinker can leave the clock hidden in the middle of a toggle,
					// so it is forced visible here.
					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (progressBar == null) {
						// onStop nulls progressBar, so it is looked up again before being reset.
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPause(false);

					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The no_track placeholder is kept; any other title is cleared once playback
					// stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateStatus();
					updatePlayPause(true);

					if (blinker != null && timeView != null) {
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;

				// A paused clock blinks until a later state stops the blinker.
				case Paused:
					updatePlayPause(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the adapter can show the new state
				// on the current row.
				adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {

				if (progressBar != null) {
					// The same SEEK_POSITION value sets the seekbar and, through TimeFormatter,
					// the clock.
					int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);

					progressBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. When the service is stopped, any title
				// other than the placeholder is blanked: with statusText "Song A" and a stopped
				// service, the new text "" is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track flags with files on disk and with the playback
	 * state, off the main thread. The radio field must be set before execute because
	 * doInBackground reads the activity's fields directly. It returns whether any flag changed, so
	 * onPostExecute knows whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio235748 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (radio.playlist != null && radio.cacheService != null) {
				// When caching is off, found is false for every row, so every downloaded flag is
				// cleared and every DOWNLOADED state is reset to NONE.
				boolean shouldDownload = CacheSettings.isCacheEnabled();
				boolean shouldStopDeleted = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					// When the service plays another list, rows are compared against an empty item
					// rather than against a track from that list.
					boolean matchesPlayer = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = matchesPlayer ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount;

					trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String path = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// The check works both ways. A downloaded flag with no file is cleared. A
						// DOWNLOADED state without the flag gets the flag back if the file exists,
						// and is reset to NONE if it does not.
						if (radio.cacheService.isItemDownloaded(path)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(path);

							if (cacheItem.downloaded) {
								boolean found = !shouldDownload ? false : radio.isCachedFileAvailable(cacheItem.fileName);

								if (!found) {
									radio.cacheService.setItemFlag(path, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean found = !shouldDownload ? false : radio.isCachedFileAvailable(cacheItem.fileName);

									if (found) {
										radio.cacheService.setItemFlag(path, true);
									} else {
										radio.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;

							// With auto download on, QUEUED rows restart a default download unless
							// they are live streams or not downloadable. PLAYING or STREAMING
							// marks left on rows that are not the service's current track become
							// STOPPED.
							if (shouldStopDeleted && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.cacheService.downloadWithDefaults(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!matchesPlayer || !isCurrent) {
									radio.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row of this list mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change while stopped.
						if (matchesPlayer && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
								} else {
									radio.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (radio.audioService.isPaused()) {
								radio.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}

					}
				} else {
					// Without a playback service, only the file flag reconciliation runs.
					int trackCount;

					trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String path = item.uri;

						if (radio.cacheService.isItemDownloaded(path)) {
							CacheItem cacheItem = radio.cacheService.getCacheItem(path);

							if (cacheItem.downloaded) {
								boolean found = !shouldDownload ? false : radio.isCachedFileAvailable(cacheItem.fileName);

								if (!found) {
									radio.cacheService.setItemFlag(path, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean found = !shouldDownload ? false : radio.isCachedFileAvailable(cacheItem.fileName);

									if (found) {
										radio.cacheService.setItemFlag(path, true);
									} else {
										radio.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;

			// A cancelled task, such as one cancelled by onStop, leaves the adapter alone.
			if (!isCancelled()) {
				if (b && radio.recycler != null) {
					RecyclerView.Adapter adapter = radio.recycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the current one,
	 * a missing saved list triggers expansion, and expand errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so the service takes the new list only
				// if it had no list or was playing the old one.
				boolean setPlayer = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode;
				// Also read before the replacement, so the old list's shuffle mode carries over
				// while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = defaultShuffle();

				repeatMode = Playlist.RepeatMode.OFF;
				Playlist newList = Radio235748_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current index and state are copied into the new list before
					// the adapter and the service see it.
					syncWithServicePlaylist(playlist);
					refreshList();
					// The loaded list goes back to the manager's SAVE action through
					// savePlaylistFile.
					savePlaylistFile();
					if (setPlayer) {
						audioService.setPlaylist(playlist);
						// Player type 3 is the value that every play path in this activity gives
						// the service.
						audioService.playerType = 3;
					}
					updateStatus();
					// If the service was paused on this list, the clock starts blinking again.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case except that nothing is saved here, because the expand
				// request asked the manager to save after expanding.
				boolean setPlayer = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode = defaultShuffle();

				repeatMode = Playlist.RepeatMode.OFF;
				Playlist newList = Radio235748_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (setPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress ends even if the manager has no current list.
				clearRefreshAction();
			} else if ("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws on a STATUS string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only expand errors end the refresh progress; save and load errors change
					// nothing here.
					case ERROR_EXPANDING:
						clearRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Connection to the audio playback service
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef; get() may return null, and the
			// checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateStatus();

			// Resume blinking if the service was left paused on this list.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// A service without tracks takes this list with auto play off. A service already on
			// the same list keeps its own instance, and the activity and adapter switch to it so
			// both share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlayer = audioService.getPlaylist();

				if (servicePlayer == null || servicePlayer.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlayer)) {
						playlist = servicePlayer;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlayer);
						}
					}
				}

				// Auto play starts only when the service is stopped, or paused on a different
				// list, so it never interrupts this list. Both requests are cleared after the
				// first connection whether or not they played.
				boolean mayAutoPlay = audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Called when the connection is lost.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache at the shared "audio_cache.dat" and then merges this activity's own
			// cache file into it, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio235748_cache.dat");
		}

		// Called when the connection is lost.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			// A dropped connection also discards the cache request.
			cacheRequest = null;
		}
	};

	// Handles blinking the clock when paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Each run flips the clock between visible and invisible. Stopping leaves whichever state
		// it reached, so callers set VISIBLE after stop.
		@Override
		public final void run() {

			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the clock view
	private void setCurrentTime(String time) {

		// The view is looked up lazily because onStop clears some cached views and the layout may
		// lack it.
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	// Updates the track text
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it can be saved and restored
		// later.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so a pause or stop ends the loop after one more tick. A position of -1 shows as
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {
				if (progressBar != null) {
					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						progressBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						progressBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Reloads the track text when the state changes
	private void updateStatus() {
		// Nothing happens while the service is absent or playing another list.
		if (audioService == null || !isPlaylistActive()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			// Start updating time and progress
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentTime = audioService.getPosition();

			if (currentTime != -1) {
				setCurrentTime(TimeFormatter.format(currentTime));
			} else {
				setCurrentTime("0:00");
			}

			// Starts the once-a-second progressRunnable loop, which runs only while playing.
			if (audioService.isPlaying()) {
				if (timeView != null) {
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		} else {
			setCurrentTime("0:00");
		}
		// updatePlayPause also checks isPlaylistActive, so another list's playback shows the play
		// button here.
		updatePlayPause(audioService.isPlaying());
	}

	// True if the audio service is using this activity's playlist.
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Updates the service playlist's position and state from the given playlist.
	private void syncWithServicePlaylist(Playlist newList) {
		// If the service list does not match the activity's current playlist, it must be the same
		// list as newList, or the method returns without touching the service. In that case the
		// stored index is kept only when its item equals the service's current item; otherwise the
		// item is searched in newList, first as an object and then by uri.
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) this.playlist)) {
					if (!current.isSamePlaylist(newList)) {
						return;
					}
					int index = current.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves newList's own current index in place.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, whether or not the
				// index was recomputed.
				newList.playbackState = audioService.getState();
			}
			// Reached also when the service had no list, in which case newList is handed over as
			// it is.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// A null or empty cache file name counts as not cached, as does a missing cache service.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getCachedPath(path)).exists();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		// Play hands this list to the service and starts it at the list's current index, or at 0
		// without a playlist.
		if (viewId == R.id.play) {

			if (audioService != null) {
				Intent intent;

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}

		} else if (viewId == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}

		} else if (viewId == R.id.prev) {
			// Previous and next go to the service when it is on this list. Otherwise only the
			// local index moves and rows redraw, with no playback.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}


		} else if (viewId == R.id.indicator_shuffle) {
			// defaultShuffle reads the list's mode, then the service's, then SEQUENTIAL.
			// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffle;

			shuffle = defaultShuffle();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
				? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode) {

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
		}
	}
	@Override
	public final void onTrackClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}


	private void expandPlaylist() {
		// Registers an empty placeholder playlist with the manager and then asks its service to
		// expand the four resource arrays and save the result as "Radio235748_playlist.json". The
		// refresh progress runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio235748_PlaylistManager.class);
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(Radio235748.this);

		b.path = "Radio235748/radio_playlist_722722_665280_235748";
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b.shuffleMode = defaultShuffle();
		b.repeatMode = Playlist.RepeatMode.OFF;

		final String className = getClass().getName();

		// Both builders in this class give the list the activity's class name as its id.
		b.id = className;
		Radio235748_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235748_track_files);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235748_track_titles);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235748_track_descriptions);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235748_track_types);

		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235748_playlist.json");
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAction();

	}

	/**
	 * Creates the adapter the first time and later only repoints it. It then restores the scroll
	 * position saved by savePosition and consumes a pending auto play under the same rule as
	 * onServiceConnected.
	 */
	private void refreshList() {
		RecyclerView.Adapter adapter;

		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			adapter = new PlaylistAdapter(Radio235748.this, this, this, playlist,
				R.layout.audio_list_row_radio235748);

			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();

			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// An explicit autoPlayTrack wins over autoPlayPending, and both are cleared once
			// tried; with neither set the method returns here.
			if (autoPlayTrack >= 0) {
				boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The local index moves first, and the item is then read through the adapter. Without a
	 * service or item nothing starts, but the index has still moved.
	 */
	private void playTrack(int trackIndex) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter a = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = a != null ? (AudioItem) a.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is dropped so updateStatus reloads the title from the service.
			titleView = null;

			// If the service is not bound yet, the play intent is also used to bind; updateStatus
			// then runs from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateStatus();
			}
		}
	}

	// Updates the in-memory playlist, the service playlist and the preferences
	private void setShuffleMode(Playlist.ShuffleMode sh, String msg) {
		// The mode is stored as its enum name under "PLAYLIST_MODE" in getPrefs. The toast appears
		// only for a non-empty message, and the menu paths pass null.
		if (playlist != null) {
			playlist.shuffleMode = sh;
		}

		Playlist player = audioService != null ? audioService.getPlaylist() : null;

		if (player != null) {
			player.shuffleMode = sh;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", sh.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// The service gets the mode through setRepeatMode rather than through its playlist field,
		// and the mode is stored as "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setSound(int type, int position) {
		// Type 1, 2 or 3 picks ringtone, notification or alarm. The pending pair lets the
		// permission callbacks finish the job, and type doubles as the request code. For example,
		// setSound(2, 5) with the permission granted runs setRingtoneFromItem(5,
		// TYPE_NOTIFICATION) at once and then clears the pending pair.
		pendingType = type;
		pendingPosition = position;
		int permissionState = ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE");

		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog comes first. Its positive button requests the
			// permission, and negative or cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {

							switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio235748.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								return;
							default:
								pendingType = -1;
								pendingPosition = -1;
								return;
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface arg0) {
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Radio235748.this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		} else {
			switch (type) {

			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private static String buildEventName() {
		// Returns "radio_event", the lowercase type followed by "_event".
		String type = "Radio";

		return type.toLowerCase() + "_event";
	}

	private void showPermissionDialog(String prompt,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which value.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).
			setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener);

		dlg.create().show();
	}

	private String ringtoneTypeName(int type) {
		// Only the three RingtoneManager types have names; any other type throws.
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

	private void setRingtoneFromItem(int position, int type) {
		// Checks, in order, for mounted external storage, a playlist, a valid row, a non-live item
		// and, for ringtones only, telephony. Each failure shows a toast and returns. If all pass,
		// the item, folder and type go to SetRingtoneService, whose result broadcasts reach
		// SetRingtoneReceiver.
		String sdStatus = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			String typeName = ringtoneTypeName(type);

			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeName),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String typeName = ringtoneTypeName(type);

			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent;

		intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	// Show or hide playing/paused icons
	private void updatePlayPause(boolean b) {
		// Exactly one of play and pause is visible, with play shown unless this list is playing.
		boolean playing = b && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Fills the track info fields from stream metadata
	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		// With real info, the song title follows the item title after two line separators, so
		// "Station" and "Song" give "Station", a blank line, then "Song". The shoutcast block has
		// five lines: status, current and unique listeners, peak, max and bitrate. Artist, album
		// and year are cleared so their dialog rows hide.
		String shoutcast;

		// Info that is the same object as StreamInfo.empty() counts as no info.
		if (info != null && info != StreamInfo.empty()) {
			String lineTerminator = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + lineTerminator + lineTerminator + info.getSongTitle()
				: item.title;
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineTerminator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(lineTerminator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(lineTerminator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(lineTerminator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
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

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the task state, then posts the dialog switch through handler, which was created
		// with the activity. An empty result stores the uri in lastBadHtml so the next request for
		// it skips the fetch.
		loadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					if (info == StreamInfo.empty()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE. These are named preferences for shuffle and repeat, separate
		// from getPreferences, which holds the list position.
		return getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", 0);
	}

	private Playlist.ShuffleMode defaultShuffle() {
		// mode starts null, so the lookup always runs: the playlist's mode if there is a playlist,
		// else the service's, else SEQUENTIAL.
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

	// Asks the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAge) {
		// maxAge is 0 when onCreate restores track info state and 86400000 ms (24 hours)
		// otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.action.LOAD", null, this, Radio235748_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235748_playlist.json");
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Saves the list position and playback state.
	private void savePosition() {

		// The first fully visible row is stored, with -1 (nothing fully visible) stored as 0;
		// refreshList scrolls back to it.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Asks the playlist manager to save the current playlist.
	private void savePlaylistFile() {
		// The manager saves its static current playlist, so that is set before the SAVE intent is
		// sent.
		Intent saveIntent;

		saveIntent = new Intent("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.action.SAVE", null, this, Radio235748_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235748_playlist.json");

		Radio235748_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	private void startRefreshAction() {
		// Before the menu is built there is no refreshItem, so the flag defers the progress until
		// onCreateOptionsMenu.
		boolean startLater;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	private void clearRefreshAction() {
		// The deferred flag is also reset, so a later menu build does not restart the progress.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}


	/**
	 * The menu item id carries the row position and the group id the action code, as set in
	 * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioService service = audioService;
		int trackPosition = item.getItemId();

		if (trackPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int clickAction = item.getGroupId();

		switch (clickAction) {

		// Info stores the item and shows the progress dialog; onPrepareDialog then starts the
		// load.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackPosition);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;

		case 1:
			// Each sound action needs its enabled flag. Without WRITE_SETTINGS it detours through
			// the settings screen and resumes in onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSound(1, trackPosition);
				} else {
					requestWriteSettings(1, trackPosition);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSound(2, trackPosition);
				} else {
					requestWriteSettings(2, trackPosition);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSound(3, trackPosition);
				} else {
					requestWriteSettings(3, trackPosition);
				}
			}
			return true;

		case 4:
			if (shareEnabled) {
				if (this.playlist != null) {
					AudioItem audioItem = (AudioItem) this.playlist.getItem(trackPosition);

					if (audioItem != null) {
						// The share text comes from nowPlayingText; an empty text falls back to
						// "listening to" with the app name.
						String title = nowPlayingText(audioItem);

						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			return true;

		// Download then play: a play intent for this row is wrapped in a PendingIntent that is
		// handed to the cache download, together with a pending load intent for the saved
		// playlist. Each PendingIntent gets its own IdGenerator request code, so neither replaces
		// the other.
		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = (AudioItem) this.playlist.getItem(trackPosition);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int id = IdGenerator.next();
					Playlist p = this.playlist;
					String title = audioItem.title;
					Intent i = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
						null, this, AudioService.class);

					i.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", trackPosition);
					i.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
					if (p != null) {
						i.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", p.id);
					}
					i.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX",
						Radio235748_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						i.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
					}

					Intent loadIntent = Radio235748_PlaylistManager.createLoadIntent(
						this,
						"Radio235748_playlist.json");

					i.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
							IdGenerator.next(),
							loadIntent, PendingIntent.FLAG_IMMUTABLE));

					PendingIntent pintent = PendingIntent.getService(this, id, i, PendingIntent.FLAG_IMMUTABLE);

					if (pintent != null) {
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pintent);
						} else {
							Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

							intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT",
								pintent);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;

		// Plain download, with the same downloadable and non-live checks and no auto play.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = (AudioItem) this.playlist.getItem(trackPosition);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadWithDefaults(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs the bound cache service; without one it does nothing.
		case 13:
			if (this.playlist != null && cacheService != null) {
				AudioItem audioItem = (AudioItem) this.playlist.getItem(trackPosition);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case 14:
		case 15:
			playTrack(trackPosition);
			buildEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is the current track of the service's list, so a
		// tap on another row leaves playback alone.
		case 16:
			if (service != null && this.playlist != null) {
				boolean matches = playlist.isSamePlaylist(service.getPlaylist());

				if (matches && playlist.isCurrentIndex(trackPosition)) {
					service.playerType = 3;
					service.setAutoPlay(false);
					Intent intent = new Intent(service.getPauseAction(), null, this,
						service.getClass());

					startService(intent);
				}
			}
			return true;

		case 17:
			if (service != null && this.playlist != null) {
				boolean matches = playlist.isSamePlaylist(service.getPlaylist());

				if (matches && playlist.isCurrentIndex(trackPosition)) {
					service.playerType = 3;
					service.setAutoPlay(false);
					Intent intent = new Intent(service.getStopAction(), null, this,
						service.getClass());

					startService(intent);
				}
			}
			return true;

		// Reset rewinds the service and clears cached progress when the row is current; other rows
		// only lose cached progress, and that needs the cache service.
		case 18:
			if (service != null && this.playlist != null) {
				boolean shouldRefresh = false;
				boolean matches = playlist.isSamePlaylist(service.getPlaylist());

				if (matches && playlist.isCurrentIndex(trackPosition)) {
					service.playerType = 3;
					service.setAutoPlay(false);
					service.resetPosition();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackPosition), 0);
					}
					shouldRefresh = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(trackPosition), 0);
					shouldRefresh = true;
				}
				if (shouldRefresh) {
					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deletes through the bound cache service when there is one, otherwise through a DELETE
		// intent.
		case 19:
			if (this.playlist != null) {
				AudioItem audioItem = (AudioItem) this.playlist.getItem(trackPosition);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * Entries are added with group id as the action code and item id as the row position, which
	 * onContextItemSelected decodes. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = (AudioItem) this.playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * A title with extras gains a parenthesised, comma-separated list in the order artist, album,
	 * year: "Song", "A" and "1999" give "Song (A, 1999)". A remote item then has its uri appended
	 * after a space. An item without a title uses its uri alone.
	 */
	private String nowPlayingText(AudioItem item) {
		String str = "";

		if (item != null) {
			String title = item.title;

			if (title == null || title.length() <= 0) {
				if (!(item.uri == null || item.uri.length() <= 0)) {
					str = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean content1 = artist != null && artist.length() > 0;
				boolean content2 = album != null && album.length() > 0;
				boolean content3 = year != null && year.length() > 0;

				if (content1 || content2 || content3) {
					title = title + " (";
					if (content1) {
						title = title + artist;
						if (content2) {
							title = title + ", " + album;
						}
						if (content3) {
							title = title + ", " + year;
						}
					} else if (content2) {
						title = title + album;
						if (content3) {
							title = title + ", " + year;
						}
					} else if (content3) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				str = title;
			}
		}
		// The result is wrapped in the listening_to string unless str is empty, which gives "".
		return str.length() == 0 ? "" : getString(R.string.listening_to, str);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back from the write settings screen, a still pending sound action is retried if the
	 * permission now exists; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == CHOOSE_WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setSound(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);

		return parents;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
		return getResources().getString(R.string.Radio235748_activity_title);

	}
	@Override
	protected void onToolbarSwatchReady(int lightTextSwatch, int darkTextSwatch) {

		if (lightTextSwatch != -1) {
			toolbarColor = lightTextSwatch;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(darkTextSwatch);

	}



	/**
	 * Below API 23 the permission comes with the install, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestWriteSettings(int clickAction, int position) {
		// The positive button opens the system write settings screen for this package; the result
		// returns with CHOOSE_WRITE_SETTINGS_REQUEST.
		pendingType = clickAction;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {

					switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.mivorio.dev665280.app722722");

						intent.setData(uri);
						startActivityForResult(intent, CHOOSE_WRITE_SETTINGS_REQUEST);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						return;
					default:
						pendingType = -1;
						pendingPosition = -1;
						return;
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface arg0) {
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyTheme(int darkTextColor) {
		// With -1, the text color comes from the toolbar theme, and if that theme is missing
		// themeColor keeps its old value. accentColor is tinted from themeColor. Play, pause and
		// stop icons and the title and clock text take themeColor.
		if (darkTextColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				darkTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				themeColor = darkTextColor;
			}
		} else {
			themeColor = darkTextColor;
		}
		accentColor = themeColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {

				case R.id.share:
					String title = "";

					// A track in the service builds the text from its now playing text, plus the
					// uri for remote items. Otherwise the local current item goes through
					// nowPlayingText.
					if (audioService != null && audioService.hasCurrentTrack()) {
						String trackName = audioService.getNowPlayingText();

						if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
							title = getString(R.string.listening_to, trackName);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (title.length() > 0) {
								title = title + " ";
							}
							title = title + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						title = nowPlayingText(playlist.getCurrentItem());
					}
					if (title.length() == 0) {
						title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(intent);
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.shuffle_mode_on:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					handled = false;
					break;

				case R.id.shuffle_mode_off:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					handled = false;
					break;

				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						break;
					}
					handled = false;
					break;

				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						break;
					}
					handled = false;
					break;

				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						break;
					}
					handled = false;
					break;

				case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;

				// Saves the scroll position first, because expansion rebuilds the list and
				// refreshList restores the position.
				case R.id.refresh:
					savePosition();
					expandPlaylist();
					buildEventName();
					getActivityTitleForAnalytics();
					break;

			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio235748_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}

		boolean showingInfo = false;
		boolean track_info_exists = false;
		long maxAge = 0;

		// Restores the track info dialog state, the title and the refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				track_info_exists = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent i = getIntent();

		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// Auto play is wanted only on a fresh start that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Three paths. An idle manager with an expandable list loads the saved file. A list that
		// is not expandable is built from the resource arrays and shown at once. A busy manager is
		// left to broadcast, with the progress restarted if it is expanding.
		if (!Radio235748_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio235748_track_types,
				R.array.Radio235748_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With track info state restored, maxAge stays 0; otherwise the limit is 24 hours.
				if (showingInfo || track_info_exists) {
				}
				else {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(Radio235748.this);

				b.path = "Radio235748/radio_playlist_722722_665280_235748";
				b = b.fromResources(this, R.array.Radio235748_track_files, R.array.Radio235748_track_titles,
					R.array.Radio235748_track_descriptions, R.array.Radio235748_track_types);
				b.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = defaultShuffle();
				b.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				b.repeatMode = repeatMode;
				final String className = getClass().getName();

				b.id = className;
				playlist = b.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio235748_track_types,
					R.array.Radio235748_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio235748_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		if (display != null) {
			autoPlayRotation = display.getRotation();
		}
		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyTheme(-1);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		savePosition();
		retaining = false;
	}

	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as having telephony.
		boolean enabled = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return enabled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text has been laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == AUDIO_TRACK_INFO_PROGRESS_DIALOG) {
			// Without a pending item, the progress dialog is removed through a posted runnable,
			// after it has been shown.
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams go to StreamInfoTask2 unless isNewHtml rejects the uri. Then the
				// dialog opens with empty stream info.
				if (item.type.isLiveStream()) {
					boolean newHtml = isNewHtml(item.uri);
					if (newHtml) {
						trackInfoItem = item;
						StreamInfoTask2.ResolveListener listener = new StreamInfoTask2.ResolveListener() {
							@Override
							public void onResolved(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// The failure reaches onResolved as StreamInfo.empty().
							}
						};

						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);

						loadTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Tags that could not be read (null) leave the item's own title.
							String title = trackInfo != null ? trackInfo.title : item.title;
							String album = trackInfo != null ? trackInfo.album : null;
							String artist = trackInfo != null ? trackInfo.artist : null;
							String year = trackInfo != null ? trackInfo.year : null;
							loadTask = null;
							trackInfoItem = null;
							removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(AUDIO_TRACK_INFO_DIALOG);
						}
					};
					// Asset tracks are opened through AssetManager. The uri is prefixed by the
					// playlist folder when one is set, so folder "music" and uri "a.mp3" give
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						loadTask = assetTask;
						try {
							String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {

                            } else {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Other non-live tracks use StreamInfoTask with the same callback.
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

						loadTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}


			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}
	private boolean isNewHtml(String sourceCode) {
		// A null uri, or the uri that last gave empty stream info, is not fetched again.
		if (sourceCode == null || sourceCode.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case AUDIO_TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. Both OK and cancel clear showingTrackInfo so it is not shown
			// again after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				});

			dialog = alert.create();
			break;

		case AUDIO_TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface arg0) {

					// Cancelling the progress dialog also cancels the running load, so no late
					// result can open the info dialog.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						trackInfoItem = null;
						removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			dialog = progress;
			break;
		}

		return dialog != null ? dialog : super.onCreateDialog(id);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata task and drops the service reference before the activity goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio235748_PlaylistManager.getStatus(this);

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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this,
				AudioService.class);

			intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache calls of the context menu and the cache sync go to the bound cache service.
		if (!cacheConnected) {
			// bindService's return value becomes cacheConnected, so a failed bind is tried again
			// on the next start.
			cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev665280.app722722.Radio235748.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");

			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Refreshes the controls at once rather than waiting for the next broadcast.
		updateStatus();
	}

	@Override
	protected void onStop() {
		// Stops the blink and shows the clock, saves the playlist when needed, cancels the cache
		// sync, then unbinds and unregisters everything that onStart set up.
		super.onStop();
		if (timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
		// A save or expansion already in progress is not doubled.
		if (playlistExpandable && !Radio235748_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		titleView = null;
		progressBar = null;
		clearRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
