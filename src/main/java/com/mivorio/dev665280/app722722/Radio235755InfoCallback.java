/*
 * Receives fetched track info for an AudioItem, dismisses dialog 3, fills the activity's
 * track-info fields and shows dialog 2. The title and description come from the item. Artist,
 * album and year come from trackInfo, or become empty strings when it is null; the shoutcast field
 * is cleared either way.
 */
package com.mivorio.dev665280.app722722;

final class Radio235755InfoCallback implements InfoCallback {
    final Radio235755 radio;
    final AudioItem item;

    Radio235755InfoCallback(Radio235755 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showingTrackInfo = true;
        // Runs after every field above has been assigned.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
