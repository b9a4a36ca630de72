/*
 * Fills the radio's track-info fields from the AudioItem's title and description and from a loaded
 * TrackInfo, using empty strings when no info came back, then calls adjustPrefs, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class ShowTrackInfoCallback implements InfoCallback {
    private final Radio235756 radio;
    private final AudioItem item;

    ShowTrackInfoCallback(Radio235756 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.onTrackInfoWaitDone();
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
        // In this callback the Shoutcast field is cleared even when info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.adjustPrefs();
        radio.showingTrackInfo = true;
        radio.onTrackInfoReady();
        radio.showDialog(2);
    }
}
