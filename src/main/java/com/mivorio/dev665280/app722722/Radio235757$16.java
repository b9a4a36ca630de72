package com.mivorio.dev665280.app722722;

/**
 * Fills the track-info fields for this item from the callback, then shows dialog 2 after removing
 * dialog 3.
 */
final class Radio235757$16 implements InfoCallback {
    final Radio235757 radio;
    final AudioItem item;

    Radio235757$16(Radio235757 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio235757.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // With no track info, the artist, album and year are blanked so that values from an
        // earlier item are not shown. The Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.c;
            this.radio.trackInfoAlbum = trackInfo.d;
            this.radio.trackInfoYear = trackInfo.e;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio235757.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio235757.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
