/*
 * Replaces dialog 3 with dialog 2, filling track info only from the item's own title and
 * description and leaving artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoFallback implements Runnable {

    private final Radio235732 radio;
    private final AudioItem item;

    TrackInfoFallback(Radio235732 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio235732.clearTrackInfoState(radio);

        Radio235732.prepareTrackInfoDialog(radio);
        // These fields are set after clearTrackInfoState and prepareTrackInfoDialog have run, and
        // showingTrackInfo is set before showDialog(2) is called.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
