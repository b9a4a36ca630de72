package com.mivorio.dev665280.app722722;

import android.net.Uri;

/** URIs as the web pages hand them to other apps. */
final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI rebuilt with its scheme in lower case, as intent filters match it. The callers pass a
     * per-scheme code (5432, 5418, 5383) that the result does not depend on.
     */
    static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The URI another app is given when links are opened outside the WebView. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
