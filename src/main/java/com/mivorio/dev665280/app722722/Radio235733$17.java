/*
 * Fallback that shows the same track-info dialog as the InfoCallback but fills only title and
 * description from the AudioItem, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev665280.app722722;

final class Radio235733$17 implements Runnable {
    final Radio235733 this$0;
    final AudioItem val$item;

    Radio235733$17(Radio235733 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio235733.access$5200(this$0);
        // Unlike the InfoCallback, access$5400 runs here before the fields are filled and before
        // trackInfoLoaded is set.
        Radio235733.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio235733.access$5000(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
