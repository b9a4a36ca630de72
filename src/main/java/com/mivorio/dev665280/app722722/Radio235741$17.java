/*
 * Runnable that fills the outer object's track-info fields from the item alone, with artist,
 * album, year and shoutcast left empty, then shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235741$17 implements Runnable {
	final Radio235741 outer;
	final AudioItem item;

	Radio235741$17(Radio235741 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeHandlerCallbacks();
		// Unlike the info callback, change notification runs here before the fields are set.
		outer.notifyIfAudioItemChanged();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoSourceString();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
