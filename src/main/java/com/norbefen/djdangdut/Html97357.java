/*
 * Shows a web page inside the app, loaded from bundled assets or a string resource, and decides
 * for each link whether it opens in the page or is handed to another app through an intent. An
 * inner WebViewClient checks each URL's scheme, records the last handled URL in lastUrl, and
 * toggles pageLoading and the refresh menu item as pages start and finish. An inner
 * WebChromeClient answers geolocation prompts, keeping the callback and origin in fields until
 * onRequestPermissionsResult answers them for request code 1. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and the back key moves back through the WebView history
 * first.
 */
package com.norbefen.djdangdut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html97357 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * Starts at -1 so that onCreate fills it once from AppConfig.getAppNameResId.
	 */
	int sessionCode = -1;
	
	@Override
	protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html97357_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	private static ParentChecker parentReachability = new ParentChecker();
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; } 

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse it; if a page is already loading when
		// the menu is created, the item is expanded at once.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	// Does nothing if the WebView has not been set up yet.
	    	if (webView != null) webView.reload();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * While this is true, every URL not caught by an earlier scheme check returns from the
	 * external-handling block, and the sms branch is skipped.
	 */
	private boolean externalHandling = true;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt open while the permission request or rationale dialog is pending;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	private int pendingRequestCode = -1;
	
	protected final void startRefreshing() {
		// The null check matters because onPageStarted can fire before onCreateOptionsMenu has
		// run.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	} 
	
	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		try {
			Method m = WebView.class.getMethod(methodName);
			// Errors thrown inside the invoked WebView method are swallowed as well, not just a
			// missing method.
			m.invoke(webView);
		} catch (NoSuchMethodException nsme) {
		} catch (IllegalAccessException iae) {
		} catch (InvocationTargetException ite) {				
		}
	}

	private final class UrlHandlingWebViewClient extends WebViewClient {
		/**
		 * Updated by nearly every branch below, so an about:blank navigation can send the previous
		 * URL through again.
		 */
		String lastUrl = "";
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// same value.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;		
			}
			
			Uri uri = Uri.parse(url);
			return this.handleUrlLoading(view, uri);
		}
		
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24+ overload passes the request's Uri straight through, without the
			// empty-URL check of the string overload.
			return this.handleUrlLoading(view, request.getUrl());
		}
		
		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load. The
		 * checks run in a fixed order: app links, tel, sms (only when externalHandling is off),
		 * mailto, geo, market, vnd.youtube, and then the general case.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!ExternalIntents.openAppLink(Html97357.this, uri))
					Toast.makeText(Html97357.this.getApplicationContext(), Html97357.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchActivityIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;				
			}
			
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The launch result is ignored; the WebView is told the URL was handled either
				// way.
				launchUriWithAction(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			//// Mailto
			if ("mailto".equals(scheme)) {
				launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			//// Geo
			if ("geo".equals(scheme)) {
				launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			//// Market
			if ("market".equals(scheme)) {		
				launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}	

			//// YouTube
			if ("vnd.youtube".equals(scheme)) {
				launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			if (externalHandling) {
				//// All other URL handling eventually falls through to here.
				Uri resolvedUri = null;
				String newUrl = null;
				try {
					// Internal URIs load in the WebView. Any other URI is converted by
					// IntentFactory.toExternalUri and sent to openInBrowser.
					if (UriChecks.isInternal(uri)) {
						lastUrl = url;
						return false;					
					} else {
						resolvedUri = IntentFactory.toExternalUri(uri);
						newUrl = resolvedUri.toString();
						try {
							ExternalIntents.openInBrowser(view.getContext(), newUrl);
						} catch (android.content.ActivityNotFoundException e) {
							Toast.makeText(Html97357.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
						return true;
					}
				} catch (Exception e) {
					// The toast depends on how far the work got: a non-null resolvedUri means the
					// conversion succeeded, so the converted URL is shown, otherwise the original
					// one.
					if (UriChecks.isInternal(uri)) {
						Toast.makeText(Html97357.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						if (resolvedUri != null) {
							Toast.makeText(Html97357.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
							return true;
						} else {
							Toast.makeText(Html97357.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;	
							return true;
						}
					}
				}
			}
			
			// This asset path always loads in place.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			if ("about:blank".equalsIgnoreCase(url)) {
				// Re-dispatch the previous URL: special schemes are handled again, anything else is reloaded.
				Uri previousUri = Uri.parse(lastUrl);
				String previousScheme = (previousUri == null) ? null : previousUri.getScheme();
				
				// For example, if lastUrl was a mailto link, the mail intent fires again instead
				// of leaving a blank page.
				if (("andromo".equals(previousScheme)) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
					handleUrlLoading(view, previousUri);
				} else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			}
			
			lastUrl = url;
			return false;
		}

		private boolean launchUriWithAction(Uri uri, String scheme) {
			// lastUrl is set before the launch, so a failed launch is still remembered.
			lastUrl = uri.toString();
			try {
				Intent i = ExternalIntents.buildIntent(uri, scheme);
				Html97357.this.startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html97357.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A failToastResId of 0 suppresses the failure toast. Any exception from starting the
		 * activity returns false.
		 */
		private boolean launchActivityIntent(String intentType, Uri uri, int failToastResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(intentType, uri);					
				Html97357.this.startActivity(i);
				return true;
			} catch (Exception e) {
				if (failToastResId != 0)
					Toast.makeText(Html97357.this.getApplicationContext(), failToastResId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
				
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded so that onCreateOptionsMenu can restore the loading state if the menu is
			// created mid-load.
			pageLoading = true;
			startRefreshing();
		}	
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}    
			
		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			// Flushes cookies after each finished page. This relies on the CookieSyncManager
			// instance created in onCreate.
			CookieSyncManager.getInstance().sync();
		}
		
		@TargetApi(11)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	private final class WebChromeHandler extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB becomes a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Denies the request, and the false retain flag means the answer is not remembered
				// for the origin.
				callback.invoke(origin, false, false);
				return;
			}
			
			if (ContextCompat.checkSelfPermission(Html97357.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
				ContextCompat.checkSelfPermission(Html97357.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both location permissions are already held, so the request is allowed without
				// prompting.
				callback.invoke(origin, true, false);
				return;
			}
			
			// Stored before asking, because the answer arrives later in a dialog listener or in
			// onRequestPermissionsResult.
			pendingLocationCallback = callback;
			pendingLocationOrigin = origin;	
			
			// When no rationale is needed the system request is made directly; otherwise an
			// explanation dialog comes first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html97357.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html97357.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html97357.this, locationPermissions, 1);
				// The rest of this process will take place in onRequestPermissionsResult()
			} else {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	ActivityCompat.requestPermissions(Html97357.this, locationPermissions, 1);
				            // The rest of this process will take place in onRequestPermissionsResult()
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				        	// We can't use the permission, so we have to inform the HTML.
				        	pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
				            break;
				        }
				    }
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
			        	pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
					}
				};
				
				// OK leads to the system request, while Cancel or dismissing the dialog denies the
				// page's request.
				new android.support.v7.app.AlertDialog.Builder(Html97357.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's history into the same bundle; onCreate restores it only when no page
		// extra was passed.
		webView.saveState(outState);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		if (sessionCode == -1) {
			sessionCode = com.norbefen.djdangdut.AppConfig.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Html97357_activity_title);
		
		// Must run before any CookieSyncManager.getInstance call in the page and lifecycle
		// callbacks.
		CookieSyncManager.createInstance(this);	
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlHandlingWebViewClient());
		// JavaScript, popups, database and DOM storage are enabled for the loaded pages.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts WebView databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true); 			
		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21+ mixed content runs in compatibility mode and third-party cookies are
			// accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to any app that can view the URL with its MIME type; if none
		// can, the URL goes to openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
			
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);			     
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html97357.this.startActivity(i);
				} catch(android.content.ActivityNotFoundException e) {	
					ExternalIntents.openInBrowser(webView.getContext(), url);
				}					
			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.norbefen.djdangdut.NAVIGATION_PAGE");
		}
		
		if ((page == null) || (page.equals(""))) {
			if (savedInstanceState != null) webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html97357_webview_content));
		} else {
			String fullUrl = "file:///android_asset/Html97357" + page;
			webView.loadUrl(fullUrl);
		}

	    findViewById(R.id.contentAdLayout);
	    int adType = com.norbefen.djdangdut.AdConfig.ConfigValues.adMode;
	    com.norbefen.djdangdut.AdManager.loadAds();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    findViewById(R.id.contentAdLayout);
	    int adType = com.norbefen.djdangdut.AdConfig.ConfigValues.adMode;
	    com.norbefen.djdangdut.AdManager.loadAds();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView by method name, so a missing method is skipped.
		invokeWebViewMethod("onResume");
		if (Build.VERSION.SDK_INT < 8) {
			CookieSyncManager.getInstance().startSync();
        } else {
        	CookieSyncManager.getInstance().startSync();
        }		
	}	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();	
		// Pauses the WebView the same way before cookie syncing stops.
		invokeWebViewMethod("onPause");
		if (Build.VERSION.SDK_INT < 8) {
			CookieSyncManager.getInstance().stopSync();
        } else {
        	CookieSyncManager.getInstance().stopSync();
        }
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
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	        	// Code 1 is the geolocation request; without a pending callback there is nothing
	        	// to answer, so the result goes to the default handler.
	        	if (pendingLocationCallback == null || pendingLocationOrigin == null) {
	        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        		return;
	        	}
	        	
	            // If request is cancelled, the result arrays are empty.
	        	boolean result = false;
	        	// Location is granted only if the array is non-empty and every entry is granted;
	        	// for example, [GRANTED, DENIED] gives false.
	        	if (grantResults.length > 0) {
	        		result = true;
	        		for (int g : grantResults) {
	        			if (g != PackageManager.PERMISSION_GRANTED) {
	        				result = false;
	        				break;
	        			}
	        		}
	        	}
	        	
	        	pendingLocationCallback.invoke(pendingLocationOrigin, result, false);
	        	// Cleared so a later result for code 1 is not applied to an answered prompt.
	        	pendingLocationCallback = null;
	        	pendingLocationOrigin = null;
	            return;
	        }
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	}

	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through the WebView history while it can; after that the default back
	    // handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
