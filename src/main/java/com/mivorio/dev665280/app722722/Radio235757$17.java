/*
 * Produces the same display that Radio235757$16 gives for a null TrackInfo, but as a Runnable that
 * needs no lookup result. It also removes dialog 3 before showing dialog 2.
 */
package com.mivorio.dev665280.app722722;

/**
 * Shows dialog 2 with only the item's title and description, blanking every other track-info
 * field.
 */
final class Radio235757$17 implements Runnable {
    final Radio235757 radio;
    final AudioItem item;

    Radio235757$17(Radio235757 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The reset runs first, so the assignments below are the final values for this item.
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
