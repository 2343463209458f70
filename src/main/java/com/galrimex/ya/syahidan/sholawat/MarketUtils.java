/*
 * Decides which store the build targets from the market_store string. It opens links in the
 * browser, in a store app with a browser fallback, or in one of this app's own screens.
 * extractAppId is shared with IntentUriBuilder for cutting store links down to the package id.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens links in the browser, in the store the build is for (R.string.market_store), or in a
 * screen of this app.
 */
final class MarketUtils {

    /**
     * Matches "id=" at the start of the text or right after ? or &, and captures up to the next &
     * or #. In "details?xid=1&id=2" the "xid" does not count, so the result is "2".
     */
    private static final Pattern APP_ID = Pattern.compile("(?:^|[?&])id=([^&#]+)");

    /**
     * Reads the string through the application context on every call, so it needs no context of
     * its own.
     */
    private static String store() {
        return AndromoApplication.getAppContext().getString(R.string.market_store);
    }

    static boolean isAmazonBuild() {
        return "amazon".equals(store());
    }

    /**
     * A store other than Google Play and Amazon.
     */
    static boolean isAlternativeMarket() {
        // Any store value other than google or amazon counts, so an unrecognised value is treated
        // as an alternative market.
        return !"google".equals(store()) && !isAmazonBuild();
    }

    /**
     * The app's page in the alternative market, or "" when none is set.
     */
    static String getAlternativeMarketUrl(Context context, String marketLink) {
        String template = context.getString(R.string.alternative_market_url);
        // The template's format specifier receives the extracted id. A link without an id is
        // formatted with "" in its place.
        return template.length() > 0 ? String.format(template, extractAppId(marketLink)) : "";
    }

    /**
     * Example: "details?id=com.example.app&hl=en" gives "com.example.app"; "" when there is no id.
     */
    static String extractAppId(String marketLink) {
        Matcher matcher = APP_ID.matcher(marketLink);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Throws ActivityNotFoundException when no browser takes the link.
     */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits the match to activities that accept links from a browser, and NEW_TASK
        // lets a context that is not an activity start it.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the store app at appUrl; without one, the store's web page at webUrl.
     */
    static void openMarketLink(Context context, String appUrl, String webUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the screen the link names, handing it the rest of the path as its page. Returns
     * false when there is no such screen.
     */
    static boolean openAppActionUri(Activity activity, Uri uri) {
        try {
            // The target class is the package name plus "." plus the host. A link with host
            // Html81117 and path "/intro" starts that class with "/intro" as its page.
            Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
            String page = uri.getPath();
            // A path of just "/" carries no page, so the extra is left out.
            if (page != null && page.length() > 1) {
                intent.putExtra("com.galrimex.ya.syahidan.sholawat.NAVIGATION_PAGE", page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
