/*
 * Follows the same display steps as Radio202485$16 but without any lookup result. Only the item's
 * title and description are filled in, every other track-info field is blanked, and dialog 2
 * replaces dialog 3.
 */
package com.mivorio.dev665280.app722722;

final class Radio202485$17 implements Runnable {
	final Radio202485 outer;
	final AudioItem item;

	Radio202485$17(Radio202485 radio202485_this, AudioItem item) {
		this.outer = radio202485_this;
		this.item = item;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
