/*
 * Receives stream-resolution results for one AudioItem: a resolved StreamInfo goes to the outer
 * showTrackInfo with that item, and for offsets -3 or -1 the failing URL is stored as lastBadUrl.
 */
package com.mivorio.dev665280.app722722;

final class Radio202485$15 implements StreamInfoTask2.ResolveListener {
	final Radio202485 outer;
	final AudioItem item;

	Radio202485$15(Radio202485 radio202485_this, AudioItem item) {
		this.outer = radio202485_this;
		this.item = item;
	}

	@Override
	public void onError(String url, int offset) {
		if ((offset == -3) || (offset == -1)) {
			this.outer.lastBadUrl = url;
		}
	}

	@Override
	public void onResolved(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}
}
