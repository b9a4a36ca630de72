/*
 * Hands the outcome of resolving stream info for one audio item to the radio screen: success shows
 * that item's track info, and failure codes -3 and -1 store the returned HTML on the screen.
 */
package com.mivorio.dev665280.app722722;

/**
 * Keeps the screen and item given at construction, so the asynchronous callback acts on the item
 * that was requested.
 */
final class ResolveTrackListener implements StreamInfoTask2.ResolveListener {

    private final Radio235732 radio;
    private final AudioItem item;

    ResolveTrackListener(Radio235732 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String htmlText, int failureCode) {
        // Only these failure codes keep the returned text
        switch (failureCode) {
            case -3: break;
            case -1: break;
            default: return;
        }
        radio.lastBadHtml = htmlText;
    }

}
