/*
 * Clears the owner's busy state and shows its track dialog using only the item's title and image,
 * blanking every other text field.
 */
package com.mivorio.dev665280.app722722;

/**
 * Removes the busy dialog and shows a track without extra track info.
 */
final class ShowTrackRunnable implements Runnable {
  private final Radio235748 owner;
  private final AudioItem item;
  
  ShowTrackRunnable(Radio235748 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.dismissLoading();
    owner.resetPlayer();
    owner.title = item.title;
    owner.artist = "";
    owner.album = "";
    owner.genre = "";
    owner.description = "";
    owner.imageUrl = item.imageUrl;
    owner.refreshDisplay();
    // Marked loaded only after refreshDisplay has shown the new fields, just before the dialog
    // opens.
    owner.infoLoaded = true;
    owner.showDialog(2);
  }
  
}
