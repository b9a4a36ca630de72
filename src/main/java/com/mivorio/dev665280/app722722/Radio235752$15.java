/*
 * Receives the stream info result for one audio item. On success it shows the track info dialog
 * for that item. Error codes -3 and -1 record the failed filename in lastFailedUrl, and other
 * codes are ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio235752$15 implements StreamInfoResolver.ResolveListener {
	final Radio235752 radio;
	final AudioItem item;
	
	Radio235752$15(Radio235752 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}	

	@Override
	public final void onResolved(StreamInfo info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String filename, int error) {
		switch (error) {
		case -3:
		case -1:
			radio.lastFailedUrl = filename;
		}
	}
}
