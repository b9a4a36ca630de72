/*
 * Handles a track info lookup for one AudioItem by removing dialog 3, filling the activity's
 * trackInfo fields and then showing dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235753$16 implements InfoCallback {
	final Radio235753 this$0;
	final AudioItem val$item;

	Radio235753$16(Radio235753 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {			
		this$0.removeDialog(3);
		Radio235753.access$5200(this$0); // Reset track info state
		this$0.trackInfoTitle = val$item.title;
		// A null lookup still shows the dialog, with artist, album and year blank; title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio235753.access$5000(this$0); // Update track info views
		this$0.showingTrackInfo = true;
		Radio235753.access$5400(this$0); // Update track info dialog
		this$0.showDialog(2);
	}
}
