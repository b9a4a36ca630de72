/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

// Anonymous inner-class 'Runnable' for Radio235730
final class Radio235730$18 implements Runnable {

    final Radio235730 outer;


    Radio235730$18(final Radio235730 radio235730) {
        this.outer = radio235730;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The outer Radio235730 serves as the Toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
