/*
 * Listener that hands a resolved track and its item to the owner, and keeps the response for some
 * status codes.
 */
package com.mivorio.dev665280.app722722;

final class TrackResolveListener implements TrackResolver.Listener {
    final Radio235745 owner;
    final AudioItem item;

    TrackResolveListener(Radio235745 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        Radio235745.access$3100(this.owner, this.item, track);
    }

    @Override
    public final void onStatus(String response, int code) {
        switch (code) {
            // Only codes -3 and -1 store the response in lastBadHtml; other codes do nothing.
            case -3:
            case -1:
                this.owner.lastBadHtml = response;
            default:
        }
    }
}
