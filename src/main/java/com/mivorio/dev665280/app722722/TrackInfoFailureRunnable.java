/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final private Radio235756 radio;

    TrackInfoFailureRunnable(Radio235756 aRadio) {
        radio = aRadio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
