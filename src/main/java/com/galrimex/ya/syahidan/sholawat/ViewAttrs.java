package com.galrimex.ya.syahidan.sholawat;

/**
 * Attribute sets read by the custom views, each sorted by attribute id as obtainStyledAttributes
 * needs.
 */
final class ViewAttrs {

    static final class Styleable {
        /** Indices: 0 mode, 1 height ratio, 2 ratio view id, 3 width ratio. */
        static final int[] AspectRatioImageView = {
            R.attr.aspectMode, R.attr.heightRatio, R.attr.ratioViewId, R.attr.widthRatio
        };
    }
}
