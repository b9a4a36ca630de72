package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Radio235732 radio;

    TrackInfoErrorRunnable(Radio235732 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // This must run on a thread with a Looper, because Toast requires one.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
