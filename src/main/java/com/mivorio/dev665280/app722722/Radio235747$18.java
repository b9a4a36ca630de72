/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235747$18
	implements Runnable
{
	final Radio235747 outer;

	Radio235747$18(Radio235747 radio)
	{
		this.outer = radio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
