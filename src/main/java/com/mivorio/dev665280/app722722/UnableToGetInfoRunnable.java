/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio235742 radio;

    UnableToGetInfoRunnable(Radio235742 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
