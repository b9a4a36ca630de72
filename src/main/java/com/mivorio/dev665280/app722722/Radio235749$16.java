/*
 * Handles a track-info result for one AudioItem: it removes dialog 3, fills the trackInfo fields
 * on the Radio235749 instance, takes the title and description from the item, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235749$16 implements InfoCallback {
    final Radio235749 this$0;
    final AudioItem item;

    Radio235749$16(Radio235749 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);

        Radio235749.access$5200(this.this$0);
        
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio235749.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio235749.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
