/*
 * Fills the outer activity's track-info fields from item and the TrackInfo it receives, then
 * closes dialog 3 and shows dialog 2 with showingTrackInfo set to true.
 */
package com.mivorio.dev665280.app722722;

final class Radio235750$16 implements InfoCallback
{
    final Radio235750 outer;
    final AudioItem item;

    Radio235750$16( final Radio235750 outer, final AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info )
    {
        outer.removeDialog(3);
        Radio235750.access$5200(outer);
        outer.trackInfoTitle = item.title;
        if ( null != info ) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio235750.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio235750.access$5400(outer);
        outer.showDialog(2);
    }
}
