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
        Radio235755.access$5200(radio);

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

        Radio235755.access$5000(radio);

        radio.showingTrackInfo = true;
        Radio235755.access$5400(radio);
        radio.showDialog(2);
    }
}
