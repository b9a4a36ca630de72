/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235753$18 implements Runnable {
	final Radio235753 this$0;

	Radio235753$18(Radio235753 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}
}
