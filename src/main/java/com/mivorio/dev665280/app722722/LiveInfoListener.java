/*
 * Relays a stream-info lookup's outcome to a radio page: resolved info is shown for the item given
 * at construction, and some errors leave their HTML on the page.
 */
package com.mivorio.dev665280.app722722;

final class LiveInfoListener implements StreamInfoTask2.ResolveListener
    {
    final Radio235731 radio;
    /**
     * The track the resolved info is shown for, fixed for this listener's life.
     */
    final AudioItem item;
    
    LiveInfoListener(Radio235731 _radio, AudioItem _trackInfoItem)
	    {
    	radio = _radio;
    	item = _trackInfoItem;
	    }

	@Override
    public final void onResolved(StreamInfo info)
	    {
		radio.showTrackInfo(item, info);
	    }

	@Override
    public final void onError(String html, int mode)
	    {
		// Only modes -3 and -1 keep the HTML; all other modes are ignored.
		if (mode == -3 || mode == -1) radio.lastBadHtml = html;
	    }
    }
