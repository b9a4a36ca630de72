/*
 * Listener that passes a resolved stream, together with the item it was created for, to the outer
 * Radio235747. Failures with code -3 or -1 store their message in lastErrorMessage, and all other
 * codes are ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio235747$15
	implements StreamInfoTask2.ResolveListener
{
	final Radio235747 outer;
	final AudioItem item;

	Radio235747$15(Radio235747 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo)
	{
		Radio235747.access$3100(this.outer, this.item, streamInfo);
	}

	@Override
	public final void onResolveFailed(String message, int code)
	{
		if ((code != -3) && (code != -1))
		{
			return;
		}
		this.outer.lastErrorMessage = message;
	}
}
