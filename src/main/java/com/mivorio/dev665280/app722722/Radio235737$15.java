/*
 * Handles stream resolution for one audio item. On success the stream info goes to
 * Radio235737.showTrackInfo, and failure codes -3 or -1 store the failed URL in lastBadUrl.
 */
package com.mivorio.dev665280.app722722;

/**
 * 
 * Inner class for Radio235737
 *
 * 
 */
final class Radio235737$15 implements StreamResolver.ResolveListener {

	
	final Radio235737 radio;
	final AudioItem item;

	
	Radio235737$15(Radio235737 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	
	@Override
	public final void onResolved(StreamInfo streamInfo) {			

		Radio235737.showTrackInfo(radio, item, streamInfo);
	}

	
	@Override
	public final void onResolveFailed(String url, int errorNo) {
		
		if (errorNo == -3 
				|| errorNo == -1) {

			radio.lastBadUrl = url;
		}
	}

}
