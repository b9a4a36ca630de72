/*
 * Shows dialog 2 with only the item's title and description, after dismissing dialog 3; artist,
 * album, year and shoutcast are set to empty strings.
 */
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
        radio.clearTrackInfo();

        // Here it runs before the fields below are assigned, whereas Radio235755InfoCallback calls
        // it after assigning them.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
