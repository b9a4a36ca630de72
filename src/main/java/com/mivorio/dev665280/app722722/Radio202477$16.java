/*
 * Applies a TrackInfo lookup for one AudioItem to the owning Radio202477's track-info fields, then
 * closes dialog 3, stops waiting and opens dialog 2. The item supplies title and description, and
 * the lookup supplies artist, album and year.
 */
package com.mivorio.dev665280.app722722;

final class Radio202477$16 implements InfoCallback
{
    final Radio202477 owner;
    final AudioItem item;
    
    Radio202477$16(final Radio202477 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopWaitingForTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // When the lookup returns null the dialog still opens, with artist, album and year blanked
        // instead of left from a previous item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
