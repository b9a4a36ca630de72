/*
 * Info callback for one AudioItem that closes dialog 3, stops the wait for track info, fills the
 * owning Radio202480's track-info fields and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio202480$16 implements InfoCallback {
	private final AudioItem item;
	final Radio202480 this$0;
	
	Radio202480$16(Radio202480 radio, AudioItem item) {
		this.this$0 = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);

		this$0.stopWaitingForTrackInfo();
		
		this$0.trackInfoTitle = item.title;
		String tmp = "";
		// Artist, album and year come from the result, or are empty when it is null. The shoutcast
		// field is always cleared, and the title and description always come from the item.
		if(result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = tmp;
			this$0.trackInfoAlbum = tmp;
			this$0.trackInfoYear = tmp;
		}
		this$0.trackInfoShoutcast = tmp;
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
