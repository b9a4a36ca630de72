/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202481$18 implements Runnable {
	final Radio202481 radio;
	
	Radio202481$18(Radio202481 radio) {
	    this.radio = radio;
    }

	@Override
	public final void run() {
	    // 3: track info progress dialog
	    radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
