/*
 * An Android activity that shows one web page in a WebView and decides, link by link, whether the
 * WebView loads a URL or hands it to another app. onCreate sets up the WebView, attaches
 * PageWebViewClient for routing and loading state and PageChromeClient for geolocation prompts,
 * then loads a page. The chrome client stores a pending geolocation prompt, and
 * onRequestPermissionsResult completes it under request code 1. pageLoading and refreshItem link
 * page events to the menu's refresh indicator. The lifecycle methods pause and resume the WebView
 * and cookie syncing.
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
import java.lang.reflect.Method;

public class Custompage761204 extends MivorioActivity
{
	int   customWindowColor = -1;
	private int unusedIndex = -1;
	private boolean  handleUrlsExternally = false;
	private boolean  pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and how PageChromeClient answers
	 * prompts; while false, every site's location prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Read once in onCreate, where it sets built-in zoom, zoom support, overview mode and wide
	 * viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so the refresh indicator calls before that do
	 * nothing.
	 */
	MenuItem refreshItem;
	/**
	 * A location prompt waits here with its origin while the permission request or the rationale
	 * dialog is open; onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	private static ParentChecker featureChecker = new ParentChecker();
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. A
	 * missing method, an access failure or an exception thrown inside the call is swallowed, so
	 * the call becomes a no-op.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView == null)
			return;

		try
		{
			Class webViewClass = WebView.class;
			Method method = webViewClass.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e)
		{
			// do nothing - the web view does not have this method
		}
		catch (IllegalAccessException e)
		{
			// ignored
		}
		catch (InvocationTargetException e)
		{
			// ignored
		}
	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator; onPageFinished
	 * collapses it again.
	 */
	final protected void startRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * lastUrl holds the last URL that was routed, so a later about:blank navigation can replay it.
	 */
	private final class PageWebViewClient extends WebViewClient
	{
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
			// do nothing.
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Cleared before collapsing so that a menu created after this point does not restart
			// the indicator.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to persistent storage once each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// do nothing
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The request-based overload is used on API 24 and later; both overloads share the
			// routing in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed (true) and never loaded.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Opens the URI in an external app, showing a toast if no app can handle it.
		 */
		private boolean openExternalUri(Uri url, String action)
		{
			// Recorded before the attempt, so an about:blank redirect can still replay it if
			// starting the activity fails.
			lastUrl = url.toString();
			try
			{
				Intent mapIntent = IntentHelper.createIntent(url, action);
				startActivity(mapIntent);
			}
			catch (Exception e)
			{
				// Any exception, including no matching activity, ends in this toast and false; the
				// callers in this class ignore the result.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Opens the URI with the given intent action, showing the given message if that fails.
		 */
		private boolean openWithAction(String action, Uri url, int errorMessageResourceId)
		{
			lastUrl = url.toString();
			try
			{
				Intent mapIntent = new Intent(action, url);
				startActivity(mapIntent);
			}
			catch (Exception e)
			{
				// An id of 0 suppresses the toast.
				if (errorMessageResourceId != 0)
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private boolean handleUrl(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlString = url.toString();

			// Highest priority: open in the app which handles the URL.
			if (UriChecks.isMivorioUri(url))
			{
				if (!IntentHelper.openUri(Custompage761204.this, url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}

			// ACTION_DIAL only fills in the dialer, so the user still has to place the call.
			if ("tel".equals(scheme))
			{
				// open dialer without calling
				openWithAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.getDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms and smsto are caught here only when external mode is off; in external mode they
			// fall through to the mapping block below.
			if (!handleUrlsExternally)
			{
				if ("sms".equals(scheme) || "smsto".equals(scheme))
				{
					openExternalUri(IntentFactory.prepareUri(url, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme))
			{
				openWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				openWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				openWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				openWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, ordinary web pages still load in the WebView, while any other URL
			// is mapped by IntentFactory.toExternalUri and opened outside. A missing app only
			// shows a toast, and the URL still counts as handled.
			if (handleUrlsExternally)
			{
				Uri mapped = null;
				String mappedUrl = null;
				try
				{
					if (UriChecks.shouldOpenInWebView(url)) // normal web pages only
					{
						lastUrl = urlString;
						return false;
					}

					mapped = IntentFactory.toExternalUri(url);
					mappedUrl = mapped.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), mappedUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = mappedUrl;
					return true;
				}
				catch (Exception e)
				{
					// Any other failure shows a toast whose text depends on whether the URL is a
					// web page and whether mapping succeeded. Every branch consumes the URL.
					if (!UriChecks.shouldOpenInWebView(url))
					{
						if (mapped != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(mapped)), Toast.LENGTH_SHORT).show();
							lastUrl = mappedUrl;
							return true;	// this cannot be handled internally either
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				}
			}

			// The asset base URL always loads in the WebView, even if an earlier branch would have
			// matched it.
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;

			if ("about:blank".equalsIgnoreCase(urlString))
			{
				// A redirect from a non-web page, for example a tel:, sms:, mivorio: and etc.
				Uri last = Uri.parse(lastUrl);
				// If lastUrl has one of the special schemes handled above, it is routed again;
				// otherwise it is loaded straight into the WebView. In both cases about:blank
				// itself is never shown.
				boolean handleLastUrl = false;
				if (last != null)
				{
					String lastScheme = last.getScheme();
					handleLastUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleLastUrl)
				{
					handleUrl(view, last);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;
			}

			// The URL loaded in the WebView becomes the page that an about:blank redirect returns
			// to.
			lastUrl = urlString;
			return false;
		}
	}

	private final class PageChromeClient extends WebChromeClient
	{

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each overflow grants twice the estimate; an estimated 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Custompage761204.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage761204.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// Both permissions are already granted, so access is allowed at once; the
					// final false means the WebView does not remember this choice.
					callback.invoke(origin, true, false);
				}
				else
				{
					geolocationCallback = callback;
					geolocationOrigin = origin;
					// A rationale dialog comes first when the system asks for one. OK starts the
					// permission request, while Cancel or dismissing the dialog denies the stored
					// prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage761204.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage761204.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage761204.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage761204.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, handler)
							.setNegativeButton(android.R.string.cancel, handler)
							.setOnCancelListener(cancelHandler);
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						// Without a rationale, the system permission dialog is shown directly; the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage761204.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation is disabled, so every origin is refused.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (geolocationCallback != null && geolocationOrigin != null)
				{
					// Location is allowed only when the result is non-empty and every entry is
					// granted. [GRANTED, DENIED] gives false, and an empty array, as from an
					// interrupted request, also denies.
					boolean enableLocation = grantResults.length > 0;
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							enableLocation = false;
							break;
						}
					}
					geolocationCallback.invoke(geolocationOrigin, enableLocation, false);
					// Cleared so a later result cannot answer a prompt that has already been
					// answered.
					geolocationCallback = null;
					geolocationOrigin = null;
					break;
				}
				// fall through

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 means the value has not been read yet, so it is read once per instance.
		if (customWindowColor == -1)
			customWindowColor = AppInfo.getAppNameResId(this);

		setToolbarTitle(R.string.Custompage761204_activity_title);

		// CookieSyncManager must exist before the getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
		// third-party cookies are accepted.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(
				WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance()
				.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// On-screen zoom buttons are hidden, while built-in pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is passed to an app that can view the URL with its MIME type; if no such app
		// exists, the URL is opened through IntentHelper.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null)
			pageName = intent.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");

		if (pageName == null || pageName.equals(""))
		{
			if (savedInstanceState == null)
				webView.loadUrl(getString(R.string.Custompage761204_webview_content));
			else
				webView.restoreState(savedInstanceState);
		}
		else
		{
			pageName = "file:///android_asset/Custompage761204" + pageName;
			webView.loadUrl(pageName);
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// An ad goes into the content layout now, and onDelayedAdLoad loads it again later.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If a page started loading before the menu existed, the earlier indicator call did
		// nothing, so the indicator is started here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this,contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		if (webView != null)
		{
			// The WebView is destroyed before the superclass tears the activity down.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the WebView history; the activity handles it only when there is
		// no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				// The selection counts as handled even when there is no WebView to reload.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// This saved state is what onCreate restores when no page extra is given.
		webView.saveState(state);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage761204_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided by the shared static checker under the key
		// "material".
		return featureChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
