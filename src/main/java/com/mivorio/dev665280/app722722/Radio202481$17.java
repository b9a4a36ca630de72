/*
 * Opens the track info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast blank; these are the same steps Radio202481$16 takes when it receives
 * a null TrackInfo.
 */
package com.mivorio.dev665280.app722722;

final class Radio202481$17 implements Runnable {
    final Radio202481 radio;
    final AudioItem item;

    Radio202481$17(Radio202481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
