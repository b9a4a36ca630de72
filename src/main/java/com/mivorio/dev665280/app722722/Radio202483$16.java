/*
 * Track-info callback for one audio item: it closes dialog 3, resets the state, takes title and
 * description from the item and artist, album and year from the info, or empty strings when info
 * is null, then refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev665280.app722722;

final class Radio202483$16 implements InfoCallback {
   final Radio202483 outer;
   final AudioItem val$audioItem;

   Radio202483$16(Radio202483 activity, AudioItem item) {
      this.outer = activity;
      this.val$audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      this.outer.trackInfoTitle = this.val$audioItem.title;
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.val$audioItem.description;
      this.outer.refreshTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
