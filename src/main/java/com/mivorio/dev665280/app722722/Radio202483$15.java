/*
 * Resolve listener for one audio item: a resolved stream info is shown with that item through
 * showTrackInfo, codes -3 and -1 keep the returned content in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio202483$15 implements StreamInfoResolver.ResolveListener {
   final Radio202483 outer;
   final AudioItem val$audioItem;

   Radio202483$15(Radio202483 activity, AudioItem item) {
      this.outer = activity;
      this.val$audioItem = item;
   }

   @Override
   public final void onResolved(StreamInfo info) {
      this.outer.showTrackInfo(this.val$audioItem, info);
   }

   @Override
   public final void onError(String content, int code) {
      switch(code) {
      case -3:
      case -1:
         this.outer.lastBadHtml = content;
      default:
      }
   }
}
