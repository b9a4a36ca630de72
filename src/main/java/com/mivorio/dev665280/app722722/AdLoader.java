package com.mivorio.dev665280.app722722;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build has none of: it loads no ad and leaves the page's
 * ad slot empty and hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Forgets loaded ads; with no ad service there are none. */
    static void reset() {
    }
}
