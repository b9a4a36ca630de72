/*
 * Fallback that shows dialog 2 for one audio item with only title and description set and other
 * fields blank. Unlike the callback class, it calls prepareTrackInfoDialog before filling the
 * fields.
 */
package com.mivorio.dev665280.app722722;

final class Radio202483$17 implements Runnable {
   final Radio202483 outer;
   final AudioItem val$audioItem;

   Radio202483$17(Radio202483 activity, AudioItem item) {
      this.outer = activity;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfoState();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.val$audioItem.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.val$audioItem.description;
      this.outer.refreshTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
