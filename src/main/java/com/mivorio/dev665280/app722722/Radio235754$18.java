/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235754$18
	implements Runnable
{

	final Radio235754 activity;

	Radio235754$18(Radio235754 radio235754)
	{
		activity = radio235754;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
