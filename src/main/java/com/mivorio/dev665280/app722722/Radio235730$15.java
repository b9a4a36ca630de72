/*
 * Handles the result of resolving stream info for one AudioItem, passing a success with the item
 * to Radio235730.access$3100.
 */
package com.mivorio.dev665280.app722722;

/* Anonymous inner-class 'ResolveListener' for Radio235730 */
final class Radio235730$15 implements StreamInfoTask2.ResolveListener {

    Radio235730$15(final Radio235730 radio235730, final AudioItem item) {
        this.outer = radio235730;
        this.item = item;
    }

    final Radio235730 outer;
    private final AudioItem item;

    @Override
    public final void onResolved(StreamInfo streamInfo2) {
        Radio235730.access$3100(this.outer, this.item, streamInfo2);
    }

    @Override
    public final void onFailed(String streamInfoId, int err) {
        // Only codes -3 and -1 store the failing id in lastBadHtml; any other code leaves the
        // previous value.
        if ((err == -3) || (err == -1)) {
            this.outer.lastBadHtml = streamInfoId;
        }
    }
}
