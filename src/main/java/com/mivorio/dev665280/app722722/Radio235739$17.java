/*
 * Shows dialog 2 in place of dialog 3 with only the captured item's title and description. Artist,
 * album, year and shoutcast are all empty. The fields are assigned before applyTrackInfoFields and
 * before the dialog is shown.
 */
package com.mivorio.dev665280.app722722;

final class Radio235739$17 implements Runnable {

    private final Radio235739 owner;

    private final AudioItem audioItem;


    Radio235739$17(final Radio235739 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
