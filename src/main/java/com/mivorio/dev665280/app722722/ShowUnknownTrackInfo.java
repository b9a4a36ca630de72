/*
 * Runnable that shows track info when nothing beyond the AudioItem is known: title and description
 * come from the item, and every other field is emptied before dialog 2 opens.
 */
package com.mivorio.dev665280.app722722;

final class ShowUnknownTrackInfo implements Runnable {
    final private Radio235756 radio;
    final private AudioItem item;

    ShowUnknownTrackInfo(Radio235756 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.onTrackInfoWaitDone();
        // Unlike ShowTrackInfoCallback, this calls onTrackInfoReady before the fields are set.
        radio.onTrackInfoReady();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.adjustPrefs();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
