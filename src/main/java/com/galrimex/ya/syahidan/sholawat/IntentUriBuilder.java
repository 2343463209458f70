/*
 * Normalises a link before it is handed to another app by running, in a fixed order, the steps
 * whose bits are set in the mask. The link is trimmed and parsed, the scheme is lower-cased, and
 * the part after the scheme is decoded and has its white space removed. The fragment can be
 * dropped, and a store details link can be cut down to its id through MarketUtils.extractAppId.
 * The pieces are then rejoined as scheme:part#fragment and parsed again.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.net.Uri;

import java.util.Locale;

/**
 * Cleans up a link before it is handed to another app. Each flag bit is one step.
 */
final class IntentUriBuilder {

    /** Trims white space around the link. */
    static final int FLAG_TRIM = 0x01;
    /** Writes the scheme in lower case. */
    static final int FLAG_LOWERCASE_SCHEME = 0x02;
    /** Keeps only the id of a store details link. */
    static final int FLAG_MARKET_DETAILS = 0x04;
    /** Decodes %-escapes after the scheme. */
    static final int FLAG_DECODE = 0x08;
    /** Removes white space after the scheme, as in a phone number. */
    static final int FLAG_STRIP_SPACES = 0x10;
    /** Drops the #fragment. */
    static final int FLAG_STRIP_FRAGMENT = 0x20;

    /**
     * buildDefault uses FLAGS_DEFAULT, and FLAGS_MARKET adds the store step to it; any other steps
     * must be ORed in by the caller.
     */
    static final int FLAGS_DEFAULT = FLAG_TRIM | FLAG_LOWERCASE_SCHEME;
    static final int FLAGS_MARKET = FLAGS_DEFAULT | FLAG_MARKET_DETAILS;

    /**
     * Example: "TEL:555%20010#x" with FLAGS_DEFAULT | FLAG_DECODE | FLAG_STRIP_SPACES |
     * FLAG_STRIP_FRAGMENT gives "tel:555010".
     */
    static Uri build(Uri uri, int flags) {
        String text = uri.toString();
        // Trimming comes before parsing because leading white space would keep Uri.parse from
        // finding the scheme.
        if ((flags & FLAG_TRIM) != 0) {
            text = text.trim();
        }
        Uri parsed = Uri.parse(text);
        String scheme = parsed.getScheme();
        // A link without a scheme, such as a bare path, is returned as parsed, so none of the
        // later flags apply to it.
        if (scheme == null) {
            return parsed;
        }
        if ((flags & FLAG_LOWERCASE_SCHEME) != 0) {
            scheme = scheme.toLowerCase(Locale.ROOT);
        }
        String part = parsed.getEncodedSchemeSpecificPart();
        String fragment = parsed.getEncodedFragment();
        // Decoding runs before space stripping, so an encoded space is removed too: "555%20010"
        // decodes to "555 010" and is then stripped to "555010".
        if ((flags & FLAG_DECODE) != 0) {
            part = Uri.decode(part);
        }
        if ((flags & FLAG_STRIP_SPACES) != 0) {
            part = part.replaceAll("\\s", "");
        }
        if ((flags & FLAG_STRIP_FRAGMENT) != 0) {
            fragment = null;
        }
        if ((flags & FLAG_MARKET_DETAILS) != 0 && part.startsWith("//details?")) {
            part = "//details?id=" + MarketUtils.extractAppId(part);
        }
        return Uri.parse(scheme + ":" + part + (fragment != null ? "#" + fragment : ""));
    }

    static Uri buildDefault(Uri uri) {
        return build(uri, FLAGS_DEFAULT);
    }
}
