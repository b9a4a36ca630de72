/*
 * Fills the owner's track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; a null TrackInfo
 * blanks artist, album and year, and the shoutcast field is always blanked.
 */
package com.mivorio.dev665280.app722722;

final class Radio235740$16 implements InfoCallback {
    final Radio235740 owner;
    final AudioItem item;

    Radio235740$16(Radio235740 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio235740.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio235740.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio235740.access$5400(owner);
        owner.showDialog(2);
    }
}
