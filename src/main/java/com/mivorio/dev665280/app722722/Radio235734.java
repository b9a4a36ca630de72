/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside for cache actions. onCreate either asks
 * Radio235734_PlaylistManager to load a saved playlist or builds one from resource arrays. Manager
 * results, player state and cache events come back as local broadcasts, which onStart registers
 * and onStop unregisters. The playlist field, audioService and the bound flags are shared by the
 * service connections, receivers, click handlers and menus, and a track starts automatically only
 * once both playlist and service are available. Track info and the set-as-sound permission steps
 * are multi-stage flows whose progress is held in pendingItem/infoTask and
 * pendingPermissionType/pendingPermissionId.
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
import android.graphics.Color;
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

public class Radio235734 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Finishes a live-stream lookup. infoTask and pendingItem are cleared first, so a later
     * spinner cancel or onSaveInstanceState no longer sees a running lookup. The dialog switch is
     * posted to the handler, which belongs to the thread that created the activity, so the dialog
     * calls run on that thread whichever thread delivers the result. showingTrackInfo is set
     * before showDialog because onPrepareDialog fills the views only while it is true, and the
     * scroll offset is reset so a new dialog opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GettingTrackInfoId);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoId);
                }
            });
        }
    }

    /**
     * Copies a stream result into the trackInfo fields that onPrepareDialog reads. Real info means
     * non-null and not the reference returned by StreamInfo.empty(). With it, a non-empty song
     * title goes under the station title after a blank line: "Station" and "Song" give "Station",
     * an empty line, then "Song". A five-line status block is also built. Artist, album and year
     * are set to "", which hides those sections, and the description comes from the item itself.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String crLf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + crLf + crLf + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            StringBuilder statusInfo = new StringBuilder();
            // A non-zero status selects the online text and zero selects the offline text. Each
            // following line formats numbers from the info (current and unique listeners, peak,
            // maximum, bitrate) into string resources.
            statusInfo.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crLf);
            statusInfo.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crLf);
            statusInfo.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crLf);
            statusInfo.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crLf);
            statusInfo.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = statusInfo.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // An empty string here hides the status section in onPrepareDialog.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the two managed dialogs; later showDialog calls reuse them and onPrepareDialog
     * refills them. The info dialog keeps its inflated view in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its children. OK and cancel both clear
     * showingTrackInfo, so a later recreation does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TrackInfoId:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case GettingTrackInfoId:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a lookup still in flight and clears
                        // pendingItem. removeDialog discards the managed dialog, so the next
                        // showDialog(GettingTrackInfoId) builds it anew. When infoTask is already
                        // null the result has arrived, and nothing is undone.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GettingTrackInfoId);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog, including the reshow after recreation. For the
     * info dialog it copies the trackInfo fields into the views. For the spinner it starts the
     * lookup for pendingItem, so showing the spinner is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TrackInfoId:
                // The views are filled only while showingTrackInfo is true. That flag and the
                // fields survive recreation through onSaveInstanceState, so a restored dialog
                // shows the same text.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title falls back to the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section is a heading, a divider line and a text view. All
                    // three become VISIBLE with the text when the value is non-empty and GONE
                    // otherwise, so an empty field leaves no bare heading. The album, year, status
                    // and description blocks below repeat this pattern, and each view is
                    // null-checked in case the layout lacks it.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out; scrolling earlier would find no content
                            // height to scroll into. trackInfoScrollY is 0 for a new dialog and
                            // the saved value after recreation. The restore happens only when a
                            // description is shown.
                            final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null) {
                                trackInfoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case GettingTrackInfoId:
                // The item is copied into a final local so the listeners keep it after pendingItem
                // is cleared. A live stream is queried only when isNewHtml accepts its URI. A URI
                // that failed last time skips the network and shows the dialog with
                // StreamInfo.empty(), which leaves only the title and description.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.ResolveListener streamListener = new StreamInfoTask2.ResolveListener() {
                                @Override
                                public void onResolved(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembering the failed URL lets isNewHtml reject it on the
                                    // next request, so asking again for the same stream opens the
                                    // dialog without a second lookup.
                                    lastBadHtml = url;
                                    // The failure reaches onResolved as StreamInfo.empty().
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamListener);
                            // The task is stored in infoTask so the spinner's cancel listener and
                            // onDestroy can cancel it.
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // This listener is shared by the asset and remote tasks. It receives the
                        // file's tags or null, and posts the switch from spinner to info dialog
                        // to the handler.
                        final InfoCallback infoListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GettingTrackInfoId);
                                            // A null info falls back to the tags stored on the
                                            // item, so a failed read still shows what the playlist
                                            // holds. The status text is blanked because this path
                                            // has no stream status.
                                            trackInfoTitle = info != null ? info.title : item.title;
                                            trackInfoArtist = info != null ? info.artist : item.artist;
                                            trackInfoAlbum = info != null ? info.album : item.album;
                                            trackInfoYear = info != null ? info.year : item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TrackInfoId);
                                        }
                                    });
                                }
                            }
                        };
                        // A bundled asset is opened here and its file descriptor handed to
                        // AssetInfoTask. Other non-stream items go to StreamInfoTask with their
                        // URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            infoTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the item URI: folder
                                // "tracks" and URI "a.mp3" give "tracks/a.mp3". A null or empty
                                // folder, or no playlist at all, leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GettingTrackInfoId);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(infoListener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GettingTrackInfoId);
                            Toast.makeText(Radio235734.this, R.string.no_track, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; the two values
     * must differ.
     */
    private static final int TrackInfoId = 2;
    private static final int GettingTrackInfoId = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a lookup
     * interrupted by recreation can restart when the spinner is shown again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, or null. It is cleared when a result arrives, on cancel, and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose lookup failed. It is volatile so that a write from another thread is
     * seen by the thread calling isNewHtml, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private boolean isRetaining;
    /**
     * True when the playlist is loaded, expanded and saved through Radio235734_PlaylistManager,
     * and false when it is built directly from resources. It is saved across recreation and
     * checked by onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a launch without saved state and not from a notification. It asks
     * for row 0 to start once the service and playlist are ready, and it is cleared once that
     * decision is taken.
     */
    private boolean startPlaylistOnConnect;

    /**
     * Contents of the track info dialog. They are kept in fields, not only in views, so that
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog.
     * trackInfoScrollY is the description scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The lookup callbacks use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Accepts a URL unless it is null or equals lastBadHtml. With lastBadHtml "u1", "u1" is
     * rejected and "u2" accepted.
     */
    final private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text. Examples: title "Song", artist "A", year "1999" give "Song (A,
     * 1999)". Title and album give "Song (Album)", and a title alone stays "Song". A web URL is
     * appended after a space. With no title the URI alone is used, and a null item gives an empty
     * description. A non-empty result is wrapped in listening_to; an empty one gives "".
     */
    final private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                if (artistAvailable || albumAvailable || yearAvailable) {
                    name += " (";
                    if (artistAvailable) {
                        name += artist;
                        if (albumAvailable)
                            name += ", " + album;
                        if (yearAvailable)
                            name += ", " + year;
                    } else if (albumAvailable) {
                        name += album;
                        if (yearAvailable)
                            name += ", " + year;
                    } else if (yearAvailable)
                        name += year;
                    name += ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
                description = name;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Last step before SetRingtoneService; type 1, 2 or 3 means ringtone, notification or alarm.
     * The type and row are stored first because the result arrives later in
     * onRequestPermissionsResult, which reads the row from pendingPermissionId. If the storage
     * permission is held, the service starts at once. If the system asks for a rationale, a
     * confirm dialog asks first, and declining or cancelling clears both pending fields.
     */
    private void setAsWithPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionId = position;
        final String perms = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, perms) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perms)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio235734.this, new String[]{perms}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
            } else {
                // The type doubles as the request code, so cases 1 to 3 of
                // onRequestPermissionsResult map back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{perms},
                        type);
            }
        } else {
            switch (type) {
                case 1: // Ringtone
                    startSetAsService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    startSetAsService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    startSetAsService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Both fields go back to -1, so a later permission result or return from settings does
            // not repeat this request.
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. After the user confirms, the system screen for
     * modifying settings opens for this app with request code 50. onActivityResult then checks the
     * grant again and, if it was given, continues into setAsWithPermission with the stored type
     * and row.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionId = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665280.app722722"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks these conditions in order: external storage is mounted, a playlist exists, the row
     * holds an item, the item is not a live stream, and a ringtone is set only on a device with
     * telephony. The first failed check shows a toast and stops. On success the item, its folder
     * and the RingtoneManager type go as extras to SetRingtoneService.
     */
    private void startSetAsService(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position gives null rather than an exception, which leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * On connect, the playlist is reconciled with the service. If the service already holds a
     * non-empty playlist that is the same list, the activity adopts the service's instance, so
     * both share one current index and state. If the service holds nothing, it receives the
     * activity's playlist. A different non-empty service playlist is left alone. Then any pending
     * auto-play request is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            isProgressEnabled();
            updateControls();
            // When the service is paused on this playlist, the time display stops blinking.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serPlaylist = audioService.getPlaylist();
                if (serPlaylist != null && serPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(serPlaylist)) {
                        playlist = serPlaylist;
                        audioService.playerType = 3;
                        // isAudioCacheEnabled() returns false, so the service is told not to
                        // auto-play.
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // A track chosen from a notification wins over the start-of-list request. Both
                // flags are cleared so playback starts only once. As in refreshPlaylistView, a
                // track starts only when the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service gives true, and so does one paused on another playlist. A
                // service paused on this playlist, or playing, gives false, so a paused or running
                // track is not replaced.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    // We got here from a notification, start playing the selected track...
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistOnConnect = false;
                    return;
                }
                if (startPlaylistOnConnect) {
                    // Got here from top-level activity, so start the first track of the current playlist...
                    if (mayAutoPlay)
                        playTrack(0);
                    startPlaylistOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, the service switches to "audio_cache.dat" and then merges the entries from this
     * activity's own cache file. On disconnect, cacheBound and pendingLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio235734_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
            isAudioCacheEnabled();
        }
    };


    /**
     * Intent extra key carrying the row to play when the activity opens with a selected track; -1
     * or absent means none.
     */
    interface IntentExtra {
        String AUTO_PLAY_TRACK = "AutoPlayTrack";
    }

    /**
     * playlistFile is the name the manager loads and saves. PLAYLIST_PATH is built from URL_BASE
     * and given to each PlaylistExpander. PREFS_FILE_NAME holds the shuffle and repeat modes,
     * separate from getPreferences(0), which holds the list position and playback state.
     */
    private static final String playlistFile = "Radio235734_playlist.json";
    private static final String URL_BASE = "radio_playlist_722722_665280_235734";
    private static final String PLAYLIST_PATH = "Radio235734/" + URL_BASE;
    private static final String PREFS_FILE_NAME = "com.mivorio.dev665280.app722722.AudioActivity";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * needRefresh keeps the refresh menu item. refreshSpinning records that the refresh animation
     * was requested while no menu item existed yet, so onCreateOptionsMenu can start it. Both
     * flags are saved across recreation.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;

    /**
     * The refresh menu item; null before the menu is built or when refresh is not offered.
     */
    private MenuItem refreshItem;
    private CacheRequest pendingLoader;
    int defaultColor = Color.WHITE;

    /**
     * Type and row of a set-as request that is waiting for a permission step; -1 in both means
     * nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;

    /**
     * Row requested through the AUTO_PLAY_TRACK extra. It is consumed and reset to -1 by
     * refreshPlaylistView or onServiceConnected, whichever has both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable toast, so repeated shuffle or repeat taps replace the message instead of
     * queuing several.
     */
    private Toast toast = null;

    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int swatchColor;

    /**
     * The control stub is inflated before the buttons are looked up, because they live in the
     * inflated layout. Saved state is restored before the intent is read and before the playlist
     * decision, because playlistExpandable, showingTrackInfo and pendingItem feed that decision.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio235734_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set by
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View empty = stub.inflate();
            if (empty == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == Color.WHITE)
            defaultColor = AppInfo.getAppNameResId(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written back to the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(IntentExtra.AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A first launch from inside the app gives true. A notification launch, or a recreation
        // with saved state, gives false.
        startPlaylistOnConnect = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no new request is made and the result arrives through
        // PlaylistManagerReceiver. When the activity is recreated mid-load, the flags come from
        // saved state; otherwise they are recomputed here.
        if (!Radio235734_PlaylistManager.isLoading(this)) {
            // Only need a new playlist object if not loading the current one...
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio235734_track_types, R.array.Radio235734_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 while a track info dialog or lookup is being restored.
                // Otherwise it is 86,400,000 ms (24 × 60 × 60 × 1000).
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000); // Max age is 1 day!
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // repeat off and shown without waiting for any service. getShuffleMode yields
                // SEQUENTIAL here, since neither playlist nor service exists yet in a fresh
                // instance.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio235734_track_files, R.array.Radio235734_track_titles, R.array.Radio235734_track_descriptions, R.array.Radio235734_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                this.playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio235734_track_types, R.array.Radio235734_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio235734_PlaylistManager.isExpanding(this)) {
                // Audio refresh is in progress...
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // Passing Color.WHITE selects the toolbar theme's text color in applyToolbarColors.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Asks the manager to load playlistFile if it is no older than maxAge. The answer comes as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.action.LOAD", null,
                this, Radio235734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist with this activity's path, modes and id, and hands it to the manager
     * through the static setCurrentPlaylist before the EXPAND request. That request fills the
     * playlist from the resource arrays and saves it afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio235734_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio235734_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILES_RES_ID", R.array.Radio235734_track_files);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio235734_track_titles);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio235734_track_descriptions);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio235734_track_types);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static holder, not the intent, so it is set before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.action.SAVE", null,
                this, Radio235734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.FILENAME", playlistFile);
        Radio235734_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches an adapter on first use and swaps the playlist into it later, then scrolls to the
     * row saved by savePlaybackState. If the service is bound, it also applies auto-play: a
     * requested row takes precedence, otherwise row 0 starts only when startPlaylistOnConnect is
     * set. Either way, playback starts only on a stopped service or one paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio235734));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!startPlaylistOnConnect)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            startPlaylistOnConnect = false;
        }
    }

    /**
     * The index is set on the playlist first, so even without a service the list shows the chosen
     * row as current. Playback starts only when the adapter has an item at that row and the
     * service reference exists. The service then gets the playlist, auto-play off, and a play
     * intent carrying the row.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updateControls fetch the now-playing text
            // again.
            trackTitleView = null;
            // If no connection exists yet, the play intent is also bound so that
            // onServiceConnected runs; updateControls waits for it.
            if (!audioBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE_NAME, 0);
    }

    /**
     * Reads the shuffle mode from the activity's playlist, otherwise from the service, otherwise
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and stores its name under
     * PLAYLIST_MODE; commit writes synchronously. A null or empty message shows no toast, which is
     * how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Works like setShuffleMode, but the service is updated through setRepeatMode and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first completely visible row (-1, meaning none, becomes 0), the playlist's state
     * name and its current index in the activity's private preferences. refreshPlaylistView reads
     * listIndex back. Called on each pause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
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
     * From API 23, writing system settings needs a separate user grant; earlier versions have no
     * such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
     * manager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item, the action view is expanded now and refreshSpinning becomes false. Without
     * one, the request is only recorded, and onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Acts only when the service is on this playlist. Without a current track the time shows 0:00.
     * Otherwise the title is filled if not cached, the time comes from the position (-1 becomes
     * 0:00), and, while playing, progressRunnable is scheduled one second later. The play and
     * pause buttons then follow isPlaying.
     */
    private void updateControls() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands newPlaylist to the service while trying to keep the service's current track. If the
     * service's playlist differs from the activity's and is also not the same list as newPlaylist,
     * it returns without any hand-over. Otherwise the service index is kept if it still points at
     * the service's current item, and if not, that item is looked up in newPlaylist with indexOf,
     * then with indexOfUri. Example: an item at index 2 stays 2; moved to 5, it is found at 5;
     * gone, the index stays unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Fixed feature switches: progress and now-playing are on, audio cache and artwork off.
     * Because isAudioCacheEnabled returns false, the connection handler passes false to
     * setAutoPlay.
     */
    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static boolean isArtworkEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The ad container is filled again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Position and playback state are saved on each pause, so a later refreshPlaylistView can
     * scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        isRetaining = false;
    }


    /**
     * pendingItem is saved only when set. The description scroll offset is read from the live
     * dialog view only while the info dialog is showing; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The share item is shown as an action or removed according to shareVisible. The refresh item
     * is kept only when needRefresh is set, and a refresh requested before the menu existed is
     * started here. Otherwise refreshItem is cleared so the animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        return res;
    }

    /**
     * Play hands the activity's playlist to the service and starts its current row, or row 0 with
     * no playlist. Previous and next go to the service while it holds this playlist; otherwise
     * they move the local current row and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast; a
     * null repeat mode counts as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant was given and a set-as
     * request is waiting, the flow continues to the storage permission step; otherwise the waiting
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1)
                    setAsWithPermission(pendingPermissionType, pendingPermissionId);
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For managed playlists, the manager's status decides what happens on return: EXPANDED runs
     * the expansion again, SAVED reloads the file with a one-day maximum age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio235734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Max age is 1 day!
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
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * audioBound is true from onServiceConnected until a disconnect or onStop. bindRequested marks
     * a bind call that has not been undone, so onStart does not bind twice and onStop knows to
     * unbind.
     */
    boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * With these starting values, and no other assignment in this class, the context menu offers
     * track info and share but not the three set-as entries, and the set-as handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The item id is the playlist row and the group id is the action; an id of -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // Setting pendingItem before showing the spinner matters, because the
                    // spinner's onPrepareDialog starts the lookup for it.
                    pendingItem = audioItem;
                    showDialog(GettingTrackInfoId);
                }
            }
            return true;
        }
        switch (groupId) {
            // Without the write-settings grant the user is first sent to the settings screen; with
            // it, the storage permission step follows.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setAsWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setAsWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setAsWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            if (description.length() == 0) description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Download then play. A play intent for AudioService carries the row, player type,
            // playlist id, manager prefix, an optional title, and a PendingIntent that reloads the
            // playlist file. It is wrapped in an immutable PendingIntent handed to the cache
            // service, directly when bound, otherwise through a DOWNLOAD intent. IdGenerator
            // supplies separate request codes so the two PendingIntents are not treated as one,
            // since extras are ignored when PendingIntents are matched.
            case 11:
                // Download and play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_MANAGER_PREFIX", Radio235734_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665280.app722722.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio235734_PlaylistManager.createLoadIntent(this, playlistFile);
                        playIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent onDownloaded = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (onDownloaded != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, onDownloaded);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY_INTENT", onDownloaded);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download only: a bound service downloads with its defaults; otherwise a DOWNLOAD
            // intent with auto-play off starts the service.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithDefaults(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so another row's menu cannot stop playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the saved progress to 0. The current track also restarts; for other tracks
            // only the cache service is needed. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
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
                return true;
            // Delete uses the bound service when present, otherwise a DELETE intent.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev665280.app722722.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev665280.app722722.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The player type is read from preferences on each start. The audio service is bound with the
     * START action unless it is already bound or requested. The cache bind result is kept in
     * cacheBound, so onStop unbinds only after a successful bind. Each receiver is registered only
     * while its field is null, so repeated starts do not register twice; onStop nulls the fields
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev665280.app722722.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache calls of the context menu and the cache check go to the bound cache service.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.ERROR");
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
        updateControls();
    }

    /**
     * Saves a managed playlist unless the manager is already saving, and cancels a pending cache
     * sync. It then undoes each bind and registration made in onStart. Unbinding when only
     * bindRequested is set covers a bind whose connection has not arrived yet. Cached views are
     * dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio235734_PlaylistManager.isSaving(this))
            savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound || bindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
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
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled, and the pending item and service reference are
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /* Menu items */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds its text from the service when it has a current track: the now-playing text
        // wrapped in listening_to unless it is the no_track text, plus the URI for a remote item.
        // Example: "Song" with remote URI u gives listening_to("Song") + " " + u. Without a
        // current track, the playlist's current row is described. An empty result falls back to
        // the app name. Shuffle entries return false so the base class also handles them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, name);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (description.length() > 0)
                                description += " ";
                            description += item2.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the refresh, so the new list scrolls back to
                // it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Toggles the current time view between VISIBLE and INVISIBLE
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * The view is made visible right away, so blinking begins from a shown state.
     */
    private void startBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkRunnable != null)
            blinkRunnable.stop();
    }

    /**
     * Clears the seek bar and shows 0:00; the seek bar is looked up again because onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Playing counts only when the service is on this playlist. One of play and pause is visible
     * at a time: playing=true on this playlist hides play and shows pause, and any other case does
     * the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldBePlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePlaying) // Is playing
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePlaying) // Is playing
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton
                        .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, through the seek bar when present
     * and through the time view otherwise; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                isProgressEnabled();
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * True when the service holds the same list as the activity, whether it is playing, paused or
     * stopped.
     */
    final private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // Takes the first word of "Radio", which is "Radio".
        String type = "Radio".split(" ")[0];
        return type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio235734_activity_title);
        return title;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set in onCreate; receivers registered through it get broadcasts sent within this process
     * only.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ignores each broadcast unless the service holds this activity's playlist. valueOf throws if
     * the state extra is missing or names no PlaybackState.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665280.app722722.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a blinking 0:00. Stopped
                    // resets progress and blanks the title unless it already shows no_track.
                    // Playing refreshes the controls, and Paused stops blinking. The list is
                    // redrawn after each state change so the rows follow.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isArtworkEnabled();
                        isProgressEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isProgressEnabled();
                int position = intent.getIntExtra("com.mivorio.dev665280.app722722.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(position));
                return;
            }
            if ("com.mivorio.dev665280.app722722.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked instead while the service
                // is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev665280.app722722.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev665280.app722722.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without a message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev665280.app722722.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * On a background thread, reconciles the cache records with files on disk and returns whether
     * anything changed. The activity field must be set before execute, since it is read there.
     * With the service bound, it also marks the current track PLAYING, STREAMING or PAUSED and
     * turns stale PLAYING or STREAMING rows into STOPPED. The loop stops early when the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio235734 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameContent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = sameContent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            boolean currentPlayerTrack = item.isSameAs(playingItem);
                            if (activity.cacheService.isItemDownloaded(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                // A row flagged as downloaded loses the flag when its file is gone
                                // or cache storage is off. A DOWNLOADED row without the flag gets
                                // it back if the file exists; otherwise its state becomes NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // File still exists; mark it as saved...
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams start downloading.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameContent || !currentPlayerTrack)) {
                                    // Stale playing state; mark item as stopped.
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the service's current track, and only when the lists match, is
                            // marked from the live player state.
                            if (sameContent && currentPlayerTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(sourceUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            if (activity.cacheService.isItemDownloaded(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUrl);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(sourceUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // File still exists; mark it as saved...
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAudioCacheEnabled();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared against no_track by
     * the receiver.
     */
    private String statusText;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev665280.app722722.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev665280.app722722.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask syncTask;

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, keep the previous shuffle mode, reset
     * repeat to the default OFF, sync the service and redraw; LOADED also saves. NOT_LOADED falls
     * back to expanding. Among error statuses, only ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean outOfSync = false;
            if ("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or the same list as the old one, in which case it receives the new
                // instance afterwards.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    outOfSync = true;
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the assignment below, because getShuffleMode reads the playlist
                // field and would otherwise return the new list's mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio235734_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (outOfSync) {
                        // audioService is non-null here because outOfSync can only be true when it
                        // is.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isArtworkEnabled();
                    isProgressEnabled();
                    updateControls();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    outOfSync = true;
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio235734_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (outOfSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev665280.app722722.Radio235734.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev665280.app722722.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Request codes 1 to 3 are the set-as types from setAsWithPermission. A grant starts the
     * service for the waiting row. A denial or an empty result, as from an interrupted request,
     * does nothing. The waiting request is cleared on every path, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetAsService(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * statusText is updated even when the view is missing, so saved state keeps the text; the view
     * is cached after the first lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private boolean cacheBound;

    /**
     * -1 means no swatch: the controls keep their background and only the colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorSample) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(colorSample);
    }

    /**
     * A white sample means the toolbar theme's text color is used, when the theme attribute
     * resolves; any other sample becomes the text color. accentColor is the theme's tint for that
     * text color. Play, pause, stop, title and time are tinted with textColor.
     */
    private void applyToolbarColors(int colorSample) {
        if (colorSample == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        } else
            textColor = colorSample;
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base class sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
