package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio202482 activity;

    TrackInfoErrorRunnable(Radio202482 radio202482) {
        activity = radio202482;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. This runs after closing dialog 3.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
