/*
 * When track info arrives for an item, removes dialog 3, fills the owner's track-info fields from
 * the item's title and description and from the loaded TrackInfo, sets showingTrackInfo, and shows
 * dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235751$16 implements InfoCallback {
	final Radio235751 owner;
	final AudioItem item;

	Radio235751$16(Radio235751 radio235751, AudioItem audioItem_) {
		owner = radio235751;
		item = audioItem_;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo track) {
		owner.removeDialog(3);
		Radio235751.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null track clears artist, album and year to empty strings, so values from an earlier
		// item are not left in the fields.
		if (track != null) {
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio235751.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio235751.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
