/*
 * When track info arrives, fills the activity's track-info fields from the item plus the artist,
 * album and year found, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoCallback implements InfoCallback {
    final Radio235742 radio;
    final AudioItem item;
    
    TrackInfoCallback(Radio235742 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.closeTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream field is always blank on this path, whatever the result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.getTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.setTrackInfoViews();
        radio.showDialog(2);
    }
}
