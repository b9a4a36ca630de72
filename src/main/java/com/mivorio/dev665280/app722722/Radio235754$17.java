/*
 * Runnable that closes dialog 3 and opens dialog 2 for an AudioItem with no track lookup. Artist,
 * album, year and shoutcast fields are always blank here.
 */
package com.mivorio.dev665280.app722722;

final class Radio235754$17
	implements Runnable
{

	final Radio235754 activity;
	final AudioItem item;

	Radio235754$17(Radio235754 radio235754, AudioItem audioitem)
	{
		activity = radio235754;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio235754.access$5200(activity);
		Radio235754.access$5400(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio235754.access$5000(activity);
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
