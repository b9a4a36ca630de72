/*
 * A resolve listener bound to one Radio235733 and one AudioItem: a resolved StreamInfo is handed
 * back to Radio235733 with the item through access$3100, while errors with code -1 or -3 store the
 * returned HTML in lastBadHtml and all other codes are ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio235733$15 implements StreamInfoTask2.ResolveListener {
    final Radio235733 this$0;
    final AudioItem val$item;

    Radio235733$15(Radio235733 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo tsi) {
        Radio235733.access$3100(this$0, val$item, tsi);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -1 and -3 share one case; since nothing follows it, no break is needed.
        switch (errorCode) {
            case -1:
            case -3: {
                this$0.lastBadHtml = html;
            }
        }
    }
}
