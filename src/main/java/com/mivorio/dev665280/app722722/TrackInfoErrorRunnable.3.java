package com.mivorio.dev665280.app722722;

import android.widget.Toast;

/**
 * Informs the user we couldn't get track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
  private final Radio235748 owner;
  
  TrackInfoErrorRunnable(Radio235748 owner) {
    this.owner = owner;
  }

  /**
   * Removes the busy dialog and shows an error message.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    // The owner serves as the Toast context. Unlike the success paths, dismissLoading is not
    // called and the track fields stay unchanged.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
