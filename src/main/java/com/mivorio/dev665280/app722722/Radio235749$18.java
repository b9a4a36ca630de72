/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; the literal 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235749$18 implements Runnable {
    final Radio235749 this$0;

    Radio235749$18(Radio235749 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
