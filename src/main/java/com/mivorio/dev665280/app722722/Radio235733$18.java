/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235733$18 implements Runnable {
    final Radio235733 this$0;

    Radio235733$18(Radio235733 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
