/*
 * Shows the track info dialog for an audio item with only its title and description, leaving the
 * other fields blank. Here prepareTrackInfoDialog runs before the fields are set, while
 * Radio235737$16 prepares the dialog after refreshing the views.
 */
package com.mivorio.dev665280.app722722;

/**
 * 
 * Inner class for Radio235737
 *
 * 
 */
final class Radio235737$17 implements Runnable {
	
	final Radio235737 radio;
	final AudioItem item;
	
	Radio235737$17(Radio235737 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void run() {
	
		// track info loading dialog
		radio.removeDialog(3);
		
		Radio235737.clearTrackInfo(radio);

		Radio235737.prepareTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title; 
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio235737.refreshTrackInfoViews(radio);

        radio.showingTrackInfo = true;
		
		// track info dialog
		radio.showDialog(2);
	}
}
