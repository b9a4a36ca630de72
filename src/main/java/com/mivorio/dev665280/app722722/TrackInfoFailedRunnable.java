/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio235745 owner;

    TrackInfoFailedRunnable(Radio235745 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
