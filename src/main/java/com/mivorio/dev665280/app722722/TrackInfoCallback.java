package com.mivorio.dev665280.app722722;

/**
 * Fills the owner's track info fields from the item and the loaded info, then removes dialog 3 and
 * shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final Radio202479 owner;
    final AudioItem item;
    
    TrackInfoCallback(Radio202479 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        
        owner. clearTrackInfo();
        
        // load title from item
        owner.trackInfoTitle = item.title;
        
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            // load track info
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        
        // load description from item
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
