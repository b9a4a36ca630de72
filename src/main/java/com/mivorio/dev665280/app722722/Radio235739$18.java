/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio235739$18 implements Runnable {

    private final Radio235739 owner;


    Radio235739$18(final Radio235739 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
