/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235735$18 implements Runnable {
    final Radio235735 outer;

    Radio235735$18(final Radio235735 parent) {
        this.outer = parent;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
