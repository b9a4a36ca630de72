/*
 * Resolve listener bound to a Radio235751 and an AudioItem. On success it hands the item and the
 * resolved stream back through access$3100. For error codes -3 and -1 it stores the returned html
 * in the owner's lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev665280.app722722;

final class Radio235751$15 implements StreamResolver.ResolveListener {
	final Radio235751 owner;
	final AudioItem item;

	Radio235751$15(Radio235751 radio235751, AudioItem audioItem_) {
		owner = radio235751;
		item = audioItem_;
	}

	@Override
	public final void onResolved(final StreamInfo stream) {
		Radio235751.access$3100(this.owner, this.item, stream);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) { 
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
