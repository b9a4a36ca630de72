/*
 * Runnable that fills the owner's track-info fields from the item alone (title and description,
 * other fields blanked), sets showingTrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio235745 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio235745 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Radio235745.access$5200(this.owner);
        Radio235745.access$5400(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio235745.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
