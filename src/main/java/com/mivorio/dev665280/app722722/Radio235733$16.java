/*
 * Callback that fills Radio235733's track-info fields from a TrackInfo result and then swaps
 * dialog 3 for dialog 2. Title and description always come from the AudioItem; artist, album and
 * year come from trackInfo, or are empty strings when it is null, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev665280.app722722;

final class Radio235733$16 implements InfoCallback {
    final Radio235733 this$0;
    final AudioItem val$item;

    Radio235733$16(Radio235733 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio235733.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // trackInfoLoaded is set only after every field is filled, and access$5400 and
        // showDialog(2) run after that, so they see the new values.
        Radio235733.access$5000(this$0);
        this$0.trackInfoLoaded = true;
        Radio235733.access$5400(this$0);
        this$0.showDialog(2);
    }
}
