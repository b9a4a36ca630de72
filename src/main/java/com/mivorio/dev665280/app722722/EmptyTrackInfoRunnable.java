/*
 * Runnable that fills the activity's track-info fields from the audio item alone. It blanks
 * artist, album, year and shoutcast, removes dialog 3, stops the progress indicator and shows
 * dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev665280.app722722;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio202482 activity;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio202482 radio202482, AudioItem audioItem) {
        activity = radio202482;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and progress stopped before dialog 2 is shown, so both are never up
        // together.
        activity.removeDialog(3);
        activity.stopTrackInfoProgress();
        activity.refreshInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
