/*
 * Closes the track info loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

/**
 * 
 * Inner class for Radio235737
 *
 * 
 */
final class Radio235737$18 implements Runnable {
	
	final Radio235737 radio;
	
	Radio235737$18(Radio235737 radio) {
		super();
		this.radio = radio;
	}


	@Override
	public final void run() {

		// track info loading dialog
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
