/*
 * Runnable for one AudioItem that closes dialog 3, ends the wait for track info and shows dialog 2
 * with only the item's title and description, with all the other track-info fields empty.
 */
package com.mivorio.dev665280.app722722;

final class Radio202480$17 implements Runnable {
	private final AudioItem item;
	final Radio202480 this$0;
	
	Radio202480$17(Radio202480 radio, AudioItem item) {
		this.this$0 = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		this$0.stopWaitingForTrackInfo();
		
		String tmp = "";
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = tmp;
		this$0.trackInfoAlbum = tmp;
		this$0.trackInfoYear = tmp;
		this$0.trackInfoShoutcast = tmp;
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
