/*
 * Callback that fills the activity's track-info fields for one AudioItem, then shows dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev665280.app722722;

final class Radio235754$16
	implements InfoCallback
{

	final Radio235754 activity;
	final AudioItem item;

	Radio235754$16(Radio235754 radio235754, AudioItem audioitem)
	{
		activity = radio235754;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Radio235754.access$5200(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank; title
		// and description always come from the item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio235754.access$5000(activity);
		activity.trackInfoShowing = true;
		Radio235754.access$5400(activity);
		activity.showDialog(2);
	}
}
