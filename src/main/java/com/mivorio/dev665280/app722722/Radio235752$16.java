/*
 * Fills the track info fields for one item when its info arrives, then shows the dialog. It closes
 * dialog 3 and clears the old fields first. The title and description come from the item, and
 * artist, album and year come from the info, or are blank when the info is null.
 */
package com.mivorio.dev665280.app722722;

final class Radio235752$16 implements InfoCallback {
	final Radio235752 radio;
	final AudioItem item;

	Radio235752$16(Radio235752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			radio.trackInfoShoutcast = "";
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoDescription = item.description;

		// The views are refreshed only after every field is assigned, so the dialog never shows a
		// mix of old and new values.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
