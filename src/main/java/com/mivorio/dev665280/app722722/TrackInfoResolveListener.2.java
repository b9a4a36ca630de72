package com.mivorio.dev665280.app722722;

final class TrackInfoResolveListener implements StreamInfoTask2.ResolveListener {
    final Radio202482 activity;
    final AudioItem item;

    TrackInfoResolveListener(Radio202482 radio202482, AudioItem audioItem) {
        activity = radio202482;
        item = audioItem;
    }

    @Override
    public final void onResolveError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }
}
