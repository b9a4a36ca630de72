/*
 * Shows dialog 2 using only the item's title and description, with artist, album, year and
 * shoutcast cleared. Unlike Radio235736$16, it uses no TrackInfo, and it calls access$5400 before
 * the fields are set.
 */
package com.mivorio.dev665280.app722722;

final class Radio235736$17 implements Runnable {

    final AudioItem item;
    final Radio235736 radio;

    Radio235736$17(Radio235736 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio235736.access$5200(radio);
        Radio235736.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio235736.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }


}
