/*
 * Fills the Radio235737 track-info fields from an audio item and the fetched TrackInfo, then
 * replaces the loading dialog with the track info dialog. Views are refreshed before the dialog is
 * prepared and shown.
 */
package com.mivorio.dev665280.app722722;

/**
 * 
 * Inner class for Radio235737
 *
 * 
 */
final class Radio235737$16 implements InfoCallback {
	
	final Radio235737 radio;
	final AudioItem item;
	
	Radio235737$16(Radio235737 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void onInfo(final TrackInfo trackInfo) {
	
		// track info loading dialog
		radio.removeDialog(3);

		Radio235737.clearTrackInfo(radio);
		
		radio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
		
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;

		}
		else {
			
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";;
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio235737.refreshTrackInfoViews(radio);

        radio.showingTrackInfo = true;
		
		Radio235737.prepareTrackInfoDialog(radio);
		
		// track info dialog
		radio.showDialog(2);
	}
}
