/*
 * Fills the activity's track-info fields from item and trackInfo, using empty strings for artist,
 * album and year when trackInfo is null. The shoutcast field is always cleared. Then it removes
 * dialog 3 and the old notice, refreshes the notice and opens dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235746$16 implements MetadataCallback {
    final Radio235746 activity;
    final AudioItem item;

    Radio235746$16(Radio235746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.removeTrackInfoNoticeIfAny();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareDisplayedInformationOptions();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoNotice();
        activity.showDialog(2);
    }
}
