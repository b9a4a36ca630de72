/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a default URL from resources, in that order of preference. WebViewClientImpl
 * decides for each navigation whether the WebView loads it in place or hands it to another app
 * through an intent. It records the last URL in lastUrl so that a later about:blank navigation can
 * re-dispatch or reload it. WebChromeClientImpl parks geolocation prompts in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers them under request code 1. Page start and
 * finish toggle the loading flag and the refresh item's action view, and lifecycle callbacks
 * pause, resume and destroy the WebView and cookie syncing.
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

public class Custompage761182 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Starts at -1 to mean unset; onCreate fills it from AppInfo only while it still holds -1.
	 */
	int adType = -1;
	private int lastState = -1;	
	/**
	 * When true, handleUrl routes sms, smsto and every unmatched URL through its external-handler
	 * branch instead of loading them in place. Nothing in this class assigns it.
	 */
	private boolean useExternalHandler = false;	
	/**
	 * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
	 * created mid-load still shows the expanded refresh item.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler, which denies
	 * every request while this is false.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation request while the runtime permission request is outstanding.
	 * onRequestPermissionsResult clears it, together with geoOrigin, after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Rejects a page name that could climb out of the asset folder. It percent-decodes the name,
	 * turns backslashes into slashes, and fails if any trimmed segment is "..". For example,
	 * "a%2F..%2Fb" decodes to "a/../b" and returns false, while "sub/page.html" returns true. An
	 * empty name yields one empty segment and passes, so the caller checks for emptiness itself.
	 */
	private static boolean isAssetPageName(String pageName) {
		String decoded = Uri.decode(pageName).replace('\\', '/');
		for (String segment : decoded.split("/")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the current WebView.
	 * Reflection failures are caught, so a method that cannot be found or called has no effect. It
	 * does nothing while webView is still null.
	 */
	private void invokeWebViewMethod(String methodName) {
		// Use reflection to call the WebView's onPause or onResume method
		if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
		}
	}
	
	/**
	 * Expands the refresh item's action view to show that a load is running; onPageFinished
	 * collapses it again. It is a no-op until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null) {
			MenuItem menuItem = refreshItem;
			MenuItemCompat.expandActionView(menuItem);
		}
	}
	
	// MivorioActivity overrides
	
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
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }    
    
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage761182_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Custom Page";
	}	
	
	// Static configuration
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only request code 1 with a pending geolocation callback is handled here; every other
    	// result goes to the superclass.
    	if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// A grant requires a non-empty result array in which every entry is granted. For example,
		// {GRANTED, DENIED} gives false, and {} also gives false.
		boolean granted = (grantResults.length > 0);
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		// Passing false as the last argument tells the WebView not to retain the decision, so the
		// page prompts again next time. The pending state is cleared afterwards so it cannot be
		// answered twice.
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
    }
	
    // Activity overrides

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (adType == -1) {
			adType = AppInfo.getAppNameResId(this);
		}
	
		setToolbarTitle(R.string.Custompage761182_activity_title);
		
		// Creates the instance that onPause, onResume and onPageFinished later fetch through
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClientImpl());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// Let WebView load mixed content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			// Accept third party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // Hands each download to an app that views the URL with its MIME type. If no such app
        // exists, it falls back to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent,
		                                 String contentDisposition, String mimetype,
		                                 long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }
        });
	    
		String pageName = null;
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev665280.app722722.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("") && isAssetPageName(pageName)) {
			String urlString = "file:///android_asset/" + "Custompage761182" + pageName;
			webView.loadUrl(urlString);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
	    	webView.loadUrl(getString(R.string.Custompage761182_webview_content));
	    }
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse this item as loads start and finish.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the activity handles it only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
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
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cookie syncing stops while the activity is paused and restarts in onResume.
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
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate.
		webView.saveState(outState);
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
	
    private final class WebChromeClientImpl extends WebChromeClient {
    	
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
                long currentQuota, long estimatedSize, 
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimated size, for example a 5 MB estimate gets 10 MB, regardless
    		// of the current quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		// With geolocation off, the origin is denied at once and the decision is not retained.
    		if (!geolocationEnabled) {
    			callback.invoke(origin, false, false);
    			return;
    		}
    		boolean hasPermission = (ContextCompat.checkSelfPermission(Custompage761182.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
    				(ContextCompat.checkSelfPermission(Custompage761182.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    		if (hasPermission) {
				callback.invoke(origin, true, false);
			} else {
				// The callback is stored before asking so that the permission result, or the
				// dialog's negative and cancel handlers, can answer it.
				geoCallback = callback;
				geoOrigin = origin;
				// The rationale dialog appears only when Android reports a rationale should be
				// shown. OK then requests both permissions under code 1, while Cancel or
				// dismissing the dialog denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage761182.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage761182.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	    			DialogInterface.OnClickListener handleDialog = new DialogInterface.OnClickListener() {
	    		        @Override
	    		        public void onClick(DialogInterface dialog, int which) {
	    		            switch (which){
	    		            case DialogInterface.BUTTON_POSITIVE:
	    		            	ActivityCompat.requestPermissions(Custompage761182.this, locationPermissions, 1);
	    		                break;
	    		            case DialogInterface.BUTTON_NEGATIVE:
	    		                geoCallback.invoke(geoOrigin, false, false);
	    		                break;
	    		            }
	    		        }
	    		    }; 
	    		    DialogInterface.OnCancelListener handleCancel = new DialogInterface.OnCancelListener() {
	    		        @Override
	    		        public void onCancel(DialogInterface dialog) {
    		        		geoCallback.invoke(geoOrigin, false, false);
	    		        }
	    		    }; 
	    			AlertDialog.Builder b = new AlertDialog.Builder(Custompage761182.this);
	    			b.setMessage(getString(R.string.location_permission_request))
	    				.setPositiveButton(android.R.string.ok, handleDialog)
	    				.setNegativeButton(android.R.string.cancel, handleDialog)
	    				.setOnCancelListener(handleCancel)
	    				.create()
	    				.show();
	    		} else {
	    			ActivityCompat.requestPermissions(Custompage761182.this, locationPermissions, 1);
	    		}
			}
    	}
    }
    
    private final class WebViewClientImpl extends WebViewClient {
		/**
		 * The last URL dispatched or loaded. handleUrl's about:blank case reads it to decide
		 * between re-dispatching and reloading.
		 */
		String lastUrl = "";
		
	    /**
	     * Records the URI in lastUrl before trying, so a failed launch is remembered as well. Any
	     * exception from startActivity counts as failure, and a toast appears only when
	     * toastTextId is non-zero.
	     */
	    private boolean startActivityOrToast(String action, Uri uri, int toastTextId) {
	    	lastUrl = uri.toString();
	    	boolean handled;
	    	try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				handled = true;
			} catch (Exception e) {
				if (toastTextId != 0) {
					Toast.makeText(getApplicationContext(), toastTextId, Toast.LENGTH_SHORT).show();
				}
				handled = false;
			}
			return handled;
	    }
		
		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh item and flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
			    MenuItem item = refreshItem;
				MenuItemCompat.collapseActionView(item);
	        }
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			refreshMenuIcon();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, returning true so the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This request-based variant feeds the same handleUrl, so both entry points route URLs
			// identically.
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Builds the intent through IntentHelper for the given scheme. Any launch exception shows
		 * a "no app found" toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uriObj, String scheme) {
			boolean handled;
			lastUrl = uriObj.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uriObj, scheme);
				startActivity(intent);
				handled = true;
			} catch(Exception ex2) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					handled = false;
			}
			return handled;				
		}		

	    /**
	     * Returning true means WebView will not load the URL itself. Returning false lets it load
	     * in place. Order matters: mivorio URIs are checked first, and tel is always dialed. sms
	     * and smsto are handled here only without the external handler; with it, they fall through
	     * to the external branch.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
	    	// The scheme comes back as Uri reports it and may be null; the literal-first equals
	    	// calls below tolerate null.
	    	String lcaseScheme = uri.getScheme();
	    	String url = uri.toString();
	    	boolean usesMivorioScheme = UriChecks.isMivorioUri(uri);
			if (usesMivorioScheme) {
				boolean success = IntentHelper.openUri(Custompage761182.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(lcaseScheme)) {
				// tel comes before the external-handler branch, so it always opens the dialer
				// whatever useExternalHandler is.
				Uri encodedNumber = IntentFactory.prepareUri(UriChecks.getDialUri(uri), 5432);
				startActivityOrToast("android.intent.action.DIAL", encodedNumber, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(lcaseScheme) || "smsto".equals(lcaseScheme))) {
				Uri encodedNumber = IntentFactory.prepareUri(uri, 5432);
				launchExternalIntent(encodedNumber, lcaseScheme);
				return true;
			} else if ("mailto".equals(lcaseScheme)) {
				startActivityOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(lcaseScheme)) {
				startActivityOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(lcaseScheme)) {
				startActivityOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(lcaseScheme)) {
				startActivityOrToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String newUrl = null;
				Uri newUri = null;
				boolean handledByIntent = true;
				try {
					if (UriChecks.shouldOpenInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}					
				    lastUrl = newUrl;
				} catch (Exception ex2) {
					handledByIntent = false;
				}
				
				if (!handledByIntent) {
					String message;
					// The toast names the most specific URL available: the original if it belongs
					// in the WebView, otherwise the converted URI if conversion succeeded, and
					// otherwise the original.
					if (UriChecks.shouldOpenInWebView(uri)) {
						message = getString(R.string.failed_to_open_url, UriChecks.formatDisplayUrl(UriChecks.getDisplayUrl(uri)));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (newUri != null) {
						message = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(newUri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
					} else {
						message = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				return true;
			} else { // Default
				// Any URL not matched above loads in the WebView unless it is about:blank.
				if ("file:///android_asset/webkit/".equals(url)) {
					// Load the WebView normally since it is displaying the HTML given to it
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri oldUri = Uri.parse(lastUrl);
					String oldScheme = oldUri == null ? "" : oldUri.getScheme();
					boolean invalidScheme = "mivorio".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme) ||
							"geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme) ||
							"sms".equals(oldScheme) || "smsto".equals(oldScheme);
					if (invalidScheme) {
						handleUrl(view, oldUri);
						return true;
					} else {
						// Reload the last URL
						view.loadUrl(lastUrl);
						return true;
					}		    			
				} else {
					// Remembered so that a later about:blank can reload it.
					lastUrl = url;
					return false;
				}
			}
	    }
	}
}
