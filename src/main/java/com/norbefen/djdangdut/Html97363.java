/*
 * Shows web pages in a WebView, either from the app's asset folder or from a configured start
 * page, and hands links that should leave the WebView to other apps. onCreate wires two clients
 * into the WebView. The chrome client answers geolocation prompts and storage-quota requests, and
 * the URL client decides for each link whether the WebView loads it or an intent is fired. They
 * share activity state: pageLoading and refreshItem drive the toolbar refresh indicator, and
 * pendingGeoCallback with pendingGeoOrigin carry a geolocation prompt across the runtime
 * permission request until onRequestPermissionsResult answers it. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing, and save and restore its history.
 */
package com.norbefen.djdangdut;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Html97363 extends AndromoActivity {
    /**
     * Set in onCreate from the layout; onKeyDown and onSaveInstanceState use it without a null
     * check, so they rely on onCreate having run first.
     */
    WebView webView;

    /**
     * -1 means not yet set; onCreate fills it from AppConfig.getAppNameResId only while it still
     * holds -1.
     */
    int themeCode = -1;
    private int unusedIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null, because page events can
     * arrive before the menu exists.
     */
    MenuItem refreshItem;
    /**
     * When true, links not judged internal go to the browser, sms and smsto included; when false,
     * sms and smsto get their own intent and other plain links load inside the WebView.
     */
    private boolean useExternalUrlHandler = true;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so that a menu
     * built in the middle of a load still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, the chrome client denies every geolocation prompt and onCreate leaves WebView
     * geolocation switched off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches before it
     * answers a pending prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds a geolocation prompt while the rationale dialog or the system permission request is
     * open; both fields are set before either is shown.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class GeolocationChromeClient extends WebChromeClient {
        private GeolocationChromeClient() {
        }

        /**
         * Answers at once when geolocation is off (deny) or both permissions are already granted
         * (allow); otherwise it parks the callback and shows a rationale dialog or requests the
         * permissions directly. The third invoke argument, false, asks the WebView not to retain
         * the decision.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html97363.this.geolocationEnabled) {
                // A result of 0 is PackageManager.PERMISSION_GRANTED, and both fine and coarse
                // location must have it.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html97363.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Html97363.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking, because the answer arrives later in
                // onRequestPermissionsResult or in the dialog listeners, not in this call.
                Html97363.this.pendingGeoCallback = callback;
                Html97363.this.pendingGeoOrigin = origin;
                // The explanation is shown first when the system reports that a rationale is due
                // for either permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html97363.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html97363.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html97363.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE, so Cancel denies the
                                // origin; -1 is BUTTON_POSITIVE, so OK goes on to the system
                                // request.
                                case -2:
                                    Html97363.this.pendingGeoCallback.invoke(Html97363.this.pendingGeoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Html97363.this, Html97363.LOCATION_PERMISSIONS, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // OK and Cancel share one listener. Dismissing the dialog with back goes
                    // through onCancel instead, which denies just as Cancel does.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html97363.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html97363.this.pendingGeoCallback.invoke(Html97363.this.pendingGeoOrigin, false, false);
                        }
                    });
                    builder.create().show();
                    return;
                }
                // No rationale is due, so the system dialog is requested directly with the same
                // request code.
                ActivityCompat.requestPermissions(Html97363.this, Html97363.LOCATION_PERMISSIONS, 1);
                return;
            }
            // Geolocation is off for this screen, so every origin is refused.
            callback.invoke(origin, false, false);
        }

        /**
         * Grants twice the estimated size whatever the current or total quota: an estimate of
         * 5,000,000 bytes yields a quota of 10,000,000.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String str) {
        // Does nothing before onCreate has set webView, and reflection failures are swallowed, so
        // a missing method has no effect.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(str, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    // Returns whether the path of the given file URL resolves inside the page asset folder.
    private static boolean isInsideAssetFolder(String url) {
        // A URL without a path yields null and is rejected.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        try {
            // Canonicalising resolves segments such as .. before the prefix test, so
            // /android_asset/Html97363/../x.html becomes /android_asset/x.html and fails.
            return new File(path).getCanonicalPath().startsWith("/android_asset/Html97363/");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it (false) or it is consumed here
     * (true). It tracks lastUrl, the latest URL it handled or let through, which the about:blank
     * case replays.
     */
    private final class UrlOverrideClient extends WebViewClient {
        String lastUrl = "";

        private UrlOverrideClient() {
        }

        /**
         * Records the URI even when no activity accepts it; any exception while starting shows a
         * toast and returns false.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(ExternalIntents.buildIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html97363.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A resId of 0 means a failure is silent, without a toast.
         */
        private boolean startActionForUri(String action, Uri uri, int resId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resId != 0) {
                    Toast.makeText(Html97363.this.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Tests app links first, then the fixed schemes, then the external-handler branch, then
         * the asset webkit page, then about:blank; the first match wins. Every scheme branch
         * returns true, so those URLs never load in the WebView even when no app can open them.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            
            // A failed app link still counts as handled; it only shows a toast naming the display
            // form of the URL.
            if (UriChecks.isAppLink(uri)) {
                if (!ExternalIntents.openAppLink(Html97363.this, uri)) {
                    Toast.makeText(Html97363.this.getApplicationContext(), Html97363.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than placing a call.
                startActionForUri("android.intent.action.DIAL", IntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html97363.this.useExternalUrlHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionForUri("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html97363.this.useExternalUrlHandler) {
                // httpUri stays null if toExternalUri throws, and the catch block uses that to
                // choose which URL its message shows.
                String httpUrl = null;
                Uri httpUri = null;

                try {
                    // Internal URLs load in the WebView itself.
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }
                    httpUri = IntentFactory.toExternalUri(uri);
                    httpUrl = httpUri.toString();
                    try {
                        // A missing browser only shows a toast; the URL still counts as handled
                        // and becomes lastUrl.
                        ExternalIntents.openInBrowser(view.getContext(), httpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html97363.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = httpUrl;
                    return true;

                } catch (Exception e) {
                    // If conversion succeeded, the message shows the converted URL and lastUrl
                    // takes it; otherwise the original URL is shown and kept. Every path in this
                    // block consumes the navigation.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(Html97363.this.getApplicationContext(), Html97363.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        Toast.makeText(Html97363.this.getApplicationContext(), Html97363.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(httpUri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = httpUrl;
                        return true;
                    } else {
                        Toast.makeText(Html97363.this.getApplicationContext(), Html97363.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlStr;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            } else {
                // Replays lastUrl. If it has one of the schemes handled above, it goes back
                // through handleUrl; for example, a mailto: lastUrl reaches the mailto branch
                // again. Otherwise it is reloaded into the WebView. While lastUrl is still empty,
                // the parsed URI has no scheme, so the empty string is loaded.
                if ("about:blank".equalsIgnoreCase(urlStr)) {
                    uri = Uri.parse(lastUrl);
                    boolean hasScheme = false;
                    if (uri != null) {
                        String historyScheme = uri.getScheme();
                        if ("andromo".equals(historyScheme) || "tel".equals(historyScheme) || "mailto".equals(historyScheme) || "geo".equals(historyScheme) || "market".equals(historyScheme) || "vnd.youtube".equals(historyScheme) || "sms".equals(historyScheme) || "smsto".equals(historyScheme)) {
                            hasScheme = true;
                        }
                    }
                    if (hasScheme) {
                        handleUrl(view, uri);

                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // An ordinary URL loads in the WebView and becomes the URL that a later
                // about:blank replays.
                lastUrl = urlStr;
                return false;
            }
        }

        /**
         * Used from API 24; both overloads funnel into handleUrl, so routing is the same on every
         * version.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        /**
         * Marks the load as started and shows the indicator if the menu already exists.
         */
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Html97363.this.pageLoading = true;
            Html97363.this.showRefreshIndicator();
        }

        public final void onPageFinished(WebView webView, String url) {
            Html97363.this.pageLoading = false;
            if (Html97363.this.refreshItem != null) {
                // Collapses the action view that showRefreshIndicator expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(Html97363.this.refreshItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Loading is shown by expanding the refresh item's action view; until the menu exists this
     * does nothing, and onCreateOptionsMenu catches up.
     */
    protected final void showRefreshIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html97363_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Passes "material" as given to the parent checker shared by all instances.
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startUrl;
        if (themeCode == -1) {
            themeCode = AppConfig.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Html97363_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // The chrome client is attached before geolocation is enabled, so prompts always reach its
        // permission logic.
        this.webView.setWebChromeClient(new GeolocationChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlOverrideClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps WebView databases under this package's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mode 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE. Both calls exist only from
            // API 21, which is why they are guarded.
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons are always hidden, so zooming, when enabled, is by pinch only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to any app that can view the URL with its MIME type; if none
        // exists, the URL goes to the browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html97363.this.startActivity(i);
                } catch (ActivityNotFoundException exception) {
                    ExternalIntents.openInBrowser(Html97363.this.webView.getContext(), url);
                }
            }
        });
        startUrl = "";
        Intent requestIntent = getIntent();
        if (requestIntent != null) {
            // The extra may be absent, which gives null; the next check treats null like an empty
            // string.
            startUrl = requestIntent.getStringExtra("com.norbefen.djdangdut.NAVIGATION_PAGE");
        }

        // Without a start page, history saved in onSaveInstanceState is restored after recreation;
        // on a fresh start the default content page loads.
        if (startUrl == null || startUrl.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html97363_webview_content));
            }
        } else {
            startUrl = "file:///android_asset/Html97363" + startUrl;
            if (isInsideAssetFolder(startUrl)) {
                this.webView.loadUrl(startUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html97363_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        int i = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that the page callbacks can expand and collapse it later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int i = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. Back steps through the WebView history first and
        // falls to default handling only when there is none.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The refresh item is always reported as consumed, even if there is no WebView to
            // reload.
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection, then stops cookie syncing until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no parked prompt, go to the superclass unchanged.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean permissionsGranted = true;
        // Every entry must be 0 (granted); an empty result, as from an interrupted request, counts
        // as a denial.
        if (grantResults.length > 0) {
            for (int i : grantResults) {
                if (i != 0) {
                    permissionsGranted = false;
                    break;
                }
            }
        } else {
            permissionsGranted = false;
        }

        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionsGranted, false);
        // Cleared after answering, so a later result cannot answer a stale prompt.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back and forward history, which onCreate restores only when no
        // start page extra is supplied.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
