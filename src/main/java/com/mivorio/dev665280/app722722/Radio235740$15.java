/*
 * Forwards the outcome of resolving one AudioItem's stream to its Radio235740 owner: a resolved
 * StreamInfo goes to Radio235740.access$3100 together with the item, while an error only stores
 * the html for two codes.
 */
package com.mivorio.dev665280.app722722;

final class Radio235740$15 implements StreamResolver.ResolveListener {
    final Radio235740 owner;
    final AudioItem item;

    Radio235740$15(Radio235740 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo) {
        Radio235740.access$3100(owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int siteRefId) {
        // only these two error codes keep the returned html
        if (siteRefId == -3 ||
            siteRefId == -1) {
            owner.lastBadHtml = html;
        }
    }
}
