/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

/**
 * Show error message.
 */
final class Radio235734$18 implements Runnable {
	Radio235734$18(Radio235734 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio235734 radio;
}
