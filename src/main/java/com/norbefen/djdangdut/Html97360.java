/*
 * Shows bundled or remote HTML in a WebView-based screen and decides where every navigation goes.
 * onCreate configures the WebView and picks its first page: an intent-supplied page inside the
 * asset folder, then saved state, then the default page resource. PageWebViewClient routes link
 * clicks by scheme to other apps or the browser and records the last URL so a later about:blank
 * load can be recovered. ChromeWebViewClient answers storage-quota and geolocation prompts,
 * parking a geolocation callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. The pageLoading flag, set by page start and finish
 * events, drives the refresh item's loading state.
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Html97360
    extends AndromoActivity
{
    /**
     * Requested together with request code 1, which onRequestPermissionsResult matches before
     * answering a parked geolocation prompt.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    WebView webView = null;
    MenuItem refreshMenuItem;
    /**
     * -1 marks the value as not yet set; onCreate replaces it only in that case.
     */
    int customWindowColor = -1;
    private int lastErrorCode = -1;

    /**
     * When true, handleUrl sends every non-internal link to the browser and skips the in-WebView
     * fallback code at its end.
     */
    private boolean openExternally = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading state for a page that started before the menu existed.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Holds the prompt callback while a permission request or rationale dialog is pending; it is
     * cleared only after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Returns whether the path of the given URL stays inside the page's asset folder.
    private static boolean isInsideContentFolder(String contentURI) {
        // Only the path is checked, so the scheme and host of the URI play no part in the
        // decision.
        String path = Uri.parse(contentURI).getPath();
        if (path == null) {
            return false;
        }
        String base = "/android_asset/Html97360";
        try {
            // Canonicalizing resolves ".." segments, so "/../x" becomes "/android_asset/x" and
            // fails the prefix test; backslashes are turned into slashes first so they are
            // resolved the same way.
            String canonical = new File(path.replace('\\', '/')).getCanonicalPath();
            // The trailing "/" stops a sibling such as "/android_asset/Html97360Other/a.html" from
            // passing; "/android_asset/Html97360/page.html" passes.
            return canonical.equals(base) || canonical.startsWith(base + "/");
        } catch (IOException e) {
            return false;
        }
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
      if (webView != null) {
        try {
          // Looked up by name at run time; a missing method or a failed call is ignored, so
          // lifecycle callbacks never throw from here.
          WebView.class.getMethod(name, new Class[0]).invoke(webView, new Object[0]);
        }
        catch (NoSuchMethodException e) {}catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
      }

    }

    protected final void showRefreshing()
    {
        if (this.refreshMenuItem != null) {
            // The expanded action view of the refresh item serves as the loading indicator;
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html97360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps a color already assigned before onCreate; only the -1 sentinel is replaced.
        if (customWindowColor == -1) {
            customWindowColor = AppConfig.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Html97360_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeWebViewClient());
        // Geolocation is switched on in the WebView only when the flag is set; ChromeWebViewClient
        // checks the same flag before granting a prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
          // Applies only on API 21 and later, where these mixed-content and third-party cookie
          // settings exist.
          this.webView.getSettings().setMixedContentMode(2);
          CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all zoom and wide-viewport settings; the on-screen zoom buttons stay
        // hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whichever app handles the URL and MIME type; if none is
                // found, the URL opens in the browser instead.
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String contentPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the next check treats
            // the same as an empty string.
            contentPath = intent.getStringExtra("com.norbefen.djdangdut.NAVIGATION_PAGE");
        }
        // An intent page wins over saved state, but only if it resolves inside the asset folder;
        // "/../x" is rejected and falls through to the next branch.
        if ((contentPath != null) && (!contentPath.equals("")) && isInsideContentFolder("file:///android_asset/Html97360" + contentPath)) {
            String contentURI = "file:///android_asset/Html97360" + contentPath;
            this.webView.loadUrl(contentURI);
        }else if (savedInstanceState != null) {
            // Restores the back/forward history that onSaveInstanceState wrote into the bundle.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html97360_webview_content));
        }

        this.findViewById(R.id.contentAdLayout);
        int unitID = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted already ran, so the loading state is
        // re-applied here.
        if (this.pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        int adId = AdConfig.ConfigValues.adMode;
        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; it walks back through WebView history first and leaves the
        // screen only when there is none.
        if ((keyCode == 4) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // super runs first, then the WebView is paused and cookie syncing stops; onResume reverses
        // the same steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a request-code-1 result with a parked prompt is handled here; anything else goes to
        // the superclass.
        if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
            // Allowed only when the array is non-empty and every entry is granted (0): [0, 0]
            // allows, [0, -1] denies, and an empty array denies.
            boolean allowed = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != 0) {
                    allowed = false;
                    break;
                }
            }
            // The third argument false asks the WebView not to remember the answer, so the origin
            // is asked again next time; clearing the fields afterwards stops a later result from
            // reusing them.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no intent page applies.
        this.webView.saveState(outState);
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
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * Holds the URL most recently dispatched or loaded; handleUrl uses it to recover when the
         * WebView navigates to about:blank.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        /**
         * Records the URI before trying to launch, so an about:blank load that follows can
         * re-dispatch it; returns false and shows a toast if no activity accepts the intent.
         */
        private boolean launchUri(Uri uri, String formattedScheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = ExternalIntents.buildIntent(uri, formattedScheme);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show(); }
            return false;
        }

        /**
         * Returns true when the link was handled outside the WebView (or consumed) and false when
         * the WebView should load it itself. Special schemes are checked first, each returning
         * true even if launching failed.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            String url = null, formattedScheme;
            if (UriChecks.isAppLink(uri)) {
                if (!ExternalIntents.openAppLink(Html97360.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                        UriChecks.getDisplayUrl(uri) }), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }if ("tel".equals(scheme)) {
                launchIntentAction("android.intent.action.DIAL", IntentFactory.prepareUri(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }if ("mailto".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }if ("geo".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }if ("vnd.youtube".equals(scheme)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (openExternally)
            {
                Uri convertedUri = null;
                try
                {
                    // Internal URIs are left to the WebView to load; everything else is converted
                    // and opened in the browser.
                    if (UriChecks.isInternal(uri))
                    {
                        this.lastUrl = urlString;
                        return false;
                    }
                    convertedUri = IntentFactory.toExternalUri(uri);
                    url = convertedUri.toString();

                    try
                    {
                        ExternalIntents.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show(); }
                    this.lastUrl = url;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)) }), 0).show();
                    }
                    else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(convertedUri) }), 0).show();
                        this.lastUrl = url;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriChecks.getDisplayUrl(uri) }), 0).show();
                    }
                    this.lastUrl = urlString;
                    return true;
                }
            }

            // Reached only when openExternally is false.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // A blank page after an external link: re-handle or reload the previous URL
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri uriLast = Uri.parse(this.lastUrl);
                if (uriLast != null) {
                    formattedScheme = uriLast.getScheme();
                    boolean loadPrevious = ("andromo".equals(formattedScheme)) || ("tel".equals(formattedScheme)) || ("mailto".equals(formattedScheme)) || ("geo".equals(formattedScheme)) || ("market".equals(formattedScheme)) || ("vnd.youtube".equals(formattedScheme)) || ("sms".equals(formattedScheme)) || ("smsto".equals(formattedScheme));

                    if (loadPrevious) {
                        handleUrl(webView, uriLast);
                        return true;
                    }
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }

            this.lastUrl = urlString;
            return false;
        }

        /**
         * Like launchUri but with an explicit action; an errorMsg of 0 suppresses the toast when
         * no activity can handle the intent.
         */
        private boolean launchIntentAction(String action, Uri uri, int errorMsg) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsg != 0) {
                    Toast.makeText(getApplicationContext(), errorMsg, 0).show();
                }
            }
            return false;
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Ends the loading state started in onPageStarted and flushes cookies to storage once the
         * page has loaded.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
            pageLoading = true;
            showRefreshing();
        }
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed: it is recorded as lastUrl and the WebView does not
            // load it.
            if ((url != null) && (!url.equals("")))
            {
                Uri uri = Uri.parse(url);
                return handleUrl(webView, uri);
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * Newer platforms call this overload; it routes through the same handleUrl logic as the
         * string version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            return handleUrl(webView, request.getUrl());
        }
    }

    private final class ChromeWebViewClient extends WebChromeClient
    {
        private ChromeWebViewClient()
        {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size: an estimated 5 MB database receives a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Geolocation is granted only when the flag is set and both location permissions are
            // held; otherwise the prompt is denied or parked until the user answers.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html97360.this, "android.permission.ACCESS_FINE_LOCATION") == 0) && (ContextCompat.checkSelfPermission(Html97360.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
                {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Requests the permissions directly unless the platform says a rationale
                    // should be shown first, in which case a dialog explains the request.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html97360.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html97360.this, "android.permission.ACCESS_COARSE_LOCATION")))
                    {
                        ActivityCompat.requestPermissions(Html97360.this, Html97360.locationPermissions, 1);

                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 is the positive button and -2 the negative one; OK starts the
                                // permission request, while Cancel denies the parked prompt at
                                // once.
                                switch (which) {
                                case -1:
                                    ActivityCompat.requestPermissions(Html97360.this, Html97360.locationPermissions, 1);

                                    break;
                                case -2:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing a button denies the
                                // prompt in the same way as Cancel.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                      new android.support.v7.app.AlertDialog.Builder(Html97360.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else
              callback.invoke(origin, false, false);
        }
    }
}
