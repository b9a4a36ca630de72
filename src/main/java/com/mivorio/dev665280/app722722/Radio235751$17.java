/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast cleared to empty strings. It follows the null-track path of Radio235751$16, except
 * that access$5400 runs before the fields are set.
 */
package com.mivorio.dev665280.app722722;

final class Radio235751$17 implements Runnable {
	final Radio235751 owner;

	final AudioItem item;

	Radio235751$17(Radio235751 radio235751, AudioItem audioItem_) {
		owner = radio235751;
		item = audioItem_;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio235751.access$5200(this.owner);
		Radio235751.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio235751.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
