/*
 * Stream-info callback for one AudioItem: a success hands the result to radio.showTrackInfo, and
 * an error stores the returned html on radio.lastHtml only for error codes -3 and -1.
 */
package com.mivorio.dev665280.app722722;

final class Radio202481$15 implements StreamInfoTask2.ResolveListener {
	final Radio202481 radio;
	final AudioItem item;

	Radio202481$15(Radio202481 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only for these error codes the returned html is kept
		if (errorCode == -3
				|| errorCode == -1) {
			radio.lastHtml = html;
		}
	}
}
