package com.mivorio.dev665280.app722722;

/**
 * Receives the resolved stream info for an audio item and shows its track info.
 */
final class Radio235734$15 implements StreamInfoTask2.ResolveListener {
	Radio235734$15(Radio235734 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}

	@Override
	public final void onResolved(StreamInfo result) {
		// Show info
		radio.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onResolveFailed(String html, int responseCode) {
		// Remember the returned page for these response codes
		if (responseCode == -3 ||
				responseCode == -1) {
			// The returned page is kept only for response codes -3 and -1. Other failures are
			// dropped silently.
			radio.lastBadHtml = html;
		}
	}

	final Radio235734 radio;
	final AudioItem audioItem;
}
