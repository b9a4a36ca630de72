/*
 * PASSES THE RESOLVED STREAM INFO FOR ONE AUDIO ITEM BACK TO THE RADIO FOR PLAYBACK, AND ON
 * CERTAIN ERRORS STORES THE ERROR STRING IN THE RADIO.
 */
package com.mivorio.dev665280.app722722;

final class Radio202478$15 implements StreamInfoTask2.ResolveListener {

    final Radio202478  radio;
    final AudioItem item;

    Radio202478$15(Radio202478 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResolved(StreamInfo streaminfo) {
        radio.playItemInternal(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // ONLY ERROR CODES -3 AND -1 STORE THE STRING IN LASTBADURL; ANY OTHER CODE IS IGNORED.
        if (i != -3 && i != -1) {
            return;
        } else {
            radio.lastBadUrl = s;
            return;
        }
    }
}
