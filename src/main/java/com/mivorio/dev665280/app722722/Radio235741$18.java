/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235741$18 implements Runnable {
	final Radio235741 outer;

	Radio235741$18(Radio235741 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
