/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235736$18 implements java.lang.Runnable {

    final Radio235736 radio;

    Radio235736$18(Radio235736 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
