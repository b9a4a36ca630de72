package com.mivorio.dev665280.app722722;

import android.content.Context;

/** The app's own name, as the pages use it for their share text. */
final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the given resource, or the package manager's label for 0. */
    static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
