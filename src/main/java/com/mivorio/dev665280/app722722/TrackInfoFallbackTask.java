/*
 * Runnable that fills the owner's track-info fields from an AudioItem and shows dialog 2 after
 * removing dialog 3. Only the title and description come from the item; artist, album, year and
 * shoutcast are set to empty strings, and showingTrackInfo is set to true before the dialog is
 * shown.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoFallbackTask implements Runnable {
    final Radio202479 owner;
    final AudioItem item;
    
    TrackInfoFallbackTask(Radio202479 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        owner.removeDialog(3);

        owner. clearTrackInfo();
        owner.prepareTrackInfoDialog();
        
        // load title from item
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";

        // load description from item
        owner.trackInfoDescription = item.description;
        
        // show the dialog
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
