/*
 * Shows the item's track info without any looked-up details: it removes dialog 3, blanks artist,
 * album, year and shoutcast, takes title and description from the item and shows dialog 2, calling
 * access$5400 before setting the fields.
 */
package com.mivorio.dev665280.app722722;

final class Radio235740$17 implements Runnable {
    final Radio235740 owner;
    final AudioItem item;

    Radio235740$17(Radio235740 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio235740.access$5200(owner);
        Radio235740.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio235740.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
