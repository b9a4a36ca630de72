package com.mivorio.dev665280.app722722;

/** Where on a page an ad would go. */
final class AdConfig {
    private AdConfig() {
    }

    enum AdPlacement {
        DEFAULT,
        CONTENT
    }
}
