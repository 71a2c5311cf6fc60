/*
 * Hosts a WebView page that comes from the Html99247 asset folder, from saved WebView state or
 * from a URL held in a string resource. UrlWebViewClient routes each navigation. App links and the
 * dial, mail, map, store and video schemes go to other apps. Depending on openExternally, either
 * non-internal web URLs go to a browser or sms links get their own intent. PermissionChromeClient
 * answers geolocation prompts, parking the pending callback and origin in activity fields that
 * onRequestPermissionsResult later answers and clears. Page-load callbacks drive pageLoading and
 * the refresh item's action view, and lifecycle methods pause or resume both the WebView and
 * cookie syncing.
 */
package com.norbefen.djdangdut;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Shows one web page, loaded from assets, from saved state or from a configured URL, and hands
 * links that leave its pages to other apps.
 */
public class Html99247 extends AndromoActivity {
    /**
     * Stays -1 until onCreate fills it from AppConfig.getAppNameResId; -1 means not yet set.
     */
    int themeId = -1;

    private int savedState = -1;

    /**
     * Requested together under request code 1; the result counts as granted only if every entry in
     * it is granted.
     */
    private static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;
    MenuItem refreshItem;
    /**
     * Static, so one checker is shared by every instance; isParentReachable delegates to it.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();
    /**
     * Selects the routing mode in handleUrl. When true, any link not matched by an earlier scheme
     * check and not judged internal is sent to a browser. When false, sms and smsto links get
     * their own intent and other links load in the WebView.
     */
    private boolean openExternally = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation when the menu is built in the middle of a load.
     */
    private boolean pageLoading = false;
    /**
     * False by default, so onCreate leaves the WebView geolocation setting alone and every page
     * prompt is refused immediately.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The geolocation prompt waiting on a permission dialog. Set in
     * onGeolocationPermissionsShowPrompt and answered, then reset to null, in
     * onRequestPermissionsResult. Only one is kept, so a second prompt replaces the first.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Invokes a public no-argument WebView method by name through reflection. A missing,
     * inaccessible or throwing method is silently skipped, and nothing happens before onCreate
     * assigns webView.
     */
    private void callWebViewMethod(String method) {
        if (webView == null) {
            return;
        }
        try {
            //noinspection JavaReflectionMemberAccess
            WebView.class.getMethod(method).invoke(webView);
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
    }

    /**
     * Grows web storage quotas and runs the geolocation prompt flow, which ends immediately,
     * through the system permission dialog, or through an explanatory dialog that leads to that
     * permission dialog.
     */
    private final class PermissionChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's own estimate; for example, an estimated 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Refuses without asking the WebView to remember the answer (third argument false).
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // An immediate yes needs both fine and coarse location to be granted already.
            if (ContextCompat.checkSelfPermission(Html99247.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html99247.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept so that a later permission result or dialog button can answer the page.
            locationCallback = callback;
            locationOrigin = origin;

            // When the system asks for no rationale on either permission, the permission dialog
            // opens directly. Otherwise the explanatory dialog below is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html99247.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html99247.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html99247.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                /**
                 * This method will be invoked when a button in the dialog is clicked.
                 *
                 * @param dialog The dialog that received the click.
                 * @param which  The button that was clicked.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK sends the same request as the direct path, and its answer arrives in
                    // onRequestPermissionsResult. Cancel refuses the page at once. Any other
                    // button code does nothing.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            locationCallback.invoke(locationOrigin, false, false);
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html99247.this, locationPermissions, 1);
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                /**
                 * This method will be invoked when the dialog is canceled.
                 *
                 * @param dialog The dialog that was canceled will be passed into the
                 *               method.
                 */
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without pressing a button counts as a refusal.
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Html99247.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClick)
                    .setNegativeButton(android.R.string.cancel, onClick)
                    .setOnCancelListener(onCancel)
                    .create()
                    .show();
        }
    }

    /**
     * For each navigation, either lets the WebView load it (returns false) or handles it in the
     * activity (returns true). It records the URL it acted on in lastUrl so that a following
     * about:blank load can replay it.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Starts empty; the about:blank branch parses it to recover the previous target.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Entry point on newer API levels; forwards the request's Uri to the shared routing.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing, and lastUrl takes
            // that same value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Builds the intent with ExternalIntents.buildIntent for the scheme. Any exception from
         * building or starting it shows a short "no app found" toast and returns false. lastUrl is
         * set first, so a failed attempt is still recorded.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalIntents.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like startUriIntent but builds a plain action intent and shows a toast chosen by the
         * caller. An errorMessageId of 0 fails without a toast.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Checks run in a fixed order and the first match wins. The order is: app links, tel,
         * sms/smsto (only when openExternally is false), mailto, geo, market, vnd.youtube, the
         * browser branch (when openExternally is true), the asset-folder URL, about:blank, and
         * finally a normal WebView load. Each scheme branch returns true whether or not an app was
         * found, so the WebView never loads those URLs itself.
         */
        private boolean handleUrl(WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // Tried before any scheme check. If opening fails, a toast shows the link's display
            // form, and the link is consumed either way.
            if (UriChecks.isAppLink(uri)) {
                if (!ExternalIntents.openAppLink(Html99247.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The number is converted with UriChecks.toDialUri and then prepared before
                // ACTION_DIAL opens the dialer. ACTION_DIAL shows the number without placing a
                // call.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When openExternally is true, sms links skip this check and reach the browser branch
            // below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Internal URLs stay in the WebView. Any other URL is converted by
            // IntentFactory.toExternalUri and sent to a browser, with a toast when no browser
            // activity exists. Either way, a non-internal URL returns true here.
            if (openExternally) {
                Uri altUri = null;
                String altUrl = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    altUri = IntentFactory.toExternalUri(uri);
                    altUrl = altUri.toString();
                    try {
                        ExternalIntents.openInBrowser(view.getContext(), altUrl);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = altUrl;
                    return true;
                } catch (Exception ignored) {
                }

                // Reached when anything in the try block other than a missing browser activity
                // threw. The toast names the converted Uri if conversion had finished, and the
                // original otherwise. Every path here consumes the URL.
                if (UriChecks.isInternal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (altUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(altUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = altUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }

            // Reached only when openExternally is false; this exact asset URL loads in the WebView
            // without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A blank page is replaced by replaying lastUrl. If lastUrl is "tel:123", its scheme
            // is in the list, so handleUrl reopens the dialer. If lastUrl is an http page,
            // view.loadUrl loads that page again.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);

                String lastScheme = null;
                if (lastUri != null) {
                    lastScheme = lastUri.getScheme();
                }

                boolean handled = "andromo".equals(lastScheme)
                        || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme)
                        || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme);

                if (handled) {
                    handleUrl(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }

            // Default case: record the URL and let the WebView load it.
            lastUrl = urlString;
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the refresh animation and asks the cookie manager to sync once a page has
            // finished.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start, including reloads from the refresh item, expands the refresh
            // action view.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the -1 "unset" value is replaced, so any value assigned before this point is kept.
        if (themeId == -1)
            themeId = AppConfig.getAppNameResId(this);

        setToolbarTitle(R.string.Html99247_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        // Configure WebView
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        // The WebView setting is switched on only when the flag is true.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path lies under the app's own data directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // API 21 and newer: allow mixed content in compatibility mode and accept third-party
        // cookies for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // One flag drives every zoom setting, while the on-screen zoom buttons stay hidden even
        // when zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Hands a download to any app that can view the URL with its reported MIME type. If no
        // such app exists, the URL goes to a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    ExternalIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Read the web page from assets or internet
        String requestedPageId = "";
        Intent i = getIntent();
        if (i != null) {
            // getStringExtra gives null when the extra is absent, and the check below treats null
            // like an empty id.
            requestedPageId = i.getStringExtra("com.norbefen.djdangdut.NAVIGATION_PAGE");
        }
        // Priority order: a page id from the launching intent, then saved WebView state, then the
        // configured default. A page id outside the folder or containing a ".." segment is rejected
        // and falls through to the next source.
        if (requestedPageId != null && !requestedPageId.equals("")
                && isAssetPagePath("file:///android_asset/Html99247" + requestedPageId)) {
            String url = "file:///android_asset/Html99247" + requestedPageId;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores the page and back history that onSaveInstanceState wrote into the bundle.
            webView.restoreState(savedInstanceState);
        } else {
            // The string resource holds the default URL.
            webView.loadUrl(getString(R.string.Html99247_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    /**
     * Accepts a URL only if its path lies under /android_asset/Html99247/ and, once backslashes
     * become slashes, contains no ".." segment. For example, the id "/page.html" gives a path
     * under the folder and is accepted, and "/../x.html" contains ".." and is rejected.
     * "page.html" is also rejected, because without the leading slash the path starts
     * "/android_asset/Html99247page.html".
     */
    private static boolean isAssetPagePath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/Html99247/")) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html99247_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand or collapse its action view; while it is null they
        // do nothing.
        refreshItem = menu.findItem(R.id.refresh);

        // A load that started before the menu existed would otherwise show no animation.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // The reload passes through onPageStarted and onPageFinished, so the animation
                    // runs again.
                    webView.reload();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1, and only while a prompt is pending; anything else goes to
        // the superclass. Granted means a non-empty result with every entry granted, so an empty
        // array counts as a refusal.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean granted;
            // The labeled block lets the first denied entry leave both the loop and the block at
            // once, with granted set to false.
            dynamic:
            {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break dynamic;
                        }
                    }

                    granted = true;
                } else {
                    granted = false;
                }
            }

            // The answer is given without asking the WebView to retain it. Both pending fields are
            // then cleared, so a later result cannot answer the same prompt twice.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is not in front; onResume
        // undoes both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate restores when no page id is
        // requested.
        webView.saveState(outState);
    }
}
