/*
 * When metadata for one AudioItem arrives, this removes dialog 3, fills the outer track fields and
 * shows dialog 2. Title and description come from the item, and artist, album and year come from
 * the metadata, or are blank when it is null. Genre is always blank.
 */
package com.mivorio.dev665280.app722722;

final class Radio235735$16 implements TrackInfoListener {
	final Radio235735 outer;
	final AudioItem item;

	Radio235735$16(final Radio235735 parent, final AudioItem item) {
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Radio235735.resetTrackInfoDialog(this.outer);
		this.outer.trackTitle = this.item.title;
		if(trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}

		this.outer.trackGenre = "";
		this.outer.trackDescription = this.item.description;
		Radio235735.fillTrackInfoFields(this.outer);
		this.outer.trackInfoReady = true;
		Radio235735.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
