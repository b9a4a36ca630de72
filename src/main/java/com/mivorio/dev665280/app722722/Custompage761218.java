/*
 * Shows one web page in an embedded WebView, with a toolbar, a refresh menu item and a content ad,
 * and sends each link either to the WebView or to another app according to its scheme. onCreate
 * configures the WebView, installs AppWebViewClient and LocationChromeClient, and loads one of
 * three things: an asset page named by an intent extra, saved state, or a default URL from
 * resources. AppWebViewClient decides for each navigation whether the WebView loads the URL or an
 * external activity handles it, and keeps the latest URL in lastUrl. The page start and finish
 * callbacks set pageLoading and expand or collapse the refresh item's action view, and
 * onCreateOptionsMenu reads pageLoading. A geolocation prompt waits in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev665280.app722722;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage761218 extends MivorioActivity {
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks it
     * first.
     */
    MenuItem refreshItem;
    /**
     * The value -1 means unset; onCreate fills it once from AppInfo.getAppNameResId.
     */
    int sessionId = -1;
    WebView webView;
    private int pendingState = -1;
    /**
     * When true, handleUrl sends ordinary links out through IntentFactory.toExternalUri, and
     * sms/smsto links fall through to that same path instead of openExternalUri.
     */
    private boolean openInExternalApp = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created in the middle of a load can
     * start its refresh animation at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while it is
     * false, every site's location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1; a result counts as granted only if both entries are
     * granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Held from the permission request until its answer; onRequestPermissionsResult clears both
     * fields after invoking the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Calls a no-argument WebView method by name, ignoring it where unavailable.
    private void invokeWebViewMethod(String methodName) {
        // Calling by name through reflection means that a method missing on the running platform,
        // or one that throws, is silently skipped.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        }
    }

    /**
     * The action view is expanded while a page loads and collapsed again in onPageFinished.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage761218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker, using the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Fills sessionId only while it still holds the -1 default.
        if (sessionId == -1) {
            sessionId = AppInfo.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Custompage761218_activity_title);
        // The sync manager instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new LocationChromeClient());
        // The setting only takes effect together with LocationChromeClient's prompt handling,
        // which checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Yields a path such as "/data/data/<package name>/databases/" for the WebView's database
        // storage.
        webView.getSettings().setDatabasePath(new StringBuilder("/data/data/").append(getPackageName()).append("/databases/").toString());
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies need API 21, so older devices skip both.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With zoomEnabled true, pinch zoom works but no on-screen zoom buttons are drawn.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                 // Downloads go to a VIEW intent carrying the URL and MIME type; if no activity
                 // accepts it, IntentHelper.openUrl is the fallback.
                 Intent i = new Intent("android.intent.action.VIEW");
                 i.setDataAndType(Uri.parse(url), mimetype);
                 try {
                     Custompage761218.this.startActivity(i);
                     return;
                 } catch (ActivityNotFoundException e) {
                     IntentHelper.openUrl(webView.getContext(), url);
                     return;
                 }
            }
        });
        // getStringExtra can return null, so the check below treats null and "" alike as "no page
        // requested".
        String po = "";
        Intent intent = getIntent();
        if (intent != null) {
            po = intent.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");
        }
        if (po == null || po.equals("")) {
            if (icicle != null) {
                // Restoring state on recreation keeps the WebView's history and current page
                // instead of reloading the default URL.
                webView.restoreState(icicle);
            } else {
                webView.loadUrl(getString(R.string.Custompage761218_webview_content));
            }
        } else {
            webView.loadUrl(new StringBuilder("file:///android_asset/Custompage761218").append(po).toString());
        }
        // onDelayedAdLoad repeats this same call for the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu was inflated, so the animation is
        // started here if so.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity is torn down; the null check covers a
            // failed onCreate.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and only with no history left does the activity
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            // Returning true consumes the refresh item even when there is no WebView to reload.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and then stops cookie syncing; onResume reverses both in the opposite
        // order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request (code 1) with a waiting callback is handled here; every other
        // result goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // Granted only if the array is non-empty and every entry is 0 (PERMISSION_GRANTED). An
            // empty array counts as denied, and {0, -1} gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int i : grantResults) {
                    if (i != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            // The last argument false asks WebView not to remember the decision, so later requests
            // prompt again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Pairs with restoreState in onCreate so that history survives recreation.
        webView.saveState(icicle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * Most recent URL handled or allowed to load; read when about:blank arrives to replay or
         * reload it.
         */
        String lastUrl;

        private AppWebViewClient() {
            lastUrl = "";
        }

        /**
         * Records the URI before trying, so a later about:blank can replay it; any failure to
         * start the activity shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage761218.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the URL and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: UriChecks.isMivorioUri, tel,
         * sms/smsto (only when openInExternalApp is false), mailto, geo, market, vnd.youtube, and
         * then the general rules.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean isSpecialScheme = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isMivorioUri(uri)) {
                // Even if opening fails and a toast is shown, the URL is consumed so the WebView
                // never tries to load it.
                if (!IntentHelper.openUri(Custompage761218.this, uri)) {
                    Toast.makeText(Custompage761218.this.getApplicationContext(),
                            Custompage761218.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Tel links open the dialer with the URI from UriChecks.getDialUri rather than
                // calling directly.
                startIntentSafely("android.intent.action.DIAL", IntentFactory.prepareUri(UriChecks.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage761218.this.openInExternalApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else {
                if ("mailto".equals(scheme)) {
                    startIntentSafely("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentSafely("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentSafely("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentSafely("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else {
                    // Here, links that UriChecks.shouldOpenInWebView accepts stay in the WebView;
                    // all others are converted and opened outside.
                    if (Custompage761218.this.openInExternalApp) {
                        String externalUrl = null;
                        Uri externalUri = null;
                        boolean converted = false;
                        // An exception from either check leaves converted false, so control falls
                        // through to the failure reporting below.
                        try {
                            if (UriChecks.shouldOpenInWebView(uri)) {
                                lastUrl = url;
                                return false;
                            }
                            externalUri = IntentFactory.toExternalUri(uri);
                            externalUrl = externalUri.toString();
                            converted = true;
                        } catch (Exception e) {
                        }
                        if (converted) {
                            try {
                                try {
                                    // A missing handler only shows a toast, yet the link still
                                    // counts as handled; any other exception skips to the
                                    // reporting below.
                                    IntentHelper.openUrl(view.getContext(), externalUrl);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(Custompage761218.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                }
                                lastUrl = externalUrl;
                                return true;
                            } catch (Exception e) {
                            }
                        }
                        // The URL could not be converted or opened: report it
                        if (UriChecks.shouldOpenInWebView(uri)) {
                            // The message shows the formatted original URL for WebView-eligible
                            // links, the converted URI if conversion succeeded, and otherwise the
                            // original URL.
                            Toast.makeText(Custompage761218.this.getApplicationContext(),
                                    Custompage761218.this.getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        } else if (externalUri != null) {
                            Toast.makeText(Custompage761218.this.getApplicationContext(),
                                    Custompage761218.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Custompage761218.this.getApplicationContext(),
                                    Custompage761218.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        }
                    } else if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else {
                        // about:blank replays the last link if it had a handled scheme, otherwise reloads it
                        if ("about:blank".equalsIgnoreCase(url)) {
                            // lastUrl holds whatever the previous navigation recorded, so this URI
                            // may have any scheme.
                            Uri lastUri = Uri.parse(lastUrl);
                            boolean replayLastUri = false;
                            if (lastUri != null) {
                                String lastScheme = lastUri.getScheme();
                                // The list covers the schemes routed out of the WebView above. For
                                // example, lastUrl "tel:123" re-runs handleUrl and opens the
                                // dialer again instead of showing a blank page.
                                if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                    isSpecialScheme = true;
                                }
                                replayLastUri = isSpecialScheme;
                            }
                            if (replayLastUri) {
                                handleUrl(view, lastUri);
                                return true;
                            }
                            // Any other last URL is loaded again, and returning true stops the
                            // WebView from loading about:blank itself.
                            view.loadUrl(lastUrl);
                            return true;
                        }
                        // Ordinary links are recorded and left for the WebView to load.
                        lastUrl = url;
                        return false;
                    }
                }
            }
        }

        /**
         * lastUrl is set before the attempt so an about:blank replay can retry it; an
         * errorStringId of 0 suppresses the toast.
         */
        private boolean startIntentSafely(String action, Uri data, int errorStringId) {
            lastUrl = data.toString();
            try {
                startActivity(new Intent(action, data));
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(Custompage761218.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh view and flushes cookies to storage
            // after each page.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // startRefreshAnimation checks for a null menu item, so this is harmless before the
            // menu is created.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 request overload and the String overload both go through handleUrl, so
            // routing is the same on every version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    private final class LocationChromeClient extends WebChromeClient {
        private LocationChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both location permissions are already held, the origin is allowed at once without
            // remembering the decision.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage761218.this, "android.permission.ACCESS_FINE_LOCATION") == 0 &&
                        ContextCompat.checkSelfPermission(Custompage761218.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The callback is parked because the answer arrives later, from the dialog or from
                // onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // A rationale is shown first if the system asks for one for either permission: OK
                // starts the request, and Cancel or dismissal denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage761218.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage761218.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    new AlertDialog.Builder(Custompage761218.this).setMessage(getString(R.string.location_permission_request))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                            ActivityCompat.requestPermissions(Custompage761218.this, locationPermissions, 1);
                                            return;
                                        case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE /*-1*/:
                                    ActivityCompat.requestPermissions(Custompage761218.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE /*-2*/:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale is needed, so the permissions are requested directly.
                ActivityCompat.requestPermissions(Custompage761218.this, locationPermissions, 1);
                return;
            }
            // With geolocation disabled, every origin is denied without asking the user.
            callback.invoke(origin, false, false);
        }
    }
}
