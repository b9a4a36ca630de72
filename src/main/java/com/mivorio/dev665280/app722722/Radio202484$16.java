/*
 * Handles arriving track info by removing dialog 3, rebuilding the track info dialog and filling
 * the owner's track fields from the item and the info, then shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio202484$16 implements InfoCallback {
    final Radio202484 owner;
    final AudioItem item;

    Radio202484$16(Radio202484 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.createTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDurationText();
        owner.showingTrackInfo = true;
        owner.updateTrackInfo();
        owner.showDialog(2);
    }
}
