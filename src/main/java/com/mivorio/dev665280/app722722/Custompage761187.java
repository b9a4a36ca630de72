/*
 * Hosts a WebView screen that shows either a configured default page or a page from the bundled
 * asset folder named by an intent extra, and sends some clicked links to other apps. onCreate sets
 * up the WebView settings, the download handler and two clients. ChromeClient handles database
 * quota and geolocation prompts, and parks a pending geolocation callback in activity fields that
 * onRequestPermissionsResult later completes. WebClient decides for each URL whether to hand it
 * off through an intent, and remembers the last URL so a later about:blank can repeat or reload
 * it. Lifecycle methods pause and resume the WebView and cookie sync, and the refresh menu item
 * reflects loading state.
 */
package com.mivorio.dev665280.app722722;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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

public class Custompage761187 extends MivorioActivity {

  WebView webView;
  MenuItem refreshItem;

  /**
   * -1 marks the value as unset, so onCreate fills it from AppInfo only on the first pass.
   */
  int pageId = -1;
  /**
   * Fine and coarse location are requested together under request code 1, the code that
   * onRequestPermissionsResult checks for.
   */
  private static String[] locationPermissions = {
    "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
  };
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable is its only
   * user here.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int unusedCounter = -1;

  /**
   * When true, ordinary links leave the WebView for outside apps, and sms and smsto links fall
   * through to that external branch instead of their own handler.
   */
  private boolean externalUrlHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
   * refresh item in its loading state.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting and the prompt handler; while false, every
   * geolocation prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives five zoom and viewport settings in onCreate at once.
   */
  private boolean zoomEnabled = true;

  /**
   * Held while a location permission request or rationale dialog is open; both this and the origin
   * must be non-null for a permission result to be routed to the page.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  // Returns false when the decoded path of the URL contains a parent directory segment
  private static boolean staysInAssetFolder(String url) {
    // Uri.getPath returns the decoded path, so a percent-encoded "%2E%2E" is caught as ".." too; a
    // URL with no path is rejected.
    String path = Uri.parse(url).getPath();
    if (path == null) {
      return false;
    }
    // Backslashes are treated as separators, so "a\..\b" splits into a ".." segment just like
    // "a/../b".
    for (String segment : path.replace('\\', '/').split("/")) {
      if (segment.equals("..")) {
        return false;
      }
    }
    return true;
  }

  // Calls a no-argument WebView method by name, ignoring it when unavailable
  private void invokeWebViewMethod(String methodName) {
    // The WebView is null until onCreate finds it, so an early call does nothing.
    if (webView != null) {
      try {
        // getMethod looks the method up at run time, and any lookup or invocation failure is
        // swallowed so the lifecycle call still completes.
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException
              | IllegalAccessException
              | InvocationTargetException e) {
      }
    }
  }

  /**
   * Expanding the refresh action view marks a page as loading; onPageFinished collapses it again.
   * Nothing happens before the menu exists.
   */
  protected final void showRefreshItem() {
      if (refreshItem != null) {
          MenuItemCompat.expandActionView(refreshItem);
      }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage761187_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected void onDestroy() {
    // The WebView is destroyed before super.onDestroy so it is released while the activity is
    // still intact.
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    // Stops cookie syncing while paused; onResume restarts it, and both rely on the instance
    // created in onCreate.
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

  /**
   * Called when the activity is firstCreated.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (pageId == -1) {
      pageId = AppInfo.getAppNameResId(this);
    }
    setToolbarTitle(R.string.Custompage761187_activity_title);

    // The sync manager must exist before onResume and onPause call getInstance, and onCreate
    // always runs before them.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new WebClient());
    // JavaScript, pop-up windows, DOM storage and the database store are all on, so pages that
    // keep local data work inside the WebView.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Databases go in the app's own databases folder, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" +
            this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content and third-party cookies are set only from API 21, where these settings exist.
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (android.os.Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to any app that views the URL with its mime type; if none exists, the
    // URL goes to IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(i);
        } catch (ActivityNotFoundException ex) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String page = "";
    Intent currentIntent = getIntent();
    if (currentIntent != null) {
      // getStringExtra returns null when the extra is absent, which the next check treats the same
      // as an empty string.
      page = currentIntent.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");
    }
    if (page == null || page.equals("")) {
      if (savedInstanceState != null) {
        // On recreation with no page extra, the saved back/forward state is restored instead of
        // reloading the default page.
        webView.restoreState(savedInstanceState);
      } else {
        page = getString(R.string.Custompage761187_webview_content);
        webView.loadUrl(page);
      }
    } else {
      page = "file:///android_asset/Custompage761187" + page;
      // An extra such as "/../other/x.html" produces a ".." segment, so the default page is loaded
      // instead.
      if (!staysInAssetFolder(page)) {
        page = getString(R.string.Custompage761187_webview_content);
      }
      webView.loadUrl(page);
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so that later page starts and finishes can expand and collapse the same item.
    refreshItem = menu.findItem(R.id.refresh);
    // Covers a page that began loading before the menu was created.
    if (pageLoading) {
      showRefreshItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Pairs with restoreState in onCreate, so history survives recreation.
    webView.saveState(savedInstanceState);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first and leaves the screen only when no earlier page exists.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // The refresh item reloads the current page; the null check covers a menu selection
          // before setup.
          webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the location request made by this class with code 1, and with a prompt still waiting,
    // is consumed here; all other results go to the superclass.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // granted only if every requested permission was granted
    boolean granted = grantResults.length > 0;
    // An empty result array, which Android delivers when the request is interrupted, leaves
    // granted false.
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }
    // Passing false for retain means the WebView will ask again on a later request. Clearing both
    // fields afterwards stops a stale callback from being answered twice.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }


  /**
   * Routes WebView storage and geolocation requests through the activity's settings and runtime
   * permissions.
   */
  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url,
                                        String databaseIdentifier,
                                        long currentQuota,
                                        long estimatedSize,
                                        long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimated need, e.g. an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both permissions must already be held to allow the page at once; if either is missing,
        // the request path below runs.
        if (ContextCompat.checkSelfPermission(Custompage761187.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Custompage761187.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          // Stored before any dialog or request, because the answer arrives later through a
          // listener or onRequestPermissionsResult.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // When the system says a rationale is due for either permission, the explanation is
          // shown before asking.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage761187.this,
                  Manifest.permission.ACCESS_FINE_LOCATION)
                  || ActivityCompat.shouldShowRequestPermissionRationale(Custompage761187.this,
                  Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String msg = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Declining the explanation denies the page without a system request.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // Accepting starts the system request, whose answer lands in
                    // onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Custompage761187.this,
                            locationPermissions, 1);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog by back or by touching outside counts as a denial.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                      }
                    };
            AlertDialog.Builder builder = new AlertDialog.Builder(Custompage761187.this);
            builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
          } else {
            // No rationale needed, so the system prompt is shown straight away.
            ActivityCompat.requestPermissions(Custompage761187.this,
                    locationPermissions, 1);
          }
        }
      } else {
        // Geolocation is switched off for this screen, so every origin is refused.
        callback.invoke(origin, false, false);
      }
    }

  }

  /**
   * Decides for each navigation whether the WebView loads it or an intent takes it elsewhere.
   */
  private final class WebClient extends WebViewClient {

    /**
     * The last URL handled or attempted; the about:blank branch reads it to repeat or reload that
     * link.
     */
    String lastUrl = "";

    /**
     * Records the URI before trying, so a failed handoff can still be repeated on about:blank. Any
     * exception shows errorMsg as a toast unless it is 0.
     */
    private boolean startIntentForUri(String action, Uri uri, int errorMsg) {
      boolean success = true;
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception e) {
        success = false;
        if (errorMsg != 0) {
          Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
      }
      return success;
    }

    /**
     * Builds the intent through IntentHelper.createIntent with the scheme, and shows the same
     * no-app toast on any failure.
     */
    private boolean openExternalUri(Uri uri, String scheme) {
      boolean success = true;
      lastUrl = uri.toString();
      Intent intent = null;
      try {
        // The intent call can throw ActivityNotFoundException if there is no app to open the file
        intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
      }
      catch (Exception ex) {
        success = false;
        int MSG = R.string.no_app_found_to_open_url;
        Toast.makeText(getApplicationContext(), MSG, Toast.LENGTH_SHORT).show();
      }
      return success;
    }

    /**
     * The order matters. mivorio URIs come first, tel is always handled, sms and smsto only without
     * external URL handling, then the other app schemes, and only after those the external
     * handling of ordinary links. Returning true keeps the URL out of the WebView.
     */
    private boolean handleUrlLoading(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      boolean doNotLoadInWebView = false;

      // Mivorio URIs never load in the WebView; a failed open only shows a toast naming the URL.
      if (UriChecks.isMivorioUri(uri)) {
        if (!IntentHelper.openUri(Custompage761187.this, uri)) {
          int MSG = R.string.failed_to_open_url;
          Toast.makeText(getApplicationContext(), getString(MSG, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        // Recorded even on failure, so a later about:blank re-handles this mivorio URI.
        lastUrl = uri.toString();
        return true;
      }

      if("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        uri = IntentFactory.prepareUri(UriChecks.getDialUri(uri), 5432);
        startIntentForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
        return true;
      }

      if (!externalUrlHandling) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
          openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
          return true;
        }
      }

      if ("mailto".equals(scheme)) {
        uri = IntentFactory.prepareUri(uri, 5418);
        startIntentForUri(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        startIntentForUri(Intent.ACTION_VIEW,
                IntentFactory.prepareUri(uri, 5418),
                R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        startIntentForUri(Intent.ACTION_VIEW,
                IntentFactory.prepareUri(uri, 5432),
                R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        startIntentForUri(Intent.ACTION_VIEW,
                IntentFactory.prepareUri(uri, 5383),
                R.string.no_app_found_to_open_url);
        return true;
      }

      // Only in this mode do ordinary web links reach an outside app; otherwise they fall through
      // to the WebView checks below.
      if (externalUrlHandling) {
        Uri normalizedUri = null;
        try {
          // A WebView URI returns false, so the WebView loads it itself instead of an outside app.
          if (UriChecks.shouldOpenInWebView(uri)) {
            lastUrl = url;
            return false;
          }

          // If this throws, normalizedUri stays null, which picks the catch branch used for a
          // failed conversion.
          normalizedUri = IntentFactory.toExternalUri(uri);
          url = normalizedUri.toString();

          try {
            // The IntentHelper call can throw ActivityNotFoundException if there is no app to open the file
            IntentHelper.openUrl(view.getContext(), url);
          }
          catch (ActivityNotFoundException ex) {
            int MSG = R.string.no_app_found_to_open_url;
            Toast.makeText(getApplicationContext(), MSG , Toast.LENGTH_SHORT).show();
          }
          doNotLoadInWebView = true;
          }
        catch (Exception ex) {
          // The toast text depends on how far the handoff got: a WebView URI uses a formatted
          // display URL, a converted URI its own display URL, and anything else the raw display
          // URL.
          String genericMessage = "";
          String customUri = null;
          if (UriChecks.shouldOpenInWebView(uri)) {
            customUri = UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri));
            genericMessage = getString(R.string.failed_to_open_url, customUri);
          }
          else if (normalizedUri != null) {
            genericMessage = getString(R.string.failed_to_open_url,
                    UriChecks.getDisplayUrl(normalizedUri));
            Toast.makeText(getApplicationContext(), genericMessage, Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }
          else {
            customUri = UriChecks.getDisplayUrl(uri);
            genericMessage = getString(R.string.failed_to_open_url, customUri);
          }
          Toast.makeText(getApplicationContext(), genericMessage, Toast.LENGTH_SHORT).show();
          lastUrl = url;
          doNotLoadInWebView = true;
        }
        if (doNotLoadInWebView) {
          return true;
        }
      }

      // This asset folder URL loads in the WebView without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // The scheme list matches the schemes sent to other apps above, plus "mivorio". A blank page
      // after such a link repeats that handoff, and any other last URL is loaded again.
      if ("about:blank".equalsIgnoreCase(url)) {
        // re-handle the last link if it was opened through an intent, else reload it
        boolean doResume = false;
        // For example, a lastUrl of "tel:123" has scheme tel, so the dialer opens again; a lastUrl
        // of an https page is reloaded in the WebView instead.
        uri = Uri.parse(lastUrl);
        if (uri != null) {
          scheme = uri.getScheme();
          if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
                  || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                  || "sms".equals(scheme) || "smsto".equals(scheme)) {
            doResume = true;
          }
        }
        if (doResume) {
          // Re-runs the full handling for the remembered URI, so the same intent is sent again.
          handleUrlLoading(view, uri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      }


      // All remaining URLs are recorded and left for the WebView to load.
      lastUrl = url;
      return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrlLoading(view, uri);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked, and the value is still stored as lastUrl.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      } else {
        Uri uri = Uri.parse(url);
        return handleUrlLoading(view, uri);
      }
    }


    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      // Shows loading state on the refresh item; pageLoading covers a menu that does not exist
      // yet.
      showRefreshItem();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description,
                                      String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

      return super.shouldInterceptRequest(view, url);
    }

  }

}
