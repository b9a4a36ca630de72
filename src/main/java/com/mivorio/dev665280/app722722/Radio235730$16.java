/*
 * Fills the outer Radio235730's track-info fields for one AudioItem from a TrackInfo lookup, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

// Anonymous inner-class 'InfoCallback' for Radio235730
final class Radio235730$16 implements InfoCallback{

    final Radio235730 outer;
    final AudioItem item;

    Radio235730$16(final Radio235730 radio235730, final AudioItem item) {
        this.outer = radio235730;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio235730.access$5200(this.outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blanked so nothing
        // is left over from an earlier item.
        boolean boolValue = trackInfo != null;
        if (boolValue) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always cleared here, and the title and description always come
        // from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio235730.access$5000(this.outer);
        outer.showingTrackInfo = true;

        Radio235730.access$5400(this.outer);

        outer.showDialog(2);
    }
}
