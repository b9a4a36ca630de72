package com.mivorio.dev665280.app722722;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents the web pages hand links to. */
final class IntentHelper {
    /** The extra a web page reads the asset page to open from. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev665280.app722722.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a page of this app from a mivorio URI: "mivorio://Radio235736" opens that page, and
     * "mivorio://Custompage761187/about.html" opens the web page on its asset page "/about.html".
     * Returns false when the URI names no page of the app.
     */
    static boolean openUri(Activity activity, Uri uri) {
        String page = uri.getHost();
        if (page == null || page.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
        // resolveActivity returns a named component unchecked; resolveActivityInfo looks it up.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        String path = uri.getPath();
        if (path != null && path.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, path);
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent for a messaging scheme (sms, smsto, mms, mailto) sends to the URI; others view it. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean sendTo = "sms".equals(scheme) || "smsto".equals(scheme) || "mms".equals(scheme) || "mailto".equals(scheme);
        return new Intent(sendTo ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
