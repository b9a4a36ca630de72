package com.mivorio.dev665280.app722722;

/** The app's fixed audio cache settings; there is no settings screen. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Tracks are downloaded into the cache and cached files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Entries still QUEUED when a page checks its cache are downloaded then. An entry becomes
     * QUEUED only when the user asks for the track to be cached, and it stays QUEUED when its
     * download never ran (the app was stopped first), so this finishes what the user asked for.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
