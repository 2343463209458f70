/*
 * Classifies a link by its scheme, compared case-insensitively, and turns it into readable text
 * for display.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.net.Uri;

/**
 * Tells the kinds of link a page can open apart, and how to show them.
 */
final class UriChecks {

    /**
     * A link to a screen of this app: andromo://ScreenClass/optional/page.html
     */
    static boolean isAppActionUri(Uri uri) {
        // getScheme gives null for a relative link; equalsIgnoreCase on the literal then returns
        // false instead of throwing.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A page bundled with the app.
     */
    static boolean isInternalUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link with its %-escapes decoded.
     */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Example: "http://example.com/" gives "example.com".
     */
    static String simplifyDisplayString(String text) {
        return text.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:(//)?", "").replaceFirst("/$", "");
    }
}
