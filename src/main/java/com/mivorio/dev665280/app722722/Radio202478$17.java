/*
 * SHOWS DIALOG 2 FOR AN AUDIO ITEM WITHOUT A LOOKUP RESULT, FILLING THE TRACK INFO FIELDS FROM ITS
 * TITLE AND DESCRIPTION ONLY.
 */
package com.mivorio.dev665280.app722722;

final class Radio202478$17 implements Runnable {

    final Radio202478  radio;
    final AudioItem item;

    Radio202478$17(Radio202478 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio202478.access$5200(radio);
        // UNLIKE RADIO202478$16, ACCESS$5400 RUNS HERE BEFORE THE FIELDS ARE SET, NOT AFTER
        // ACCESS$5000.
        Radio202478.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio202478.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
