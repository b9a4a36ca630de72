/*
 * Passes resolved stream info for the item to the owner. On error, it stores the message in
 * owner.lastBadHtml only for codes -3 and -1; other errors are dropped.
 */
package com.mivorio.dev665280.app722722;

final class Radio202484$15 implements StreamInfoTask2.ResolveListener {
    final Radio202484 owner;
    final AudioItem item;

    Radio202484$15(Radio202484 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        owner.onStreamInfoResolved(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1) {
            owner.lastBadHtml = message;
        }
    }
}
