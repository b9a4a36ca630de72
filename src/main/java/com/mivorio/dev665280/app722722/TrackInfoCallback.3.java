package com.mivorio.dev665280.app722722;

/**
 * Fills the track info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {

    private final Radio235732 radio;
    private final AudioItem item;

    TrackInfoCallback(Radio235732 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo result) {
        radio.removeDialog(3);
        Radio235732.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        String artist;
        String album;
        String year;
        // A null result gives empty strings, not nulls, so updateTrackInfoViews always gets text.
        // Title and description come from item either way.
        if (result != null) {
            artist = result.artist;
            album = result.album;
            year = result.year;
        } else {
            artist = "";
            album = "";
            year = "";
        }
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio235732.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio235732.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
