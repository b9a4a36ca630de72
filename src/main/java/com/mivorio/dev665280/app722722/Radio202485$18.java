/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202485$18 implements Runnable {
	final Radio202485 outer;

	Radio202485$18(Radio202485 radio202485_this) {
		this.outer = radio202485_this;
	}

	@Override
	public void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
