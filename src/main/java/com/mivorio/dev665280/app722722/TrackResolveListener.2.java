/*
 * Receives stream resolution results: a resolved stream is shown as track info for the item, and
 * some failures record the URL on the activity.
 */
package com.mivorio.dev665280.app722722;

final class TrackResolveListener implements StreamInfoTask2.ResolveListener {
    final Radio235742 radio;
    final AudioItem item;
    
    TrackResolveListener(Radio235742 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(StreamInfo info) {
        // Passes the original item with the resolved info.
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailed(String url, int status) {
        // Only these failure codes remember the URL
        if (status == -3 || status == -1) {
            radio.lastFailedUrl = url;
        }
    }
}
