/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202484$18 implements Runnable {
    final Radio202484 owner;

    Radio202484$18(Radio202484 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
