/*
 * Callback that fills the activity's track-info fields from a looked-up TrackInfo plus the item's
 * title and description. It then removes dialog 3, stops the progress indicator, refreshes the
 * info views and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoLoadCallback implements InfoCallback {
    final Radio202482 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Radio202482 radio202482, AudioItem audioItem) {
        activity = radio202482;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same values
        // EmptyTrackInfoRunnable sets.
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
        activity.showingTrackInfo = true;
        // Views are refreshed only after every field is assigned, so they show the new values.
        activity.refreshInfoViews();
        activity.showDialog(2);
    }
}
