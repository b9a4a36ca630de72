/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be retrieved.
 */
package com.mivorio.dev665280.app722722;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio202479 owner;
    
    TrackInfoErrorTask(Radio202479 owner) {
        this.owner = owner;
    }
    
    public void run() {
        owner.removeDialog(3);
                
        // tell the user that there was an error
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
