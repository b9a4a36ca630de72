/*
 * Runnable that shows track info using only the captured item. It removes dialog 3, hides
 * buffering and clears the temporary message. It then takes title and description from the item,
 * blanks the other fields and shows dialog 2. The fields end up as Radio235738$16 sets them for a
 * null result.
 */
package com.mivorio.dev665280.app722722;

final class Radio235738$17 implements Runnable {
    final Radio235738 activity;

    @Override
    public final void run() {

        activity.removeDialog(3);
        activity.hideBufferingDialog();
        activity.clearTempMessage();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;

    Radio235738$17(Radio235738 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
