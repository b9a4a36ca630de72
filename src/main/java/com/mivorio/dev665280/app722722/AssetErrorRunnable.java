package com.mivorio.dev665280.app722722;

final class AssetErrorRunnable implements Runnable
    {
    final Radio235731 radio;
    final AudioItem item;
    
    AssetErrorRunnable(Radio235731 r, AudioItem item)
	    {
    	radio = r;
    	this.item = item;
	    }

	@Override
    public final void run()
	    {
		// Same display as StreamInfoListener, but without looked-up info, so artist, album and year
		// are left empty.
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	    }
    }
