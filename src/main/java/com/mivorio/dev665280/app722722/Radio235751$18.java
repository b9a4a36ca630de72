/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235751$18 implements Runnable {
	final Radio235751 owner;

	Radio235751$18(Radio235751 radio235751) {
		owner = radio235751;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
