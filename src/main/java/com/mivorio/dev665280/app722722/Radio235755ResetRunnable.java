package com.mivorio.dev665280.app722722;

final class Radio235755ResetRunnable implements Runnable {
    final Radio235755 radio;
    final AudioItem item;

    Radio235755ResetRunnable(Radio235755 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio235755.access$5200(radio);

        Radio235755.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio235755.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
