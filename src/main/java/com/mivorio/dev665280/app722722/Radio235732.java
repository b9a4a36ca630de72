/*
 * Runs a radio screen that shows a station playlist with play, pause and stop controls and keeps
 * it in step with a bound AudioService and AudioCacheService. The playlist is either built in
 * place from resource arrays or loaded, expanded and saved as JSON by the
 * Radio235732_PlaylistManager service, which reports back through local broadcasts. Once a
 * playlist arrives it is synchronized with the playlist the playback service already holds, so the
 * list, title line and time text follow what the service plays. Per-track context menu actions set
 * sounds through a two-step permission flow, share, download, and open a track info dialog filled
 * by a background lookup task. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so broadcasts are only handled while the activity is
 * started.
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, so every list row and control button ends up in this
 * class's onClick, onTrackClick and onCreateTrackContextMenu.
 */
public class Radio235732 extends MivorioActivity 
	implements	
		View.OnClickListener,			
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity because it is static; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers one only when its field is null, and onStop unregisters it and nulls the field, so
	 * no receiver is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Set in onCreate, before onStart registers any receiver through it; the broadcasts it
	 * delivers stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These codes play two roles: they are stored in pendingRequestType to remember which sound is
	 * being set, and they are passed as the request code to the runtime permission request, so
	 * onRequestPermissionsResult can map the result straight back to a sound type.
	 */
	static private final int PENDING_NO_REQUEST = -1;
	static private final int SET_RINGTONE_REQUEST = 1;
	static private final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	static private final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Used only for the system write-settings screen started with startActivityForResult;
	 * onActivityResult matches on it.
	 */
	private static final int SET_SYSTEM_SETTINGS_REQUEST = 50;

	/**
	 * Dialog ids for showDialog: STREAM_INFO_DIALOG is the progress dialog whose preparation
	 * starts the info lookup, and TRACK_INFO_DIALOG shows the finished result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int STREAM_INFO_DIALOG = 3;

	/**
	 * Both are set together before a permission is asked for and reset together to
	 * PENDING_NO_REQUEST and -1 on every outcome; pendingSoundType holds the playlist position of
	 * the chosen track, which setSound takes as its first argument.
	 */
	private int pendingRequestType = -1;
	private int pendingSoundType = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted or not, so a later result cannot reuse a stale track
		// position.
		pendingRequestType = PENDING_NO_REQUEST;
		pendingSoundType = -1;
	}

	/**
	 * 
	 * CacheSyncTask
	 *
	 */		
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * Background pass over the playlist that reconciles each item's cache record with the files on
	 * disk and with the playback service's current state, then tells the list to redraw if
	 * anything changed. It reads and writes through the activity held in radio, and its Boolean
	 * result says whether any record was touched.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Object> {
		Radio235732 radio;
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;
			// A cancelled task or a false or null result leaves the list untouched; only a true
			// result triggers notifyDataSetChanged.
			if (isCancelled() == false && refresh != null && refresh.booleanValue() == true) {
				if (radio.playlistView != null) {
					RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object...params) {
			boolean refresh = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// Existence checks are gated by this setting: with caching disabled,
				// externalExists is false for every item, so every item flagged downloaded gets
				// its flag cleared.
				boolean canWriteToExternal = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// When another playlist is active, playingTrack falls back to
					// AudioItem.empty(); every later use of isPlayingTrack is paired with
					// isPlaylistActive, so an inactive playlist never gets a PLAYING, STREAMING or
					// PAUSED status from this pass.
					boolean isPlaylistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem playingTrack = isPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled() == true) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingTrack = item.isSameAs(playingTrack);
							if (radio.audioCacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
								// A record flagged downloaded whose file has gone loses its flag;
								// a record not flagged but in state DOWNLOADED is flagged when its
								// file exists and reset to NONE when it does not. Each change sets
								// refresh.
								if (cacheItem.downloaded) {
									boolean externalExists = canWriteToExternal && radio.cacheFileExists(cacheItem.fileName);
									if (externalExists == false) {
										radio.audioCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean externalExists = canWriteToExternal && radio.cacheFileExists(cacheItem.fileName);
										if (externalExists == true) {
											radio.audioCacheService.setItemFlag(uri, true);
										} else {
											radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										refresh = true;
									}
								}
								// The state is read from the record fetched before the updates
								// just above, so a reset to NONE made through the service in this
								// same pass is not seen here.
								CacheItem.CacheState newState = cacheItem.state;
								// With auto-download on, a QUEUED item is downloaded only if it is
								// downloadable and not a live stream; live streams stay queued.
								if (prefetchEnabled && newState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										radio.audioCacheService.downloadWithDefaults(item.uri);
									}
								} else {
									// An item still marked PLAYING or STREAMING that is not the
									// current track of the active playlist is set to STOPPED,
									// clearing leftover statuses after playback moved elsewhere.
									if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
										if (!isPlaylistActive || !isPlayingTrack) {
											radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											refresh = true;
										}
									}
								}
							}
							// Runs for the playing track whether or not it has a cache record.
							// Playing and streaming gives STREAMING, playing from a file gives
							// PLAYING, and paused gives PAUSED; any other service state continues
							// the loop without writing a status or setting refresh.
							if (isPlaylistActive && isPlayingTrack) {
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (radio.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								radio.audioCacheService.setItemStatus(uri, newState);
								refresh = true;
							}
						}
					}
				} else {
					int size = radio.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled() == true) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean externalExists = canWriteToExternal && radio.cacheFileExists(cacheItem.fileName);
									if (externalExists == false) {
										radio.audioCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean externalExists = canWriteToExternal && radio.cacheFileExists(cacheItem.fileName);
										if (externalExists == true) {
											radio.audioCacheService.setItemFlag(uri, true);
										} else {
											radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										refresh = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(refresh);
		}
	}
	
	
	/**
	 * 
	 * Animation
	 *
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
						
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					showsCurrentTime();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Each run flips the time text between visible and invisible, using blinkVisible as the
	 * toggle, so successive runs alternate; it is started on pause so the frozen time blinks.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause;
	 * statusText mirrors whatever setTrackTitle last wrote and is saved across recreation.
	 */
	private boolean blinkVisible = false;
	private boolean configChanging;
	private String statusText;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time text is forced back to VISIBLE after stopping, so it is never left hidden halfway
	 * through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily; when the inflated controls have none, only the time text
	 * is reset to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// The radio controls have no seek bar.
	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * These fixed answers have no side effects, so calls to them elsewhere leave the UI unchanged.
	 */
	private static boolean showsCurrentTime() {
		return true;
	}

	private static boolean showsNowPlaying() {
		return true;
	}

	/**
	 * Always false; it is passed to setAutoPlay, so the service's auto-play is switched off
	 * wherever this value is used.
	 */
	private static boolean refreshCacheState() {
		return false;
	}

	/**
	 * Every playlist loaded or expanded by the playlist manager receives OFF from this method.
	 */
	private static Playlist.RepeatMode getRepeatModeSetting() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * 
	 * Menu
	 *
	 */
	protected RecyclerView playlistView;
	/**
	 * playlistExpandable means the playlist is handled by the manager service rather than built in
	 * place. refreshAvailable decides whether the refresh menu item is kept, and refreshSpinning
	 * remembers a progress request made before that item existed. All three are saved across
	 * recreation.
	 */
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean refreshAvailable;
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	
	

	/**
	 * Expands the refresh item's action view to show progress. If the menu is not built yet,
	 * refreshSpinning stays true so onCreateOptionsMenu replays the request once refreshItem
	 * exists.
	 */
	private void updateRefreshAction() {
		boolean spin = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			spin = false;
		}
		refreshSpinning = spin;
	}

	/**
	 * Collapses the progress view and clears the pending flag, so a later menu rebuild does not
	 * restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}		
		refreshSpinning = false;
	}
	
	private Toast toast = null;		
	
	/**
	 * One Toast is created lazily and reused, so a rapid series of messages replaces the shown
	 * text instead of queuing toasts; a null or empty message is ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
		
	/**
	 * The trackInfo strings are what onPrepareDialog puts into the track info dialog and are saved
	 * in instance state so the dialog survives recreation. pendingTrack is non-null while a lookup
	 * is running, trackInfoTask is that lookup, and lastBadHtml is compared with a URI by
	 * isHtmlChanged.
	 */
	private TextView trackTitleView;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	volatile String lastBadHtml;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
	
    /**
     * 
     * Code for Music and Radio only
     *
     */
	   
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Called once stream info is ready (ResolveTrackListener). Clearing the lookup state marks the
     * lookup as finished. The dialog swap is posted to handler, which runs on the main thread
     * because the activity creates it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
		clearTrackInfoState(this);
		if (handler != null) {
			handler.post(new Runnable() {         
				@Override
				public void run() {
					// The progress dialog is removed and the fields are filled before showDialog,
					// because onPrepareDialog reads them when the track info dialog is shown.
					removeDialog(STREAM_INFO_DIALOG);
					setTrackInfo(item, info);
					prepareTrackInfoDialog(Radio235732.this);
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isHtmlChanged(item.uri);
				}
			} );
		}
	}  

    /**
     * Clearing trackInfoTask and pendingTrack marks the lookup as finished.
     */
    static void clearTrackInfoState(Radio235732 radio) {
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
    }

    /**
     * Every new track info dialog starts scrolled to the top.
     */
    static void prepareTrackInfoDialog(Radio235732 radio) {
		radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the fields for a live stream. When info is present and is not the StreamInfo.empty()
     * instance (an identity check), the title becomes the item title, two line breaks and the song
     * title: "Jazz FM" with song "Blue" gives "Jazz FM", a blank line, then "Blue". Status,
     * listeners and bitrate go into the shoutcast section; artist, album and year are blanked so
     * their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
		String trackInfo;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? 
							(item.title + separator + separator + info.getSongTitle()) : item.title;
			// A non-zero status is shown as online and zero as offline; listener counts and
			// bitrate are formatted by the string resources.
			trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					separator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					separator +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					separator +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfo = "";
		}
		trackInfoShoutcast = trackInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }
    
    /**
     * 
     * Shuffle and Repeat
     *
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleStatus) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}			
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (shuffleStatus != null && shuffleStatus.length() > 0) {
			showToast(shuffleStatus);
		}
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and REPEAT_MODE in the audio
     * prefs all get the new mode, and the toast shows only for a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatStatus) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}				
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (repeatStatus != null && repeatStatus.length() > 0) {
			showToast(repeatStatus);
		}
    }
    
    
	/**
	 * serviceStarting is true from the bindService call until onStop, and serviceBound from the
	 * connection callback until disconnect or onStop; onStart checks both so it never binds twice,
	 * and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * With the three sound flags false, the context menu omits those entries and
	 * onContextItemSelected skips groups 1 to 3; only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;

	/**
	 * Keys inside the audio preferences file returned by getAudioPrefs.
	 */
	final static public String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";	
	final static private String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	/**
	 * Taken from the binder's serviceRef when the connection comes up; null before that and after
	 * onDestroy. The disconnect callback leaves the reference in place.
	 */
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection() {		
		@Override
		public void onServiceConnected(ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;	    
			
			showsCurrentTime();
			refreshPlaybackUi();
			
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {	
				startBlinking();
			}
			
	   		if (playlist != null && audioService != null) {
	   			final Playlist servicePlaylist = audioService.getPlaylist();
	   			if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(refreshCacheState());
	   			} else {
	    			boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
	    			if (isSamePlaylist) {						    		
					    // Adopting the service's object means index and playback state changes
					    // made by the service are seen by the adapter without copying.
					    playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(refreshCacheState());
						refreshCacheState();
				    	final PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
				    	if (playlistAdapter != null) {
				    		playlistAdapter.setPlaylist(servicePlaylist);
						}
	    			}
		    	}
	   			refreshCacheState();
		    	// A track named by the launching intent wins over the general auto-play of track
		    	// 0. Both are one-shot and cleared once used. Either plays only while the service
		    	// is stopped, or while it is paused on another playlist.
		    	final boolean canAutoPlay = audioService.isStopped() == true ||
		    		(audioService.isPaused() == true && playlist.isSamePlaylist(audioService.getPlaylist()) == false);
		    	// The return stops the general track-0 auto-play from also running after a named
		    	// track was handled.
		    	if (autoPlayTrack >= 0) {
		    		if (canAutoPlay) {
		    			playTrack(autoPlayTrack);
		    		}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
		    	}
		    	if (autoPlayPending) {
		    		if (canAutoPlay) {
		    			playTrack(0);
		    		}
		   			autoPlayPending = false;			    		
		    	}
	    	}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * The cache service is pointed at audio_cache.dat first and only then asked to load and merge
	 * this activity's own Radio235732_cache.dat, followed by a cache refresh.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio235732_cache.dat");
			refreshCacheState();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataLoader = null;
			refreshCacheState();
		}		
	};
	private CacheRequest metadataLoader;
	private CacheSyncTask cacheSyncTask;
	private final Handler handler = new Handler();
	
	/**
	 * Replaced when the manager reports a load or an expansion, and by the service's own instance
	 * when the service turns out to hold the same playlist.
	 */
	private Playlist playlist;

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches saved
	 * state and later comparisons.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * defaultAccentColor uses -1 as "not yet set" and is filled in onCreate from
	 * AppInfo.getAppNameResId, then passed to AppInfo.getAppName. autoPlayTrack is -1 unless the
	 * launch intent named a track. themeColor and themeTint get real values from applyToolbarTheme
	 * in onCreate.
	 */
	int defaultAccentColor = -1;
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private int rotation = -1;
	private int toolbarColor;
	private int themeColor = -536870913;
	private int themeTint = -536870913;
	
	/**
	 * Selects the index, then hands the whole playlist to the service and sends a play intent
	 * carrying the index. Using startService keeps the service running beyond the binding, and the
	 * same intent is used to bind when not yet bound. Without an adapter item or a service, only
	 * the index changes. playlistView must already exist, as set up in onCreate.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();		
		AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(index)) : null;
		if (item != null && audioService != null) {			
			audioService.setPlaylist(playlist);	
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
			startService(intent);
			// refreshPlaybackUi rewrites the title from the service only when trackTitleView is
			// null, so clearing it makes the new track's title appear.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);	
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlaylistActive is true only with a non-null audioService, so the service calls
				// in this branch cannot see null.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A null mode counts as OFF; each press steps OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF, with a toast naming the new mode.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	@Override
	public final void onTrackClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "radio_event".
	 */
	static private String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Below API level 23 (M) writing system settings needs no runtime grant, so true is returned;
	 * from M onward Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * A missing telephony service counts as capable; only PHONE_TYPE_NONE rules a device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return 	telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and for ringtones phone capability. Each failure gets its own long toast; success
	 * hands item, folder and type to SetRingtoneService. getSoundTypeName throws for any type
	 * other than ringtone, notification or alarm.
	 */
	private void setSound(final int position, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item =  playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream() == false) {
						if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
		    				Intent intent = new Intent(this, SetRingtoneService.class);
		    				intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_ITEM", item);
		    				intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    				intent.putExtra("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_TYPE", soundType);
		    				startService(intent);			
		    			} else { // Cannot set ringtones on devices without phone capability
		    				Toast.makeText(this, 
		    						R.string.unable_to_set_ringtone_on_wifi,
		    						Toast.LENGTH_LONG).show();
		    			} 
					} else { 
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
				} else { // item was null
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else { // playlist was null
				Toast.makeText(this, 
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show(); }
		} else { // external storage not available
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request, then either proceeds at once when storage permission is granted, or
	 * asks for it, first showing an explanation dialog if the platform says a rationale is due.
	 * The runtime answer returns to onRequestPermissionsResult with requestType as its code.
	 */
	private void startSetSound(int requestType, int position) {

		pendingRequestType = requestType;
		pendingSoundType = position;

		// Check if we have permission to access external storage.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The code sent is pendingRequestType as read when OK is
										// pressed, which still holds the requestType stored above.
										ActivityCompat.requestPermissions(Radio235732.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = PENDING_NO_REQUEST;
										pendingSoundType = -1;
										break;
									default:
										pendingRequestType = PENDING_NO_REQUEST;
										pendingSoundType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = PENDING_NO_REQUEST;
								pendingSoundType = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else { // permission has already been granted
			// Already granted: the sound is set immediately and the pending state cleared, with no
			// permission callback.
			switch (requestType) {
				case SET_RINGTONE_REQUEST:
					setSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST:
					setSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_REQUEST:
					setSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = PENDING_NO_REQUEST;
			pendingSoundType = -1;
		}
	}

	/**
	 * True when the string is non-null and differs from lastBadHtml, including when lastBadHtml is
	 * null; the stream info preparation uses it to decide between a network lookup and the empty
	 * info result.
	 */
	private boolean isHtmlChanged(String html) {
		return (html != null && html.equals(lastBadHtml) == false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Both branches store the item and open the progress dialog; its onPrepareDialog picks
			// the lookup kind from the item type.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingTrack = audioItem;
                            showDialog(STREAM_INFO_DIALOG);
                        } else {
	                        pendingTrack = audioItem;
                            showDialog(STREAM_INFO_DIALOG);
                        }							
					}
				}
				break;				
			case 1: // set ringtone
				if (ringtoneAllowed) {
					// Writing system settings is checked first; if it is not allowed, the user is
					// sent to the system screen and onActivityResult resumes the request.
					if (canWriteSettings() == true) {
						startSetSound(SET_RINGTONE_REQUEST, position);
						return true;
					} else { 
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
						return true;
					}
				}
				break;
			case 2: // set notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings() == true) {
						startSetSound(SET_NOTIFICATION_SOUND_REQUEST, position);
						return true;
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
						return true;
					}
				}
				break;
			case 3: // set alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings() == true) {
						startSetSound(SET_ALARM_SOUND_REQUEST, position);
						return true;
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, position);
						return true;
					}
				}
				break;			
			case 4: // share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// An empty now-playing text falls back to a "listening to" line naming
							// the app.
							String nowPlaying = nowPlayingText(playlistItem);
							String shareMessage = nowPlaying.length() == 0 ? 
									getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultAccentColor)) : 
									nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType(TextContentType);
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show(); 
						}
					} else {
						Toast.makeText(this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show(); 
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;	
			// Builds a PendingIntent that plays this position from this playlist, carrying the
			// playlist id, the manager's action prefix and a nested PendingIntent to reload the
			// saved JSON, and gives it to the cache service to fire after the download. Each
			// PendingIntent gets a fresh IdGenerator request code, because PendingIntents
			// differing only in extras would otherwise be matched to an existing one.
			case 11: // download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
						audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int playIntentId = IdGenerator.next();
						Playlist plist = playlist; 
						String title = audioItem.title;
						
						Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
						if (plist != null) {
							playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", plist.id);
						}
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235732_PlaylistManager.getActionPrefix());
						if (title != null && title.isEmpty() == false) {
							playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", title);
						}						
						Intent loadIntent = Radio235732_PlaylistManager.createLoadIntent(this, "Radio235732_playlist.json");
						int loadIntentId = IdGenerator.next();
						playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadIntentId, loadIntent, PendingIntent.FLAG_IMMUTABLE));
						
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, playIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingPlayIntent != null) {
							// The bound service is called directly; without it the same request
							// goes out as a DOWNLOAD intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show(); 
					    	// Consumes the event even though nothing was started, after telling
					    	// the user.
					    	return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Plain download: direct call when bound, else a DOWNLOAD intent with autoplay off;
			// live streams and non-downloadable items are skipped.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadWithDefaults(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; otherwise the case breaks and the event is
			// still consumed.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);			
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Start and resume both play the position; resuming from the stored point is left to
			// the service.
			case 14: // start
			case 15: // resume
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop only act when this playlist is the service's and the row is its
			// current index, so pausing a row that is not playing does nothing.
			case 16: // pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);						
					return true;
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}					
				break;
			// For the current track of the active playlist, the service position is also reset;
			// for any other row only the cache progress goes to 0. The list redraws when either
			// happened.
			case 18: // reset
				if (audioService != null && playlist != null) {
					boolean propagate = false;
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlaylist == true && playlist.isCurrentIndex(position) == true) { 
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						propagate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						propagate = true;
					}
					if (propagate) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}							
					}
				}
				break;
			// Removes the cached copy, through the bound service when available, else via a DELETE
			// intent.
			case 19: // delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);			
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Stores the pending request and offers to open the system write-settings screen for this
	 * package. That screen returns no grant result, so onActivityResult checks again.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		pendingRequestType = requestType;
		pendingSoundType = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
		        new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                    case DialogInterface.BUTTON_POSITIVE:
				                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				                intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
				                startActivityForResult(intent, SET_SYSTEM_SETTINGS_REQUEST);
		                        break;
		                    case DialogInterface.BUTTON_NEGATIVE:
		                        pendingRequestType = PENDING_NO_REQUEST;
		                        pendingSoundType = -1;
		                        break;
		                    default:
		                    	pendingRequestType = PENDING_NO_REQUEST;
		                    	pendingSoundType = -1;
		                    	break;
		                }
		            }
		        },
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = PENDING_NO_REQUEST;
						pendingSoundType = -1;
					}
				});
	}
	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * touching outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, onClickListener)
		        .setNegativeButton(android.R.string.cancel, onClickListener)
		        .setOnCancelListener(onCancelListener)
		        .create()
		        .show();
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playback runs on this playlist.
	 * Example: with another playlist playing, activePlaylist is false and play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		boolean activePlaylist = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activePlaylist == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activePlaylist == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Asks the manager to load the saved JSON if it is no older than maxStaleness milliseconds; it
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the playlist.
	 */
	private void loadPlaylist(long maxStaleness) {
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.action.LOAD", null, this, Radio235732_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235732_playlist.json");
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleness);
		startService(intent);
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the save intent goes out, so the
	 * service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.action.SAVE", null, this, Radio235732_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235732_playlist.json");
		Radio235732_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Builds an empty playlist skeleton with path, mode and the class name as id, stores it in the
	 * manager's static slot, and sends the resource array ids for the service to fill, save and
	 * announce with PLAYLIST_EXPANDED. The refresh spinner starts here and stops on that broadcast
	 * or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {		
		Context context = getApplicationContext();
		Intent expandIntent = new Intent("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.action.EXPAND", null, context, Radio235732_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);			
		expander.path = "Radio235732/radio_playlist_722722_665280_235732";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;					
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio235732_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235732_track_files);
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235732_track_titles);
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235732_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235732_track_types);
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", "Radio235732_playlist.json");
		expandIntent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshAction();
    }
	
	/**
	 * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
	 * in the current playlist. It restores the list position savePlaybackState stored, then
	 * consumes any pending auto-play once both playlist and service exist.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio235732));						
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}			
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {     		
			// Restore list position from preferences      		
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			// The auto-play track is consumed on the first check whether or not it plays. It plays
			// only while the service is stopped, or while it is paused on another playlist.
			if (autoPlayTrack >= 0) {																
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			 	if (
                    	audioService.isStopped() == true ||
                    	(audioService.isPaused() == true && isSamePlaylist == false)
                    ) {
			 		playTrack(autoPlayTrack);					
			 	}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending == false) {
					return;
				}
	  			isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              	if (
                   	audioService.isStopped() == true ||
                   	(audioService.isPaused() == true && isSamePlaylist == false)
               ) {
              		playTrack(0);    		
              	}
			}
			// Cleared only when playlist and service are both present, so an auto-play request
			// waits until the playlist and the service have both arrived.
			autoPlayPending = false;
		}
	}
	
	/**
	 * Builds the share text. Title "Song", album "A" and artist "B" give "Song (A, B)", then a
	 * space and the URI if there is one. With no title, only the URI is used. A non-empty result
	 * is wrapped in the listening_to string; an empty one is returned as "".
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {			
				String album = item.album;
				String artist = item.artist;
				String detail = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasDetail = detail != null && detail.length() > 0;
				if (hasAlbum || hasArtist || hasDetail) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += (", " + artist);
						}
						if (hasDetail) {
							nowPlaying += (", " + detail);
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasDetail) {
							nowPlaying += (", " + detail);
						}
					} else { // has detail
						nowPlaying += detail;
					}
					nowPlaying += ")";
				} else {
					nowPlaying += title;
				}
				// Remote items get their URI appended after a space. With only a year set, title
				// "Song" and year "1999" give "Song (1999)".
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri; 
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying += (item.uri);
				} 
			}
		}
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * MIME type of both share intents.
	 */
	final static private String TextContentType = "text/plain";

	/**
	 * Receives the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and ERROR broadcasts
	 * registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			refreshCacheState();
		}
	}
	
	/**
	 * Handles playback broadcasts and ignores them while another playlist is active. The STATE
	 * extra must hold the name of a PlaybackState constant for valueOf.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {				
			String action = intent.getAction();
			if (isPlaylistActive() == false) {
				return; // ignore other playlist
			}
			if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {							
				String status = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
    			switch (AudioService.PlaybackState.valueOf(status)) {
                	// Preparing shows the service's text, switches to pause, stops blinking and
                	// zeroes the time; Playing refreshes the UI, which restarts the one-second
                	// updater; Paused blinks; Stopped resets progress and clears the title unless
                	// it shows the no-track text.
                	case Preparing:
						if (audioService != null) {
							setTrackTitle( audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
                	case Playing:
						showsSeekBar();
						showsCurrentTime();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
                	case Paused:
                		updatePlayPauseButtons(false);
						startBlinking();
                		break;
                	case Stopped:
                		resetProgress();
                		updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
                		break;
                	default: // do nothing
                		break;

                }
				// The list redraws after every state change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
				// The position from the extra, 0 if absent, goes to the seek bar and time text, or
				// only to the time text when there is no seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					showsCurrentTime();
					int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no-track text. While stopped, other text is blanked
					// unless the title currently shows no-track; e.g. a stopped service with title
					// "Song" gets "".
					showsNowPlaying();
					String nowPlaying = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a missing message leaves the title as is.
				String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Both SetRingtoneService results are recognised and leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the playlist with repeat OFF and
	 * the current shuffle mode, synchronize it with the service and redraw; LOADED also saves it
	 * back. NOT_LOADED triggers an expansion, and only ERROR_EXPANDING affects the UI, by stopping
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Computed before the playlist field is replaced, so the test compares the service
				// against the old playlist; a service without a playlist also counts.
				boolean isSamePlaylist = audioService != null &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();		        
				Playlist loadedPlaylist = Radio235732_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isSamePlaylist == true) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
			    	}
					showsSeekBar();
					showsCurrentTime();
					refreshPlaybackUi();
					
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheState();
				}
			} else if ("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED; the manager saves an expanded playlist itself, as the
				// expand intent asks, so no save follows here.
				boolean wasSamePlaylist = audioService != null &&
										  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));	
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio235732_PlaylistManager.getCurrentPlaylist();
				if ((loadedPlaylist != null)) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					refreshPlaylistView();
					if (wasSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshCacheState();
				}
				stopRefreshAnimation();				
			} else if ("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Callers pass the playlist field itself. When the service holds a different object for the
	 * same playlist, its current position is copied: the service's own index if it still points at
	 * the playing item, else the playing item's index in other, found by item and then by URI. A
	 * different playlist returns early; otherwise the playback state is copied and other is handed
	 * to the service.
	 */
	private void synchronizePlaylist(final Playlist other) {
    	if (audioService != null && other != null) {
			final Playlist service = audioService.getPlaylist();
			if (service != null) {
				Playlist.prepare();
				if (service.matches((Object) playlist) == false) {
			    	if (service.isSamePlaylist(other) == false) {
			    		return;
			    	}
		    		int otherIndex = service.getCurrentIndex();
		    		boolean alreadySynchronized = otherIndex != -1 && AudioItem.areSame(service.getItem(otherIndex), audioService.getCurrentItem());
		    		if (alreadySynchronized == false) { // need to synchronize play position
		    			AudioItem serviceItem = audioService.getCurrentItem();
		    			otherIndex = -1;
		    			if (serviceItem != null) { 
		    				otherIndex = other.indexOf(serviceItem);
		    				if (otherIndex == -1) { // not found by item, search by uri
		    					otherIndex = other.indexOfUri(serviceItem.uri);
		    				}
		    			}
			    	}
	    			if (other.isValidIndex(otherIndex) == true) {
		    			other.setCurrentIndex(otherIndex);
		    		}
		    	}
	    		other.playbackState = audioService.getState();
	    	}
	    	audioService.setPlaylist(other);
	    	audioService.playerType = 3;
    	}
	}

	/**
	 * Order of sources: local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}	

	
	/**
	 * Shared preferences file for the playback modes, separate from the activity-private
	 * preferences used for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("com.mivorio.dev665280.app722722.AudioActivity", Context.MODE_PRIVATE);
	}
	

	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex for refreshPlaylistView,
	 * plus the playback state and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		
 	    if (layoutManager != null) {
	        final int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
	
	        // Save current index to preferences	        
	        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
	        	final SharedPreferences.Editor editor = preferences.edit();
	        	if (editor != null) {
	        		final int index = listPos == -1 ? 0 : listPos;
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

	/**
	 * Only acts while this playlist is the service's. The title is pulled from the service only
	 * when the title view was never looked up, the time shows the position or "0:00", and the
	 * one-second updater starts when playing.
	 */
	private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack() == true) {
				if (trackTitleView == null) { // playback is ongoing but UI is not initialized
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() == true && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
            } else {
            	setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } 
	}
	
    @Override
	protected void onStart() {    	
    	super.onStart();
    	
    	streamMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceStarting == false) {
        	
        	serviceStarting = true;
        	Intent intent = new Intent("com.mivorio.dev665280.app722722.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
        	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);        	
        
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (cacheBound == false) {
        	// cacheBound comes from bindService's return, so it is true as soon as binding
        	// started, before the connection callback.
        	cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED");            
            intentFilter.addAction("com.mivorio.dev665280.app722722.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev665280.app722722.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
        		localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.Radio235732.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
        		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665280.app722722.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev665280.app722722.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        refreshPlaybackUi();
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio235732_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
        protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout) );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235732_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever root id the radio_controls layout declares on the inflated
			// view.
			controlsStub.setInflatedId(View.NO_ID);	
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);			
			}
        }
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
		
        if (defaultAccentColor == -1) {
    		defaultAccentColor =  AppInfo.getAppNameResId(this);
        }
		boolean showingTrackInfoFlag = false;
	
		if (savedInstanceState != null) {
			
			showingTrackInfoFlag = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoFlag;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingTrack != null) {
	        	// A lookup running at save time counts as a showing dialog, so the playlist is not
	        	// loaded with the usual age limit.
	        	showingTrackInfoFlag = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
		
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is wanted only on a fresh start that did not come from the
		// notification.
		autoPlayPending = savedInstanceState == null && fromNotification == false;
		
		// With the manager idle, an expandable playlist is loaded and anything else is built
		// directly from the four resource arrays. With the manager busy, its broadcasts will
		// deliver the playlist, and the spinner is restored if it is expanding.
		if (Radio235732_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio235732_track_types, R.array.Radio235732_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// 86,400,000 ms is 24 hours; when a track info dialog was showing or being
				// fetched, 0 is passed instead.
				long maxStaleness = !showingTrackInfo && !showingTrackInfoFlag ? 86400000L : 0L;
				loadPlaylist(maxStaleness);
			} else {
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);			
				expander.path = "Radio235732/radio_playlist_722722_665280_235732";
				expander = expander.fromResources(this, 
											   R.array.Radio235732_track_files,
											   R.array.Radio235732_track_titles, 
											   R.array.Radio235732_track_descriptions, 
											   R.array.Radio235732_track_types
											   );
        				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;					
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else { // the playlist manager is loading or expanding
			if (savedInstanceState == null) {
				// Only a fresh creation recomputes these; after recreation the restored values
				// stand.
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio235732_track_types, R.array.Radio235732_track_files);
			}
			if (Radio235732_PlaylistManager.isExpanding(this) == true) {
				updateRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout) );
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take its color from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
        	View scView = trackInfoView.findViewById(R.id.scrollview);
        	if (scView != null) {
        		trackInfoScrollY = scView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }  
	
	@Override    
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
	
	@Override
	protected void onUserLeaveHint() {
 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		configChanging = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}	
		return super.onCreateOptionsMenu(inflater, menu, false);
	} 
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
			handled = true;
			break;
				
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
				
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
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

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;	
			
		case R.id.share: {
			String nowPlaying = "";
			// When the service has a current track, its text is shared even if it belongs to
			// another playlist; otherwise the local current item is described.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false) {
					nowPlaying = getString(R.string.listening_to, currentTitle);
				} 
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				} 
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = nowPlayingText(playlist.getCurrentItem());
			}
			String shareMessage = nowPlaying.length() == 0 ? 
						getString(R.string.listening_to, 
								AppInfo.getAppName(this, defaultAccentColor)) : 
						nowPlaying;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(TextContentType);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		}
		return handled == false ? super.onOptionsItemSelected(item) : true;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
			case SET_SYSTEM_SETTINGS_REQUEST:
				// The result does not tell whether the permission was granted, so check again
				if (canWriteSettings()) {
					// Permission has been granted, set the sound
					if (pendingRequestType != PENDING_NO_REQUEST && pendingSoundType != -1) {
						startSetSound(pendingRequestType, pendingSoundType);
					}
				} else {
					pendingRequestType = PENDING_NO_REQUEST;
					pendingSoundType = -1;
				}
				break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	
	@Override
	protected void onStop() {

		super.onStop();
		
		if (playlistExpandable && Radio235732_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		// Stop cache synch task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound == true || serviceStarting == true) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		stopBlinking();
		// Forgetting the title view makes the next refreshPlaybackUi look it up again and rewrite
		// the title.
		trackTitleView = null;
		
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio235732_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxStaleness = 86400000L;
				loadPlaylist(maxStaleness);
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		final ProgressDialog progressDialog;
		switch (id)
		 {
		 case TRACK_INFO_DIALOG:
			 LayoutInflater factory = LayoutInflater.from(this);
		    trackInfoView = factory.inflate(R.layout.audio_track_info,	null);
		     return new AlertDialog.Builder(this)
		          .setTitle(R.string.track_info_dialog_title)
		          .setView(trackInfoView)
		          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		              @Override
		              public void onClick(DialogInterface dialog, int whichButton) {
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

        case STREAM_INFO_DIALOG:
		 	progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the lookup and removes the dialog, so the next show builds
					// a fresh one; with no task running, cancel only closes the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(STREAM_INFO_DIALOG);
					}
				}
			});
			return progressDialog;


		 default:
		     return super.onCreateDialog(id);
		 }
	}
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    switch(id) {
        case TRACK_INFO_DIALOG:
        	if (showingTrackInfo && trackInfoView != null) {
	        	   	
	           	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
	           	if (titleText != null) {
	           		titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	           	}

	        	View trackHead = trackInfoView.findViewById(R.id.artist_heading);
	        	View trackLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView trackView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.VISIBLE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.VISIBLE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setText(trackInfoArtist);
	    	           	trackView.setVisibility(View.VISIBLE);
	           		}
	        	} else {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.GONE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.GONE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setVisibility(View.GONE);
	           		}
	        	}

	        	trackHead = trackInfoView.findViewById(R.id.album_heading);
	        	trackLine = trackInfoView.findViewById(R.id.album_line);
	        	trackView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.VISIBLE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.VISIBLE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setText(trackInfoAlbum);
	    	           	trackView.setVisibility(View.VISIBLE);
	           		}
	        	} else {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.GONE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.GONE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setVisibility(View.GONE);
	           		}
	        	}

	        	trackHead = trackInfoView.findViewById(R.id.year_heading);
	        	trackLine = trackInfoView.findViewById(R.id.year_line);
	        	trackView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.VISIBLE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.VISIBLE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setText(trackInfoYear);
	    	           	trackView.setVisibility(View.VISIBLE);
	           		}
	        	} else {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.GONE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.GONE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setVisibility(View.GONE);
	           		}
	        	}
	        	
	        	trackHead = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	trackView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.VISIBLE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.VISIBLE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setText(trackInfoShoutcast);
	    	           	trackView.setVisibility(View.VISIBLE);
	           		}
	        	} else {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.GONE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.GONE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setVisibility(View.GONE);
	           		}
	        	}

	        	trackHead = trackInfoView.findViewById(R.id.description_heading);
	        	trackLine = trackInfoView.findViewById(R.id.description_line);
	        	trackView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.VISIBLE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.VISIBLE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setText(trackInfoDescription);
	    	           	trackView.setVisibility(View.VISIBLE);
	    	           	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    	           	if (scrollView != null) {
		    	           	// Posted so the saved scroll offset is applied after the dialog's
		    	           	// views are laid out.
		    	           	scrollView.post(new Runnable() {
		    	        	   @Override
		    	        	   public void run() {
		    	        		   scrollView.scrollTo(0, trackInfoScrollY);
		    	        	   }
		    	           	});
	    	           	}
	           		}
	        	} else {
	    	        if (trackHead != null) {
	    	        	trackHead.setVisibility(View.GONE);
	    	        }
	    	        if (trackLine != null) {
	    	        	trackLine.setVisibility(View.GONE);
	    	        }
	           		if (trackView != null) {
	    	           	trackView.setVisibility(View.GONE);
	           		}
	        	}
        	}
	 	     break; // end TRACK_INFO_DIALOG

        case STREAM_INFO_DIALOG:
        	// Live streams with a URI that isHtmlChanged accepts get a StreamInfoTask2 whose
        	// listener ends in showTrackInfo; otherwise they get the empty info at once. Other
        	// items use StreamInfoTask, or AssetInfoTask for assets, both reporting to
        	// TrackInfoCallback. With no pending track, an error toast is posted.
        	if (pendingTrack != null) {
    			final AudioItem audioItem = pendingTrack;
    			if (audioItem.type.isLiveStream() == true) {
    				final String uri = audioItem.uri;
    				if (isHtmlChanged(uri) == true) {
                    	pendingTrack = audioItem;
                    	ResolveTrackListener liveInfoListener = new ResolveTrackListener(this, audioItem);
                    	final StreamInfoTask2 liveInfoTask = new StreamInfoTask2(liveInfoListener);
                        trackInfoTask = liveInfoTask;
                        liveInfoTask.execute(new String[] { uri });
    				} else {
    					showTrackInfo(audioItem, StreamInfo.empty());
    				}
        		} else {
            		pendingTrack = audioItem;
            		TrackInfoCallback streamInfoListener = new TrackInfoCallback(this, audioItem);
                   	if (audioItem.isAsset() == false) {
                        
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        String uri = audioItem.uri;
                        streamInfoTask.execute(new String[] { uri });
                    } else { // track is an asset
                         
                    	AssetInfoTask assetTask = new AssetInfoTask(streamInfoListener);
                        trackInfoTask = assetTask;
                        try {
                        	String uri = audioItem.uri;
                        	String folder = playlist != null ? playlist.folder : null;
                        	// A non-empty folder is prefixed: folder "music" and uri "a.mp3" open
                        	// "music/a.mp3".
                        	if (folder != null && "".equals(folder) == false) {
                        		uri = folder + "/" + uri;
                        	}
                            AssetFileDescriptor assetFileDescriptor  = this.getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });

                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the item's
                            // own title and description are shown.
                            e.printStackTrace();
                            clearTrackInfoState(this);
                            if (handler != null) {
                                handler.post( new TrackInfoFallback(this, audioItem) );                    		
                            }
                        }
                    	
                    }
        		}
        	} else { // pendingTrack is null
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this) );
                }
        	}
	 	     break;
	    }
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * With -1, the color is the toolbar theme's text color if that theme attribute resolves, else
	 * themeColor keeps its earlier value. Play, pause and stop are tinted and the title and time
	 * text colored with themeColor.
	 */
	private void applyToolbarTheme(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {				
				themeColor = accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			themeColor = accentColor; 
		}
		themeTint = themeColor;
		
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
			
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
        }
		return typeName;
	}

	/**
	 * Receives the result of a file or asset lookup: it closes the progress dialog, clears the
	 * lookup state, fills the dialog fields and shows the track info dialog. It holds a strong
	 * reference to the activity.
	 */
	static final class TrackInfoCallback implements InfoCallback {

		private final Radio235732 radio;
		private final AudioItem item;

		TrackInfoCallback(Radio235732 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			radio.removeDialog(STREAM_INFO_DIALOG);
			Radio235732.clearTrackInfoState(radio);
			radio.trackInfoTitle = item.title;
			String artist;
			String album;
			String year;
			// A null result gives empty strings, not nulls, so the dialog always gets text.
			// Title and description come from item either way.
			if (result != null) {
				artist = result.artist;
				album = result.album;
				year = result.year;
			} else {
				artist = "";
				album = "";
				year = "";
			}
			radio.trackInfoArtist = artist;
			radio.trackInfoAlbum = album;
			radio.trackInfoYear = year;
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			Radio235732.prepareTrackInfoDialog(radio);
			radio.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when preparation found no pending track: closes the progress dialog and shows a long
	 * error toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		private final Radio235732 radio;

		TrackInfoErrorRunnable(Radio235732 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(STREAM_INFO_DIALOG);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
