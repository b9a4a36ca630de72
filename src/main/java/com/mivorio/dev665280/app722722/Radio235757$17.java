package com.mivorio.dev665280.app722722;

/**
 * Shows dialog 2 with only the item's title and description, blanking every other track-info
 * field. Unlike Radio235757$16, access$5400 runs before the fields are set.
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
        Radio235757.access$5200(this.radio);
        Radio235757.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio235757.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
