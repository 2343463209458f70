/*
 * Drives the Html81117 screen under Robolectric through the shadow of its WebView. Each test gets
 * a freshly set-up activity, calls the WebView client, chrome client and download listener
 * directly, and then reads back the started intents, toasts and recorded loads. The tests cover
 * the URL routing on that screen, its back, refresh, download and geolocation handling, and the
 * store link of Market236989 with its web fallback.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page screen and the store link.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndMarketTest {

    private Html81117 screen;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so the first page load has
        // already happened when each test begins.
        screen = Robolectric.buildActivity(Html81117.class).setup().get();
        webView = screen.findViewById(R.id.webView1);
        shadow = shadowOf(webView);
    }

    /**
     * True means the screen's client took the URL itself instead of letting the WebView load it.
     */
    private boolean open(String url) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Registers a browser that resolves only a browsable VIEW intent for this exact URL, which
     * matters once activity checks are turned on.
     */
    private static void browserFor(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, browser);
    }

    @Test
    public void loadsTheConfiguredPageAndRoutesEachKindOfLink() {
        assertEquals("file:///android_asset/Html81117/index.html", shadow.getLastLoadedUrl());

        // A tel: link becomes a DIAL intent with its spaces dropped, so tel:+1 555 0100 arrives as
        // tel:+15550100.
        assertTrue(open("tel:+1 555 0100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // These schemes go out unchanged, each as a VIEW intent with the same data string.
        String[] viewed = { "mailto:info@example.com", "geo:0,0?q=mosque", "market://details?id=x", "vnd.youtube:abc" };
        for (String url : viewed) {
            assertTrue(open(url));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // about:blank is claimed as well, and right after an external link the next started
        // activity still carries that link's URL.
        assertTrue(open("about:blank"));
        assertEquals("vnd.youtube:abc", shadowOf(screen).getNextStartedActivity().getDataString());
        // A web URL is left to the WebView and starts nothing.
        assertFalse(open("http://example.com/"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // After a web link, about:blank is claimed again and the WebView's last recorded load is
        // that web URL.
        assertTrue(open("about:blank"));
        assertEquals("http://example.com/", shadow.getLastLoadedUrl());

        // From here, starting an activity that nothing resolves throws, and the screen answers
        // with a toast naming the missing kind of app.
        shadowOf(app()).checkActivities(true);
        open("tel:123");
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        open("mailto:a@b.c");
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backRefreshDownloadsAndGeolocation() {
        // Two history entries let the WebView go back, so the back key is consumed by one goBack
        // and the activity stays open.
        shadow.pushEntryToHistory("file:///android_asset/Html81117/index.html");
        shadow.pushEntryToHistory("file:///android_asset/Html81117/page2.html");
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while a page loads and collapsed once it
        // finishes.
        shadow.getWebViewClient().onPageStarted(webView, "file:///android_asset/Html81117/index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/Html81117/index.html");
        assertFalse(refresh.isActionViewExpanded());
        screen.onOptionsItemSelected(refresh);
        assertEquals(1, shadow.getReloadInvocations());

        // A download is handed to another app as an intent that carries the URL and the MIME type.
        shadow.getDownloadListener().onDownloadStart("http://example.com/a.mp3", "", "", "audio/mpeg", 10);
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals("audio/mpeg", download.getType());
        assertEquals("http://example.com/a.mp3", download.getDataString());

        // Starts true, so reading false afterwards proves the prompt callback ran and refused.
        boolean[] allowed = { true };
        shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void storeLinkOpensTheStoreAppOrElseTheWebPage() {
        // With activity checks off every start succeeds, so the market: URI for the store app is
        // started, seen through the application's shadow.
        new Market236989().runIntent(screen);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.galrimex.ya.syahidan.sholawat", store.getDataString());

        // With checks on, only the browser registered below resolves, so the market: intent fails
        // and the Play web page is opened instead.
        shadowOf(app()).checkActivities(true);
        browserFor("http://play.google.com/store/apps/details?id=com.galrimex.ya.syahidan.sholawat");
        new Market236989().runIntent(screen);
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.galrimex.ya.syahidan.sholawat", web.getDataString());
    }
}
