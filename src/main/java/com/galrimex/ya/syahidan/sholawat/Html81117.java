/*
 * Shows a web page in a WebView, loading either a bundled asset page named by the launching
 * intent, saved history, or a start URL taken from a string resource. onCreate configures the
 * WebView and attaches HtmlViewClient and HtmlChromeClient. The view client sends each navigation
 * through handleUri, which hands special schemes to other apps and lets ordinary URLs load in
 * place. The activity and the view client share pageLoading and refreshItem, so the refresh item
 * can show loading even when the menu is built after a load has started. The chrome client and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin, which hold a location
 * prompt while the runtime permission request is in flight.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html81117 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeResolver only
     * while it still holds that value.
     */
    int themeId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean externalLinksEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be created after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives all four zoom and viewport settings in onCreate, so they stay consistent.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's location prompt between the permission request and its result; both
     * fields must be non-null for onRequestPermissionsResult to answer the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewNoArg(String methodName) {
        // Does nothing before onCreate has assigned webView; the lookup happens at run time, so a
        // WebView class without the method just skips the call.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this is a no-op, and onCreateOptionsMenu catches up later.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html81117_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeResolver.getThemeIndex(this);
        }
        setToolbarTitle(R.string.Html81117_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClient wcc = new HtmlChromeClient();
        webView.setWebChromeClient(wcc);
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. a package "a.b" gives "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance only exist from Lollipop on, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom (when enabled) but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to another app as a view intent carrying the URL and MIME type; if
                // no app accepts it, the URL opens in a browser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    MarketUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });
        // Starts empty so an intent without the extra falls through to saved state or the start
        // URL.
        String subpage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra yields null when the extra is absent; the null check below covers
            // that.
            subpage = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.NAVIGATION_PAGE");
        }
        if (subpage != null && !subpage.equals("")) {
            String localUrl = "file:///android_asset/Html81117" + subpage;
            webView.loadUrl(localUrl);
        } else if (savedInstanceState != null) {
            // Saved history is restored only when no subpage was requested, so an explicit
            // navigation wins over it.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html81117_webview_content));
        }
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so the view client can expand and collapse the indicator on page start and
        // finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;
        // Back first walks the WebView's own history; only when it has none does the activity
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // Counted as handled even when webView is null, so the menu event stops here.
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView and cookie syncing in step with the activity lifecycle.
        invokeWebViewNoArg("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request made by the chrome client. If no location prompt is pending,
            // control falls to the default branch.
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    // Granted only when the array is non-empty and every entry is granted; an
                    // empty result counts as denied.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The third argument false tells the WebView not to retain the decision; the
                    // pending fields are then cleared so a later result with code 1 goes to the
                    // default handling.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewNoArg("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward list into the bundle that onCreate restores when no
        // subpage is requested.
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

    /**
     * Decides for each navigation whether the WebView loads it or the app handles it. lastUrl
     * remembers the most recent URL seen, so an about:blank load can replay it.
     */
    private final class HtmlViewClient extends WebViewClient {
        String lastUrl = "";
        /**
         * Platforms from API 24 call this overload; older ones call the String overload, and both
         * reach handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret;
            // A null or empty URL is cancelled (true) and recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                ret = true;
            } else {
                Uri uri = Uri.parse(url);
                ret = handleUri(view, uri);
            }
            return ret;
        }
        @Override
        public final void onLoadResource(WebView view, String arg1) {
        }
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and indicator, then flushes cookies so the page's cookies
            // are stored.
            pageLoading = false;
            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Qualified with the outer class because the indicator lives on the activity.
            Html81117.this.showRefreshing();
        }
        @Override
        public final void onReceivedError(WebView view, int error, String description, String url) {
        }
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        /**
         * Returns true when the app has dealt with the URI so the WebView must not load it, false
         * to let the WebView load it. The checks run in order: app action URIs, then five fixed
         * schemes that go to other apps, then the external-link policy, then the WebKit asset URL,
         * then about:blank replay, and finally a plain in-place load.
         */
        private boolean handleUri(WebView view, Uri uri) {
            boolean ret;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppActionUri(uri)) {
                // A failure only shows a toast; the navigation is still cancelled.
                if (!MarketUtils.openAppActionUri(Html81117.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                url = uri.toString();
                lastUrl = url;
                ret = true;
            } else if ("tel".equals(scheme)) {
                // The URI is rebuilt with the listed IntentUriBuilder flags before it goes to the
                // dialer.
                Uri uriToOpen = IntentUriBuilder.build(uri, IntentUriBuilder.FLAGS_DEFAULT | IntentUriBuilder.FLAG_DECODE | IntentUriBuilder.FLAG_STRIP_SPACES | IntentUriBuilder.FLAG_STRIP_FRAGMENT);
                startExternalIntent(Intent.ACTION_DIAL, uriToOpen, R.string.dialer_not_available);
                ret = true;
            } else if ("mailto".equals(scheme)) {
                Uri uriToOpen = IntentUriBuilder.build(uri, IntentUriBuilder.FLAGS_DEFAULT | IntentUriBuilder.FLAG_DECODE | IntentUriBuilder.FLAG_STRIP_FRAGMENT);
                startExternalIntent(Intent.ACTION_VIEW, uriToOpen, R.string.no_email_clients_configured);
                ret = true;
            } else if ("geo".equals(scheme)) {
                Uri uriToOpen = IntentUriBuilder.build(uri, IntentUriBuilder.FLAGS_DEFAULT | IntentUriBuilder.FLAG_DECODE | IntentUriBuilder.FLAG_STRIP_FRAGMENT);
                startExternalIntent(Intent.ACTION_VIEW, uriToOpen, R.string.no_app_found_to_open_map_location);
                ret = true;
            } else if ("market".equals(scheme)) {
                Uri uriToOpen = IntentUriBuilder.build(uri, IntentUriBuilder.FLAGS_MARKET | IntentUriBuilder.FLAG_DECODE | IntentUriBuilder.FLAG_STRIP_SPACES | IntentUriBuilder.FLAG_STRIP_FRAGMENT);
                startExternalIntent(Intent.ACTION_VIEW, uriToOpen, R.string.no_app_found_to_open_market_link);
                ret = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uriToOpen = IntentUriBuilder.buildDefault(uri);
                startExternalIntent(Intent.ACTION_VIEW, uriToOpen, R.string.no_app_found_to_open_url);
                ret = true;
            } else if (externalLinksEnabled) {
                Uri uriToOpen = null;
                try {
                    if (UriChecks.isInternalUri(uri)) {
                        url = uri.toString();
                        lastUrl = url;
                        ret = false;
                    } else {
                        uriToOpen = IntentUriBuilder.buildDefault(uri);
                        url = uriToOpen.toString();
                        try {
                            MarketUtils.openInBrowser(view.getContext(), url);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        ret = true;
                        lastUrl = url;
                    }
                } catch(Exception ex) {
                    if (UriChecks.isInternalUri(uri)) {
                        url = uri.toString();
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.simplifyDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        ret = true;
                        lastUrl = url;
                    } else {
                        if (uriToOpen != null) {
                            url = uriToOpen.toString();
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uriToOpen)), Toast.LENGTH_SHORT).show();
                            ret = true;
                            lastUrl = url;
                        } else {
                            url = uri.toString();
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            ret = true;
                            lastUrl = url;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                ret = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = (lastUri != null ? lastUri.getScheme() : "");
                boolean isSchemeIntercepted =
                    ("andromo".equals(lastScheme) ||
                     "tel".equals(lastScheme) ||
                     "mailto".equals(lastScheme) ||
                     "geo".equals(lastScheme) ||
                     "market".equals(lastScheme) ||
                     "vnd.youtube".equals(lastScheme));
                if (isSchemeIntercepted) {
                    handleUri(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                ret = true;
            } else {
                url = uri.toString();
                lastUrl = url;
                ret = false;
            }
            return ret;
        }
        /**
         * Records lastUrl before trying, so a later about:blank replays this URI. Any exception,
         * including a missing handler, shows the given toast unless the id is 0. handleUri ignores
         * the result and returns true either way.
         */
        private boolean startExternalIntent(String intentAction, Uri uri, int errorToastResId) {
            boolean ret = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                ret = true;
            } catch(Exception ex) {
                if (errorToastResId != 0) {
                    Toast.makeText(getApplicationContext(), errorToastResId, Toast.LENGTH_SHORT).show();
                }
            }
            return ret;
        }
    }

    /**
     * Grows storage quotas and runs the location-permission flow for pages that ask for
     * geolocation.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Asks for twice the estimated size, e.g. an estimate of 5 MB requests a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted to answer yes at once; otherwise the
                // prompt is stored and answered when the permission flow ends.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html81117.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Html81117.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If either permission needs a rationale, a dialog explains it first;
                    // otherwise the system request starts at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html81117.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html81117.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel denies the page immediately; OK starts the system
                                // request, whose result arrives in onRequestPermissionsResult.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html81117.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also denies the page.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html81117.this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
                        builder.setOnCancelListener(cancelListener);
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    } else {
                        ActivityCompat.requestPermissions(Html81117.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

}
