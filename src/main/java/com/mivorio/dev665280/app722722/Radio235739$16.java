/*
 * Fills the owner's track-info fields from the lookup result and swaps dialog 3 for dialog 2.
 * Title and description always come from the captured audio item. The fields are set before
 * applyTrackInfoFields and before the dialog is shown.
 */
package com.mivorio.dev665280.app722722;

final class Radio235739$16 implements InfoCallback {

    private final Radio235739 owner;

    private final AudioItem audioItem;


    Radio235739$16(final Radio235739 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }


    @Override
    public final void onResult(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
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
        owner.trackInfoDescription = audioItem.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }
}
