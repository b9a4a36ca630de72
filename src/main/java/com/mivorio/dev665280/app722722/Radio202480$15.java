/*
 * Resolve listener tied to one AudioItem: a resolved StreamInfo goes to the owning Radio202480's
 * showTrackInfo, and error code -3 or -1 records the filename in lastBadHtml.
 */
package com.mivorio.dev665280.app722722;

final class Radio202480$15 implements StreamInfoTask2.ResolveListener {
	private final AudioItem item;
	final Radio202480 this$0;
	
	Radio202480$15(Radio202480 radio, AudioItem item) {
		this.this$0 = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo info) {
		this$0.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String filename, int error) {
		if((error == -3) || (error == -1)) {
			this$0.lastBadHtml = filename;
		}
	}
}
