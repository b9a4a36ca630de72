package com.mivorio.dev665280.app722722;

/**
 * Callback receiving stream info for an audio item.
 */
final class Radio235746$15 implements LiveInfoTask.DownloadListener2 {
    /**
     * The activity is held for as long as this listener is registered.
     */
    final Radio235746 activity;
    final AudioItem item;

    Radio235746$15(Radio235746 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 radioInfo) {
        activity.mainUI_setInfo(item, radioInfo);
    }

    @Override
    public final void onError(String html, int err) {
        // only these error codes keep the received page
        if (err != -3 && err != -1) {
            return;
        }
        // Each qualifying error overwrites the page stored from the previous one.
        activity.lastBadHtml = html;
    }
}
