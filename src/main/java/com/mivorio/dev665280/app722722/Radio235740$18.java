/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235740$18 implements Runnable {
    final Radio235740 owner;

    Radio235740$18(Radio235740 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
