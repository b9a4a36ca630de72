/*
 * Receives the result of resolving an item's stream: on success it passes the item and its
 * StreamInfo to radio.showTrackInfo; on some errors it records the failing URL in radio.badUrl.
 */
package com.mivorio.dev665280.app722722;

final class Radio235736$15 implements StreamInfoTask2.ResolveListener {

    final AudioItem item;
    final Radio235736 radio;

    Radio235736$15(Radio235736 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolveError(String unresolvedUrl, int errorCode) {
        // Only error codes -3 and -1 mark the URL as bad
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave badUrl unchanged.
            radio.badUrl = unresolvedUrl;
        }
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }


}
