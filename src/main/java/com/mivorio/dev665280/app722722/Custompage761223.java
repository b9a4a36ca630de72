/*
 * Hosts one toolbar screen built around a WebView that shows a bundled asset page, a restored
 * session or a page named by a string resource, with an ad loaded beneath it. onCreate configures
 * the view and attaches two inner clients: LinkWebViewClient decides, link by link, whether the
 * WebView loads a URL itself or hands it to another app through an Intent, and ChromeClient
 * answers storage-quota and geolocation prompts. A geolocation prompt that needs runtime
 * permission is parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it with request code 1. The refresh menu item doubles as a loading indicator, expanded
 * by onPageStarted and collapsed by onPageFinished, while pageLoading covers the case where the
 * menu is built mid-load.
 */
package com.mivorio.dev665280.app722722;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuInflater;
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

public class Custompage761223 extends MivorioActivity {
	/**
	 * Requested together with request code 1, the same code onRequestPermissionsResult matches to
	 * resolve a pending geolocation prompt.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so one instance is shared by every instance of this activity; used only to answer
	 * isParentReachable.
	 */
	private static ParentChecker permissionHelper = new ParentChecker();
	
	WebView webView;
    MenuItem refreshMenuItem;

    /**
     * Starts at -1 so onCreate fills it only once, from AppInfo.getAppNameResId.
     */
    int themeId = -1;
    private int loadingState = -1;
    private boolean openExternally = false;
    /**
     * Set and cleared by the client's page callbacks and read when the menu is built, since a page
     * can start loading before any menu item exists.
     */
    private boolean pageLoading = false;
    /**
     * Read both when the WebView settings are built and when a page asks for location; when false,
     * every location prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds a location prompt that is waiting on the permission dialog, paired with the origin
     * below; both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a null
     * webView makes this a no-op, and a missing, inaccessible or throwing method is ignored
     * without any message.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is how loading is shown; onPageFinished collapses
     * it again, and nothing happens until the options menu has set refreshMenuItem.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True or false depending on what ParentChecker reports for this activity and the key
		// "material".
		return permissionHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Custompage761223_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Custompage761223_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which rely on this instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the WebView only when the flag is set; ChromeClient checks
        // the same flag again before answering any prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // For example, package "com.mivorio.dev665280.app722722" gives
        // "/data/data/com.mivorio.dev665280.app722722/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            //Allow pages with mixed content to load
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            //Alters the third party cookies setting for Lollipop+ only
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only on SDK levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //Handle zoom controls if zoom is to be enabled
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and wide viewport follow the zoom flag too, so with zoom off pages are
        // laid out at the device width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not fetched by the WebView; the URL and MIME type go to whatever app
        // handles ACTION_VIEW, and if none does, IntentHelper.openUrl is given the bare URL
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Context context = webView.getContext();
                    IntentHelper.openUrl(context, url);
                }
            }
        });

        // Load order: a non-empty NAVIGATION_PAGE extra wins, then saved WebView state, then the
        // default URL string resource.
        String detailData = "";
        Intent fromIntent = this.getIntent();
        if (fromIntent != null) {
            detailData = fromIntent.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");
        }

        if (detailData != null && !detailData.equals("")) {
            String detailUrl = "file:///android_asset/" + "Custompage761223" + detailData;
            webView.loadUrl(detailUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Custompage761223_webview_content));
        }

        //Initialize content ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Add needed options menu items if present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Cached so the page callbacks can expand and collapse it later; it stays null until this
        // menu has been inflated.
        refreshMenuItem = menu.findItem(R.id.refresh);

        //Update refresh icon in case page is currently loading
        if (pageLoading) {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed before the superclass teardown runs.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no earlier page does the key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
        // The event counts as handled even when there is no WebView to reload.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and then stops cookie syncing; onResume undoes
        // both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the one ChromeClient uses for location; if no prompt is waiting, the
            // result is handed to the superclass.
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    //Valid request, check output content
                    boolean callbackValue = false;
                    // Access is granted only if every result is granted; an empty array stays
                    // false, and {GRANTED, DENIED} gives false at the second entry.
                    if (grantResults.length > 0) {
                        callbackValue = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                callbackValue = false;
                                break;
                            }
                        }
                    }

                    // retainIndefinitely is false, so the WebView asks again on a later visit; the
                    // pending fields are cleared so a later result with code 1 is passed to the
                    // superclass.
                    pendingGeoCallback.invoke(pendingGeoOrigin, callbackValue, false /* retainIndefinitely */);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    // Else for other permission requests
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // This bundle is used by onCreate's restoreState branch only when no NAVIGATION_PAGE extra
      // is present.
      webView.saveState(savedInstanceState);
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

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Records the last URL this client handled or loaded, so an about:blank navigation can
         * retry or reload it.
         */
        String lastUrl = "";

        /**
         * Gives the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
         * If WebViewClient is not provided, by default WebView will ask Activity Manager to choose the proper handler for the url.
         * If WebViewClient is provided, return true means the host application handles the url,
         * while return false means the current WebView handles the url.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and the empty value is
            // recorded as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the request's URI goes straight to the shared handler, with no
            // empty-URL check.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returns true when the URL was dispatched elsewhere and false when the WebView should
         * load it itself. The app's own URIs and the tel, mailto, geo, market and vnd.youtube
         * schemes are checked before openExternally, so they always leave the WebView; sms and
         * smsto go through launchUriIntent only when openExternally is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriChecks.isMivorioUri(uri)) {
                // A failed open shows a toast naming the display URL, yet the link is still
                // consumed.
                if (!IntentHelper.openUri(Custompage761223.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri googleUri = null;
                try {
                    if (UriChecks.shouldOpenInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    googleUri = IntentFactory.toExternalUri(uri);
                    String googleUriString = googleUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), googleUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = googleUriString;
                    return true;
                } catch (Exception e) {
                    //Ignore exception, fall back to using original URL
                }

                if (UriChecks.shouldOpenInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                } else if (googleUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(googleUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = googleUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                //Let the WebView load its internal asset URL itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                boolean linkScheme = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        linkScheme = true;
                    }
                }

                if (linkScheme) {
                    //Try to handle the app-link-uri again
                    handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    //Not a link scheme, re-load the last URL
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Every other URL is recorded and loaded by the WebView itself.
                lastUrl = uriString;
                return false;
            }
        }

        private boolean startActionIntent(String action, Uri uri, int msgId) {
            // lastUrl is recorded before the attempt, so the about:blank path can see it even when
            // the launch fails.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Custompage761223.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // A msgId of 0 means the failure stays silent; every caller here passes a real
                // string resource.
                if (msgId != 0) {
                    Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean launchUriIntent(Uri uri, String failScheme) {
            lastUrl = uri.toString();
            try {
                // failScheme is handed to IntentHelper.createIntent together with the URI; on any
                // launch failure a generic no-app toast is shown.
                Intent intent = IntentHelper.createIntent(uri, failScheme);
                Custompage761223.this.startActivity(intent);
                return true;
            } catch  (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh indicator, then pushes cookies to
            // storage once the page has loaded.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Sets the flag first so onCreateOptionsMenu can still show loading if the menu is not
            // built yet.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, so an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                //Check known permissions
                boolean fineCheck = ContextCompat.checkSelfPermission(Custompage761223.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseCheck = ContextCompat.checkSelfPermission(Custompage761223.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (fineCheck && coarseCheck) {
                    //We have permission to use geolocation, invoke as normal
                    callback.invoke(origin, true, false);
                    return;
                } else {
                    //Else prompt the user as needed

                    //Save pending request
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    //Show rationale in an alert if needed
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage761223.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage761223.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage761223.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage761223.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // With no rationale needed, the system request is made at once and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage761223.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation switched off for this screen, the origin is refused without
                // storing the choice.
                callback.invoke(origin, false, false);
            }
        }
    }
}
