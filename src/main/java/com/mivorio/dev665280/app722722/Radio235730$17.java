/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields blanked.
 */
package com.mivorio.dev665280.app722722;

// Anonymous inner-class 'Runnable' for Radio235730
final class Radio235730$17 implements Runnable {

    final Radio235730 outer;
    final AudioItem item;


    Radio235730$17(final Radio235730 radio235730, final AudioItem item) {
        this.outer = radio235730;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio235730.access$5200(this.outer);
        // Unlike Radio235730$16, access$5400 runs here before the fields are filled, not after
        // showingTrackInfo is set.
        Radio235730.access$5400(this.outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio235730.access$5000(this.outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
