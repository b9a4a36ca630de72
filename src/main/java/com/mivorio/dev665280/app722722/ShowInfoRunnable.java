/*
 * On run, fills the activity's track-info fields from the item's title and description, blanks
 * artist, album, year and stream fields, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class ShowInfoRunnable implements Runnable {
    final Radio235742 radio;
    final AudioItem item;
    
    ShowInfoRunnable(Radio235742 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.closeTrackInfo();
        // Called before the fields are set, unlike in TrackInfoCallback.
        radio.setTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
