/*
 * Listener for a stream resolve. Errors -1 and -3 keep their text in the activity's lastBadHtml
 * and other codes are ignored; a resolved StreamInfo goes to access$3100 with the stored item.
 */
package com.mivorio.dev665280.app722722;

final class Radio235754$15
	implements StreamInfoTask2.ResolveListener
{

	final Radio235754 activity;
	final AudioItem item;

	Radio235754$15(Radio235754 radio235754, AudioItem audioitem)
	{
		activity = radio235754;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			return;

		case -1: 
		case -3: 
			activity.lastBadHtml = s;
			return;
		}
	}

	@Override
	public final void onResolved(StreamInfo streaminfo)
	{
		Radio235754.access$3100(activity, item, streaminfo);
	}
}
