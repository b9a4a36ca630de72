/*
 * Runnable that removes dialog 3, fills only the title and description from the item, blanks the
 * artist, album, genre and comment fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio235747$17
	implements Runnable
{
	final Radio235747 outer;
	final AudioItem item;

	Radio235747$17(Radio235747 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Radio235747.access$5200(this.outer);
		Radio235747.access$5400(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Radio235747.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
