/*
 * Opens the track-info dialog for one AudioItem on the owning Radio202476 with no lookup result,
 * using only the item's title and description.
 */
package com.mivorio.dev665280.app722722;

final class Radio202476$17 implements Runnable
{
    final Radio202476 owner;
    final AudioItem item;
    
    Radio202476$17(final Radio202476 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopWaitingForTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Every other field is blanked so nothing from a previously shown item remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
