/*
 * Closes dialog 3, then shows a long toast with the unable_to_get_track_info message, using the
 * radio as the Context.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235752$18 implements Runnable {
	final Radio235752 radio;
	
	Radio235752$18(Radio235752 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
