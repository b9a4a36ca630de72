/*
 * Closes dialog 3, then shows a long toast saying track info could not be obtained, with the radio
 * as the toast's context.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable
    {
    final Radio235731 radio;
    
    NoTrackRunnable(Radio235731 r)
	    {
    	radio = r;
	    }

	@Override
    public final void run()
	    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
    }
