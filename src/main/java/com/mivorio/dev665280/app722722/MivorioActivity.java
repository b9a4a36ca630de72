package com.mivorio.dev665280.app722722;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: the page's layout, its toolbar (the AppCompat action bar) with the page's
 * title, Up to the parent page, and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after creation onDelayedAdLoad runs. */
    private static final long DELAYED_AD_LOAD_MILLIS = 30000L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the page's own layout; called by onCreate before the page looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent page, the first one being where Up leads. */
    public abstract String[] getParentClassNamesArray();

    /** A detail page goes Up by closing itself, any other page by opening its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentIntent() != null);
            } else {
                actionBar.hide();
            }
        }
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Runs once, some time after creation; pages load their ad again here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the toolbar's colours are known: the background colour for the page's own bars
     * (-1 for none) and the text colour (-1 to take it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** The radio pages' form, after they inflated their items; the base adds none of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (isDetailActivity() || parent == null || !isParentReachable()) {
                finish();
            } else {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The parent page's intent, or null when this page names no parent or is the parent itself. */
    private Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names == null || names.length == 0 || names[0].equals(getClass().getName())) {
            return null;
        }
        return new Intent().setComponent(new ComponentName(this, names[0]));
    }

    /** Says whether a page built for the given theme can offer Up to its parent. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            // The material theme, the only one the pages name, exists from Lollipop on.
            return !"material".equals(theme) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }
}
