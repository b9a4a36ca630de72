/*
 * Shows the track info dialog using only the item's title and description, with the artist, album,
 * year and shoutcast fields set to empty strings, then opens dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio202484$17 implements Runnable {
    final Radio202484 owner;
    final AudioItem item;

    Radio202484$17(Radio202484 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.createTrackInfoDialog();
        owner.updateTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDurationText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
