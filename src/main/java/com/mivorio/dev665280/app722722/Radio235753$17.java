/*
 * Shows dialog 2 for one AudioItem after removing dialog 3. Only the item's title and description
 * are filled in, and artist, album, year and shoutcast are left blank.
 */
package com.mivorio.dev665280.app722722;

final class Radio235753$17 implements Runnable {
	final Radio235753 this$0;
	final AudioItem val$item;

	Radio235753$17(Radio235753 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio235753.access$5200(this$0); // Reset track info state
		Radio235753.access$5400(this$0); // Update track info dialog
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio235753.access$5000(this$0); // Update track info views
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
