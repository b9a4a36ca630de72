/*
 * Listener for resolving one item's stream: on success the item and its info go to showTrackInfo
 * on the outer object.
 */
package com.mivorio.dev665280.app722722;

final class Radio235741$15 implements StreamInfoTask2.ResolveListener {
	final Radio235741 outer;
	final AudioItem item;

	Radio235741$15(Radio235741 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the URL in lastBadUrl; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			outer.lastBadUrl = url;
	}
}
