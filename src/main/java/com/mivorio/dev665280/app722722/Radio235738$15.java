/*
 * Callback for a stream info lookup on behalf of one audio item. On success it passes the item and
 * result to the activity's showTrackInfo. On failure it only keeps the response text, and only for
 * certain codes.
 */
package com.mivorio.dev665280.app722722;

final class Radio235738$15
        implements StreamInfoTask2.ResolveListener {
    final Radio235738 activity;

    @Override
    public final void onResolved(StreamInfo info) {
        activity.showTrackInfo(this.item, info);
    }

    // Remembers the response when the lookup ended with code -3 or -1.
    @Override
    public final void onFailed(String response, int httpCode) {
        if (httpCode == -3 || httpCode == -1) {
            activity.lastBadHtml = response;
        }
    }

    /**
     * Captured at construction and paired with the resolved result.
     */
    final AudioItem item;

    Radio235738$15(Radio235738 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
