/*
 * Shows dialog 2 with only the item's title and description, leaving the other track-info fields
 * empty; it differs from Radio235750$16 with null info only in calling access$5400 before the
 * fields are set instead of after.
 */
package com.mivorio.dev665280.app722722;

final class Radio235750$17 implements Runnable
{
    final Radio235750 outer;
    final AudioItem item;

    Radio235750$17( final Radio235750 outer, final AudioItem item )
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio235750.access$5200(outer);
        Radio235750.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio235750.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
