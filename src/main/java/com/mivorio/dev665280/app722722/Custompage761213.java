/*
 * Shows one custom page in a WebView, loading a bundled asset page named by an intent extra, else
 * the saved WebView state, else a URL from resources. An inner WebViewClient decides for each
 * navigation whether the WebView loads the URL itself or hands it to another app by scheme. It
 * records the last handled URL in lastUrl so that a later about:blank navigation can replay it. An
 * inner WebChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult receives request code 1. Lifecycle callbacks drive the
 * WebView's pause, resume, state saving and destruction and cookie syncing, while the refresh menu
 * item follows the pageLoading flag set by page start and finish.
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
import java.lang.reflect.Method;

public class Custompage761213 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onSaveInstanceState, onKeyDown and the download listener use it
	 * without a null check, so they depend on onCreate having run first.
	 */
	WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the page callbacks and showRefreshProgress
     * check for null before touching it.
     */
    MenuItem refreshMenuItem;
    /**
     * -1 marks the value as not yet set; onCreate fills it from AppInfo.getAppNameResId only in
     * that case.
     */
    int sessionId = -1;
    private int pendingState = -1;
	/**
	 * When false, SMS links get their own intent and ordinary URLs stay in the WebView; when true,
	 * SMS links skip that branch and every non-WebView URL goes through
	 * IntentFactory.toExternalUri.
	 */
	private boolean intentRoutingEnabled = false;
    private boolean pageLoading = false;
    /**
     * Gates two things: the WebView geolocation setting in onCreate and whether prompts are
     * answered at all; when false, every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so they always change together.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * Both permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String locationPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Together with pendingGeoOrigin, holds a geolocation prompt between the permission request
     * and its result; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name and invokes it. Lookup, access and
     * invocation failures are swallowed, so an absent method is a silent no-op. Does nothing
     * before webView is set.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Web view client that routes special URL schemes to external apps.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client consumed or let through. Only the about:blank branch reads it, to
         * replay an external launch or reload the page.
         */
        String lastUrl = "";


		/**
		 * Records the URI before trying, so a failed launch is still remembered. Any exception
		 * from building or starting the intent is caught; a message resource of 0 suppresses the
		 * toast. Returns true only when startActivity did not throw.
		 */
		private boolean startIntent(String action, Uri uri, int failedToOpenMessageResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);

			  	startActivity(intent);
				return true;
			} catch (Exception x) {
				if (failedToOpenMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failedToOpenMessageResId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Like startIntent, but IntentHelper.createIntent builds the intent from the URI and an
		 * action string. A failure always shows the generic no-app toast.
		 */
		private boolean launchIntentForUri(Uri uri, String intentAction) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, intentAction);

			  	startActivity(intent);

			  	return true;
			} catch (Exception x) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it. Branches are tried in a fixed order: app URIs, tel, SMS (routing off only), mailto,
		 * geo, market, vnd.youtube, then the routing or plain path. Moving the SMS check below the
		 * routing branch would change where SMS links go.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String originalUri = uri.toString();

            // Consumed whether or not IntentHelper.openUri succeeds; a failure only adds a toast
            // showing the display form of the URI.
            if (UriChecks.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Custompage761213.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                        UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            //if it's a tel link, then handle it with a dialer intent
            if ("tel".equals(scheme)) {
                // The dial URI comes from UriChecks.getDialUri and then IntentFactory.prepareUri.
                // ACTION_DIAL opens the dialer without placing the call. The link is consumed even
                // if no dialer exists.
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.getDialUri(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }

            //if it's an SMS link and intent routing is off, launch an SMS intent
            if (!intentRoutingEnabled && ("sms".equals(scheme) ||
                "smsto".equals(scheme))) {

                // The scheme itself ("sms" or "smsto") is passed as the intent action argument to
                // IntentHelper.createIntent.
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }

            // With routing on, URLs that UriChecks marks for the WebView return false. Every other
            // URL is converted and opened externally. ActivityNotFoundException from openUrl is
            // caught inside, so only other exceptions reach the catch below.
            if (intentRoutingEnabled) {
                Uri resolvedUri = null;
                String resolvedUrl = null;
                try {
                    if (UriChecks.shouldOpenInWebView(uri)) {
                        lastUrl = originalUri;
                        return false;
                    }

                    resolvedUri = IntentFactory.toExternalUri(uri);

                    resolvedUrl = resolvedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), resolvedUrl);
                    } catch (ActivityNotFoundException nfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = resolvedUrl;

                    return true;
                } catch (Exception ex) {
                    // The toast shows one of three things: a formatted display URL for
                    // WebView-bound URLs, the resolved URI if conversion got that far, or else the
                    // original. Every case consumes the navigation. Only the resolved case records
                    // the resolved URL; the others record the original.
                    if (UriChecks.shouldOpenInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (resolvedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriChecks.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();

						lastUrl = resolvedUrl;

						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

                    lastUrl = originalUri;
                    return true;
                }
            } else {
                // This asset directory URL loads in the WebView without updating lastUrl, so an
                // earlier external link can still be replayed.
                if ("file:///android_asset/webkit/".equals(originalUri)) {
                    return false;
                }

                // about:blank replays the last special-scheme URL or reloads the last page
                if ("about:blank".equalsIgnoreCase(originalUri)) {
                    // Example: after a mailto link, lastUrl holds a mailto URI, so about:blank
                    // reopens the mail app instead of showing a blank page. For an http lastUrl,
                    // the WebView reloads it instead.
                    boolean customScheme = false;
                    Uri lastUri = Uri.parse(lastUrl);

                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();

                        customScheme = ("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) ||
                            ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (customScheme) {
                        // For the tel, mailto, geo, market, vnd.youtube and SMS schemes, the
                        // replayed URI is caught by an earlier branch, so the recursion ends after
                        // one step.
                        handleUrlOverride(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL is remembered and left for the WebView to load.
                lastUrl = originalUri;
                return false;
            }
		}

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded so that onCreateOptionsMenu can show progress when the menu is created
            // mid-load.
            pageLoading = true;
			showRefreshProgress();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

			// Pushes cookies collected during the page load to persistent storage after every
			// finished page.
			CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Both overloads funnel into handleUrlOverride; this one receives the request object
         * instead of a string.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * A web chrome client implementation for the page.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                     long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                  final GeolocationPermissions.Callback callback) {
            // If both location permissions are already held, the prompt is allowed at once.
            // Otherwise the prompt is parked, and the app either requests the permissions or first
            // shows a rationale dialog.
            if (geolocationEnabled) {
                // Ask for location permissions if we don't have them
                if (ContextCompat.checkSelfPermission(Custompage761213.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(Custompage761213.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument is false, so the WebView does not retain the decision and
                    // the next prompt from this origin asks again.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the dialog listeners or onRequestPermissionsResult can answer
                    // the prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Requests the permissions directly unless the system reports that a rationale
                    // should be shown for either of them.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage761213.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage761213.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage761213.this, locationPermissions, 1);
                    } else {

                        String msg = getString(R.string.location_permission_request);

                        // OK starts the permission request, whose answer arrives in
                        // onRequestPermissionsResult; Cancel denies the parked prompt immediately.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage761213.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button also denies the prompt,
                        // so the page is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage761213.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else {
                // Geolocation is off for this page, so every prompt is refused without retaining
                // the decision.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sessionId == -1) {
            sessionId = AppInfo.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Custompage761213_activity_title);

		// Creates the sync manager that onPageFinished, onPause and onResume later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());

        // The WebView's own geolocation setting is enabled only when the flag allows it, matching
        // how the chrome client answers prompts.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, with the path built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and above, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieMgr = CookieManager.getInstance();

            cookieMgr.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows the flag, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // Downloads are offered to an app that views the URL with its MIME type. If none handles
        // that type, the code falls back to IntentHelper.openUrl with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                  startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Context ctxt = webView.getContext();

                    IntentHelper.openUrl(ctxt, url);
                }
            }
        });

		String startPage = "";
		Intent i = getIntent();

		if (i != null) {
			startPage = i.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");
		}

    	// Priority order: start-page extra, then saved WebView state, then the default URL
    	// resource. The extra wins even when the activity is recreated with saved state.
    	if ((startPage != null) && (!startPage.equals(""))) {
    		String navigationUrl = "file:///android_asset/Custompage761213" + startPage;
			webView.loadUrl(navigationUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
        } else {
			webView.loadUrl(getString(R.string.Custompage761213_webview_content));
        }

        // Load the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call for a
        // later attempt.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
     }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass finishes tearing down the activity.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // Writes into the same bundle that onCreate passes to restoreState when no start-page
        // extra is present.
        webView.saveState(state);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks the WebView history first and falls to default handling only when no
	    // earlier page exists.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        
			return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is captured here; if a load is already underway, progress is shown at once,
        // because onPageStarted may have fired before the menu existed.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	
    	// Only reloads; the progress indicator then comes from the onPageStarted and
    	// onPageFinished callbacks.
    	if (itemId == R.id.refresh) {
    		if (webView != null) {
    			webView.reload();
    		}

    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
	    super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order.
        invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage761213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // For request code 1 with a parked prompt, the prompt is allowed only if every result is
        // granted. An empty result array, as from an interrupted request, counts as denial.
        boolean allGranted = true;

        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    } else {
                        allGranted = false;
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    // Cleared so that a later result cannot reach an already-answered callback.
                    // Other request codes, or no parked prompt, go to the superclass.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
