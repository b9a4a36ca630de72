/*
 * Listener a Radio235735 creates for one AudioItem. Stream info goes to Radio235735.showTrackInfo
 * with that item, status codes -3 and -1 both store the message in streamStatusMessage, and every
 * other code is ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio235735$15 implements StreamInfoFetcher.Listener {
	final Radio235735 outer;
	final AudioItem item;

	Radio235735$15(final Radio235735 parent, final AudioItem item) {
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final com.mivorio.dev665280.app722722.StreamInfo trackInfo) {
		Radio235735.showTrackInfo(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		switch (code) {
			case -3: {
				this.outer.streamStatusMessage = message;
				break;
			}
			case -1: {
				this.outer.streamStatusMessage = message;
				break;
			}
		}
	}
}
