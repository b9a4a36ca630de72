/*
 * REMOVES DIALOG 3 AND SHOWS THE UNABLE_TO_GET_TRACK_INFO STRING AS A TOAST.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202478$18 implements Runnable {

    final Radio202478 radio;

    Radio202478$18(Radio202478 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // THE DURATION ARGUMENT 1 IS TOAST.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
