/*
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank. It closes dialog 3 first and then opens dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235752$17 implements Runnable {
	final Radio235752 radio;
	final AudioItem item;
	
	Radio235752$17(Radio235752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the playback UI is updated before the fields are filled in, right after they are
		// cleared.
		radio.updatePlaybackUi();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	 
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}

}
