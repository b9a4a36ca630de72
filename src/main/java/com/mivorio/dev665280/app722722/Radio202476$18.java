/*
 * Closes dialog 3 on the owning Radio202476 and tells the user track info could not be fetched.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class Radio202476$18 implements Runnable
{
    final Radio202476 owner;
    
    Radio202476$18(final Radio202476 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
