/*
 * Dismisses dialog 3 and shows a long toast (duration 1) saying the track info could not be
 * fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235755ErrorRunnable implements Runnable {
    final Radio235755 radio;

    Radio235755ErrorRunnable(Radio235755 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
