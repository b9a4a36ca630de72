/*
 * Receives the outcome of resolving a stream for one AudioItem for Radio235753. A resolved stream
 * goes with the item to access$3100. On error, status -3 or -1 stores the html in lastBadHtml, and
 * any other status is dropped.
 */
package com.mivorio.dev665280.app722722;

final class Radio235753$15 implements StreamResolver.ResolveListener {
	final Radio235753 this$0;
	final AudioItem val$item;

	Radio235753$15(Radio235753 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo) {
		// Show track info for the resolved stream
		Radio235753.access$3100(this$0, val$item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3) {
			this$0.lastBadHtml = html;
		}
		else if (status == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
