/*
 * Callback that takes track info for one item, copies it into the outer object's track-info
 * fields, then shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235741$16 implements InfoCallback {
	final Radio235741 outer;
	final AudioItem item;

	Radio235741$16(Radio235741 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.removeHandlerCallbacks();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still leads to the dialog, with artist, album and year set to empty
		// strings rather than left stale.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here, and title and description come from the item, not
		// from trackInfo.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoSourceString();
		outer.showingTrackInfo = true;
		outer.notifyIfAudioItemChanged();
		outer.showDialog(2);
	}
}
