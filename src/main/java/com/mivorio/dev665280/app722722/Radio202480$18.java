/*
 * Runnable that closes dialog 3 on the owning Radio202480 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202480$18 implements Runnable {
	final Radio202480 this$0;
	
	Radio202480$18(Radio202480 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
