/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blanked. This matches the null-result path of Radio235749$16, except
 * that access$5400 runs here before the fields are set rather than after.
 */
package com.mivorio.dev665280.app722722;

final class Radio235749$17 implements Runnable {
    final Radio235749 this$0;
    final AudioItem item;

    Radio235749$17(Radio235749 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        Radio235749.access$5200(this.this$0);
        Radio235749.access$5400(this.this$0);
        
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio235749.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
