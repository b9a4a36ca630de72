/*
 * Removes dialog 3 and shows a toast telling the user the track info could not be obtained.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235746$18 implements Runnable {
    final Radio235746 activity;

    Radio235746$18(Radio235746 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
