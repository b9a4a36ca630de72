/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235738$18
        implements Runnable {
    final Radio235738 activity;

    @Override
    public final void run() {

        activity.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Radio235738$18(Radio235738 activity) {
        this.activity = activity;
    }
}
