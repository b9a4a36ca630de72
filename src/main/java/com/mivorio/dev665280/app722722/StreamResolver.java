package com.mivorio.dev665280.app722722;

/**
 * Gets notified when the StreamInfoTask2 resolves the stream.
 */
final class StreamResolver implements StreamInfoTask2.ResolveListener {
  private final AudioItem item;
  private final Radio235748 owner;
  
  StreamResolver(Radio235748 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamInfo resolvedUrl) {
    // The resolved stream goes to the owner together with the item it was requested for.
    owner.playStream(item, resolvedUrl);
  }

  @Override
  public final void onError(String msg, int code) {
    // Only result codes -3 and -1 keep the given string
    if (code != -3 && code != -1) {
      return;
    }
    // For every other code, the owner's streamUrl keeps its previous value.
    owner.streamUrl = msg;
  }

}
