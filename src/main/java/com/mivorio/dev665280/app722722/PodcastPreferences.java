package com.mivorio.dev665280.app722722;

import android.content.Context;

/** The player settings the pages read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The way tracks are played; streaming is the only one this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
