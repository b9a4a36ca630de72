/*
 * Receives the result of resolving a stream URL: a resolved StreamInfo is passed with the item to
 * showTrackInfo, and a failure with reason -3 or -1 stores the URL in lastBadUrl.
 */
package com.mivorio.dev665280.app722722;

final class TrackInfoResolveListener implements StreamInfoResolver.ResolveListener {
    final private Radio235756 radio;
    final private AudioItem item;

    TrackInfoResolveListener(Radio235756 aRadio, AudioItem anItem) {
        radio = aRadio;
        item = anItem;
    }

    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onFailed(String url, int reason) {
        // Only these failure codes mark the URL as bad
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadUrl = url;
                break;
            default:
                // Other failure codes leave lastBadUrl unchanged and trigger nothing else.
                break;
        }
    }
}
