package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
    {
    final Radio235731 radio;
    
    TrackInfoErrorTask(Radio235731 r)
	    {
    	radio = r;
	    }

	@Override
    public final void run()
	    {
		// Dialog 3 is closed before the failure toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
    }
