/*
 * Callback that, when track info arrives, fills the owner's track-info fields from the item and
 * the info, sets showingTrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio235745 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio235745 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Radio235745.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio235745.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio235745.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
