/*
 * When track info arrives, removes dialog 3, fills the radio's trackInfo fields from the item and
 * the returned TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235736$16 implements com.mivorio.dev665280.app722722.InfoCallback {

    final AudioItem item;
    final Radio235736 radio;

    Radio235736$16(Radio235736 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio235736.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from a
        // previously shown track are not carried over.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on both paths; only the title and description always come from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio235736.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio235736.access$5400(radio);
        radio.showDialog(2);
    }


}
