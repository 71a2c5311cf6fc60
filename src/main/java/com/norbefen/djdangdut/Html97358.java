/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL loads in place or
 * goes to another app or the browser. Page loads drive a shared pageLoading flag and the refresh
 * menu item's action view, which acts as a loading indicator. WebView geolocation prompts are
 * bridged to the runtime permission flow: the pending callback and origin are stored and answered
 * from a rationale dialog or from onRequestPermissionsResult using request code 1. Lifecycle
 * methods forward pause and resume to the WebView and cookie sync, and WebView state is saved to
 * the Bundle and restored in onCreate.
 */
package com.norbefen.djdangdut;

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

public class Html97358 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, the only code
	 * onRequestPermissionsResult handles itself.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so every instance shares one checker; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentAppQuotaBytes, long estimatedSpaceRequiredBytes, long totalUsedQuotaBytes, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimate, so a page that needs 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSpaceRequiredBytes * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// geolocationEnabled is false as initialised, so origins are denied by default, and
			// the false third argument means the answer is not remembered.
			if (geolocationEnabled)
			{
				// Access is allowed only when both permissions are held; otherwise the request is
				// deferred.
				if (ContextCompat.checkSelfPermission(Html97358.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html97358.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Kept so the dialog listeners or onRequestPermissionsResult can answer later;
					// a second prompt before an answer replaces the first one.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Show rationale if user has denied permissions
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html97358.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html97358.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// OK starts the system request, whose answer arrives in
						// onRequestPermissionsResult; Cancel denies at once.
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html97358.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog also counts as a denial, so the page's callback
						// still gets an answer.
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html97358.this);
						builder.setMessage(getString(R.string.location_permission_request))
								.setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(dialogCancelListener).create().show();
					}
					else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html97358.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled; an about:blank load replays it.
		 */
		String lastUrl = "";

		private boolean launchIntentForUri(Uri intentUri, String scheme)
		{
			// Set before the attempt, so it is updated even when no app can take the intent.
			lastUrl = intentUri.toString();
			try
			{
				// Any exception here shows a toast and returns false, though the callers shown
				// ignore the return value.
				startActivity(ExternalIntents.buildIntent(intentUri, scheme));
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId)
		{
			lastUrl = uri.toString();

			try
			{
				startActivity(new Intent(action, uri));
				return true;
			}
			catch (Exception e)
			{
				// An errorMessageId of 0 makes the failure silent.
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			// Returns true when the URL is dealt with here and the WebView must not load it, false
			// to let the WebView load it; the checks run in order and the first match wins.
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// These URIs are always handed to another app
			if (UriChecks.isAppLink(uri))
			{
				// A failed app-link launch only shows a toast; the URL still counts as handled.
				if (!ExternalIntents.openAppLink(Html97358.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; the result is ignored and true is returned either way.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Special handling for sms URIs if 'external links' is not enabled
			// If external links is enabled the code below will open internal SMS URIs outside the app
			if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Only reached when external links are off; when they are on, the
				// externalLinksEnabled block sends SMS links out instead.
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				// mailto, geo, market and vnd.youtube follow the same pattern: ACTION_VIEW, with a
				// toast specific to the scheme when no app can open it.
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// externalLinksEnabled is true as initialised, so every URL that is not internal goes
			// to the browser rather than the WebView.
			if (externalLinksEnabled)
			{
				Uri normalizedUri = null;
				String normalizedUrl = null;

				try
				{
					if (UriChecks.isInternal(uri))
					{
						// Load these URIs inside the WebView even if external links are enabled
						lastUrl = url;
						return false;
					}

					normalizedUri = IntentFactory.toExternalUri(uri);

					normalizedUrl = normalizedUri.toString();

					try
					{
						// A missing browser shows a toast, but the URL still counts as handled and
						// is recorded below.
						ExternalIntents.openInBrowser(view.getContext(), normalizedUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(),
								      R.string.no_app_found_to_open_url,
								      Toast.LENGTH_SHORT).show();
					}

					lastUrl = normalizedUrl;
					return true;
				}
				catch (Exception e)
				{
					// Ignored - an error message is shown below
				}

				// Only reached when a step above threw. The message is chosen by how far it got:
				// if toExternalUri threw, normalizedUri is still null and the original URI is
				// shown.
				String message;
				if (UriChecks.isInternal(uri))
				{
					message = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)));
				}
				else if (normalizedUri != null)
				{
					// Conversion succeeded but a later step threw, so the converted URL is shown
					// and recorded instead.
					message = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(normalizedUri));
					lastUrl = normalizedUrl;
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					return true;
				}
				else
				{
					message = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			// Let the WebView load this asset URL itself
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			// Special handling for about:blank
			if ("about:blank".equalsIgnoreCase(url))
			{
				// Handle the last URL again if it used one of the special schemes
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					boolean specialSchemeHandled = "andromo".equals(lastScheme)
							|| "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if (specialSchemeHandled)
					{
						handleUrlLoading(view, lastUri);
						return true;
					}
				}

				// Otherwise just reload the last URL
				view.loadUrl(lastUrl);
				return true;
			}

			// Ordinary URLs load in the WebView and are recorded for the about:blank replay.
			lastUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed and still recorded in lastUrl.
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);

				return handleUrlLoading(view, uri);
			}
			else
			{
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Used on API 24 and later; it takes the request's Uri directly, without the empty-string
		 * check.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest wrr)
		{
			return handleUrlLoading(view, wrr.getUrl());
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView webView1, String url)
		{
			// Clearing the flag and collapsing the action view ends the indicator shown in
			// onPageStarted; sync pushes cookies to storage.
			pageLoading = false;

			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The flag lets onCreateOptionsMenu show the indicator if the menu is built after
			// loading has started.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView webView1, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is ignored, and a null webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Ignored
			}
			catch (IllegalAccessException e)
			{
				// Ignored
			}
			catch (InvocationTargetException e)
			{
				// Ignored
			}
		}
	}

	/**
	 * Set when a geolocation prompt is waiting for the permission flow; cleared once it is
	 * answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		// Only results for request code 1 that have a prompt waiting are handled here; everything
		// else goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = false;

			// An empty result array, as when the request is interrupted, means denied. Otherwise
			// every entry must be granted: [GRANTED, DENIED] gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int i: grantResults)
				{
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			// Answered once and then cleared, so a later result cannot call the same callback
			// again.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Expanding the refresh item's action view serves as the loading indicator; nothing happens
	 * until the menu has set refreshItem.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@TargetApi(11)
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	int cachedAppId = -1;

	@TargetApi(11)
	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 marks the value as not yet looked up, so the lookup runs once per instance.
		if (cachedAppId == -1)
		cachedAppId = AppConfig.getAppNameResId(this);

		setToolbarTitle(R.string.Html97358_activity_title);

		// Must be created before the clients and lifecycle methods call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name so storage stays inside the app's data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All the zoom and wide-viewport settings follow zoomEnabled, while the on-screen zoom
		// buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view its MIME type, with the browser as the
		// fallback.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					ExternalIntents.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Page inside the archive to open, if one was passed in
		String initialPageName = "";
		Intent intent = getIntent();
		if (intent != null)
			initialPageName = intent.getStringExtra("com.norbefen.djdangdut.NAVIGATION_PAGE");

		// Priority: the navigation extra, then saved WebView state, then the default content
		// string.
		if (initialPageName != null && !initialPageName.equals(""))
		{
			String baseUrl = "file:///android_asset/Html97358";
			webView.loadUrl(baseUrl + initialPageName);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html97358_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.ConfigValues.adMode;
		// The same ad-loading steps are repeated in onDelayedAdLoad.
		AdManager.loadAds();
	}
	private int unusedState = -1;
	private boolean externalLinksEnabled = true;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// refreshItem is only set here, so if a page is already loading, the indicator is shown
		// now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@TargetApi(19)
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.ConfigValues.adMode;
		AdManager.loadAds();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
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
		if (item.getItemId() == R.id.refresh)
		{
			// A reload fires onPageStarted, which shows the indicator again.
			if (webView != null)
				webView.reload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Reflection calls WebView.onPause by name, and missing-method or call failures are
		// ignored.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Counterpart of onPause, which stopped cookie sync.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses it only when no navigation extra is
		// given.
		webView.saveState(outState);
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
	return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html97358_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with "material" as its second argument.
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
