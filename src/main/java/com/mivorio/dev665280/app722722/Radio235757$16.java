/*
 * Receives a TrackInfo lookup result for one AudioItem, copies it into Radio235757's track-info
 * fields and shows dialog 2 after removing dialog 3. A null result still shows the dialog, with
 * the item's title and description only.
 */
package com.mivorio.dev665280.app722722;

final class Radio235757$16 implements InfoCallback {
    final Radio235757 radio;
    final AudioItem item;

    Radio235757$16(Radio235757 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // item. The shoutcast field is always blank, and title and description always come from
        // the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
