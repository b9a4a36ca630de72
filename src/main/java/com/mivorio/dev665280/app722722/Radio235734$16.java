/*
 * Callback that fills the radio's track-info fields from a resolved TrackInfo and the audio item,
 * refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev665280.app722722;

/**
 * Show Track Info callback handler
 */
final class Radio235734$16 implements InfoCallback {
	Radio235734$16(Radio235734 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Show info view
		// Remove dialog if existing
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog; artist, album and year become empty strings, and
		// only title and description carry data.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		// Try to show description
		radio.trackInfoDescription = audioItem.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	final Radio235734 radio;
	final AudioItem audioItem;
}
