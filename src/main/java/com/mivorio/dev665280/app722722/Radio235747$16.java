/*
 * Callback that, once track info arrives, removes dialog 3, fills the outer object's info fields
 * from the track info and the item, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235747$16
	implements InfoCallback
{
	final Radio235747 outer;
	final AudioItem item;

	Radio235747$16(Radio235747 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Radio235747.access$5200(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still opens the dialog, with only the title and description filled in and
		// the artist, album and genre left blank.
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Radio235747.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		Radio235747.access$5400(this.outer);
		this.outer.showDialog(2);
	}
}
