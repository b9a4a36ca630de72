/*
 * Fills the activity's track-info fields from item alone, leaving artist, album, year and
 * shoutcast empty. It removes dialog 3 and any notice, then shows dialog 2 once the fields are
 * set.
 */
package com.mivorio.dev665280.app722722;

final class Radio235746$17 implements Runnable {
    final Radio235746 activity;
    final AudioItem item;

    Radio235746$17(Radio235746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeTrackInfoNoticeIfAny();
        activity.updateTrackInfoNotice();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareDisplayedInformationOptions();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
