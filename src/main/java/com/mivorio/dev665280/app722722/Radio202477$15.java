/*
 * Hands a stream-resolve result for one AudioItem to the owning Radio202477, which displays that
 * item's track info from the resolved StreamInfo.
 */
package com.mivorio.dev665280.app722722;

final class Radio202477$15 implements StreamInfoTask2.ResolveListener
{
    final Radio202477 owner;
    final AudioItem item;
    
    Radio202477$15(final Radio202477 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Codes -3 and -1 store the message in lastBadHtml; every other code is dropped.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
