/*
 * Listener given to DownloadFileAsyncTask2 for one AudioItem: a resolved stream is passed with
 * that item to Radio235749.access$3100, and a failed resolve may record the URL in lastBadHtml.
 */
package com.mivorio.dev665280.app722722;

final class Radio235749$15 implements DownloadFileAsyncTask2.ResolveListener {
    final Radio235749 this$0;
    final AudioItem item;

    Radio235749$15(Radio235749 radio, AudioItem item) {
        this.this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo info) {
        Radio235749.access$3100(this.this$0, this.item, info);
    }

    @Override
    public final void onResolveError(String url, int reason) {
        // Only reason codes -3 and -1 store the URL; any other code leaves lastBadHtml unchanged.
        if ((reason == -3) || (reason == -1)) {
            this.this$0.lastBadHtml = url;
        }
    }
}
