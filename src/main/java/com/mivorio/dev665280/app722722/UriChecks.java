package com.mivorio.dev665280.app722722;

import android.net.Uri;

/** Tests and display forms of the URIs a web page is asked to load. */
final class UriChecks {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriChecks() {
    }

    /** A link to a page of this app. */
    static boolean isMivorioUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** Web pages and the app's own content, which load in the WebView even when links go out. */
    static boolean shouldOpenInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme);
    }

    /** The URI as a reader sees it, with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL of the app's own content without the asset folder in front. */
    static String formatDisplayUrl(String displayUrl) {
        return displayUrl.startsWith(ASSET_PREFIX) ? displayUrl.substring(ASSET_PREFIX.length()) : displayUrl;
    }

    /** The tel URI of the number a tel link names, for the dialer. */
    static Uri getDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
