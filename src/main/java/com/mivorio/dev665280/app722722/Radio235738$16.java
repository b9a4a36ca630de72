/*
 * Callback that fills the activity's track info fields when a lookup returns, then shows them. It
 * first removes dialog 3 and hides the buffering dialog. Title and description always come from
 * the captured item. Artist, album and year come from trackInfo, or are blanked when it is null,
 * so values from an earlier track do not remain.
 */
package com.mivorio.dev665280.app722722;

final class Radio235738$16
        implements InfoCallback {
    final Radio235738 activity;

    @Override
    public final void onInfoReceived(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideBufferingDialog();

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
        activity.showTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.clearTempMessage();
        activity.showDialog(2);
    }

    final AudioItem item;

    Radio235738$16(Radio235738 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
