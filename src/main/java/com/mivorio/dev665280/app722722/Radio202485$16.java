/*
 * Fills the outer Radio202485's track-info fields from a lookup result, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the AudioItem. Artist, album and year
 * come from the TrackInfo, or are blanked when it is null, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev665280.app722722;

final class Radio202485$16 implements InfoCallback {
	final Radio202485 outer;
	final AudioItem item;

	Radio202485$16(Radio202485 radio202485_this, AudioItem item) {
		this.outer = radio202485_this;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
