/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking the other fields. Unlike the metadata listener, it prepares the dialog before the
 * fields are filled.
 */
package com.mivorio.dev665280.app722722;

final class Radio235735$17 implements Runnable {
	final Radio235735 outer;
	final AudioItem item;

	Radio235735$17(final Radio235735 parent, final AudioItem item) {
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio235735.resetTrackInfoDialog(this.outer);
		Radio235735.prepareTrackInfoDialog(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackGenre = "";
		this.outer.trackDescription = this.item.description;
		Radio235735.fillTrackInfoFields(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
