/*
 * Runnable that opens dialog 2 using only the audio item: title and description are copied, and
 * the artist, album, year and shoutcast fields are blanked.
 */
package com.mivorio.dev665280.app722722;

/**
 * Shows the track info dialog with only the audio item's title and description.
 */
final class Radio235734$17 implements Runnable {
	Radio235734$17(Radio235734 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		// ShowTrackInfoView...
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// Here the dialog is prepared before the fields are filled, unlike the order in the
		// TrackInfo callback.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio235734 radio;
	final AudioItem audioItem;
}
