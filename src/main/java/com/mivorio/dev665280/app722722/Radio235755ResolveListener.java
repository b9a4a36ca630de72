/*
 * Passes StreamInfoTask2 results to Radio235755: resolved stream info is shown for the item. On
 * error codes -3 and -1 the returned HTML is stored in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev665280.app722722;

final class Radio235755ResolveListener implements StreamInfoTask2.ResolveListener {
    final Radio235755 radio;
    final AudioItem item;

    Radio235755ResolveListener(Radio235755 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
