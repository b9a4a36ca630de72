/*
 * Relays the result of resolving a stream back to the owner: on success it opens track info for
 * the audio item captured at construction, and on failure it may keep the returned text on the
 * owner.
 */
package com.mivorio.dev665280.app722722;

final class Radio235739$15 implements StreamInfoTask2.ResolveListener {

    private final Radio235739 owner;

    private final AudioItem audioItem;


    Radio235739$15(final Radio235739 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }


    @Override
    public final void onResolved(final StreamInfo streamInfo) {
        owner.openTrackInfo(audioItem, streamInfo);
    }


    @Override
    public final void onFailure(final String lastBadHtml, final int failures) {
        // only these two failure codes keep the returned text
        if (failures == -3 || failures == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
