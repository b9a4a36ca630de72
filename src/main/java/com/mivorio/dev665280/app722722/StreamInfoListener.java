/*
 * Takes looked-up track info, fills the radio's track info fields from it and from the audio item,
 * then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class StreamInfoListener implements InfoCallback
    {
    final Radio235731 radio;
    final AudioItem item;
    
    StreamInfoListener(final Radio235731 _r, final AudioItem _item)
	    {
    	radio = _r;
    	item = _item;
	    }

	@Override
    public final void onTrackInfo(TrackInfo info)
	    {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings rather than null.
		if (info != null)
		    {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		    }
		else
		    {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		    }
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	    }
    }
