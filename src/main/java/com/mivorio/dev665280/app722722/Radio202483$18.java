/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202483$18 implements Runnable {
   final Radio202483 outer;

   Radio202483$18(Radio202483 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
