package com.mivorio.dev665280.app722722;

/**
 * Displays info for a track.
 */
final class TrackInfoCallback implements InfoCallback {
  private final Radio235748 owner;
  private final AudioItem item;

  /**
   * Displays info for a track.
   */
  TrackInfoCallback(Radio235748 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Removes the busy dialog, fills in the track details and shows the track dialog.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.dismissLoading();
    owner.title = item.title;
    // A null info clears artist, album and genre, so no details from an earlier track remain.
    if (info != null) {
      owner.artist = info.artist;
      owner.album = info.album;
      owner.genre = info.genre;
    } else {
      owner.artist = "";
      owner.album = "";
      owner.genre = "";
    }
    owner.description = "";
    owner.imageUrl = item.imageUrl;
    owner.refreshDisplay();
    owner.infoLoaded = true;
    // Here the player is reset after the fields are filled and infoLoaded is set, just before
    // dialog 2 is shown.
    owner.resetPlayer();
    owner.showDialog(2);
  }
  
}
