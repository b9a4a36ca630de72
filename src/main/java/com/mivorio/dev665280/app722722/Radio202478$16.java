/*
 * FILLS THE RADIO'S TRACK INFO FIELDS FROM A LOOKUP RESULT FOR ONE AUDIO ITEM, THEN SHOWS DIALOG 2
 * AFTER REMOVING DIALOG 3.
 */
package com.mivorio.dev665280.app722722;

final class Radio202478$16 implements InfoCallback {

    final Radio202478  radio;
    final AudioItem item;

    Radio202478$16(Radio202478 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio202478.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A NULL RESULT STILL SHOWS THE DIALOG, WITH EMPTY ARTIST, ALBUM AND YEAR, BUT KEEPS THE
        // ITEM'S OWN TITLE AND DESCRIPTION.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio202478.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio202478.access$5400(radio);
        radio.showDialog(2);
    }
}
