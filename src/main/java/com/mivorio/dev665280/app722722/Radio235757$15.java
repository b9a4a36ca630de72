/*
 * Forwards the stream resolved for one AudioItem to Radio235757, and on failure records the URL
 * for two of the error codes.
 */
package com.mivorio.dev665280.app722722;

/**
 * Passes the resolved stream for this item on to Radio235757 through showTrackInfo.
 */
final class Radio235757$15 implements StreamInfoTask2.ResolveListener {
    final Radio235757 radio;
    final AudioItem item;

    Radio235757$15(Radio235757 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 store the URL in lastBadUrl; every other error type is
        // ignored.
        if (errorType == -3 || errorType == -1) {
            this.radio.lastBadUrl = url;
        }
    }
}
