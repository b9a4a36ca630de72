package com.mivorio.dev665280.app722722;

final class ShowTrackInfoTask implements Runnable
    {
    final Radio235731 radio;
    final AudioItem item;
    
    ShowTrackInfoTask(Radio235731 r, AudioItem item)
	    {
    	radio = r;
    	this.item = item;
	    }

	@Override
    public final void run()
	    {
		// Same display as TrackInfoCallback, but without looked-up info, so artist, album and year
		// are left empty.
		radio.removeDialog(3);
		radio.trackInfoRemoveAlbumArt();
		radio.trackInfoResetRepaintControlTask();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoLoadAlbumArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	    }
    }
