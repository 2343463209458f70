/*
 * Two nulls count as equal; otherwise a's equals decides.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * Null-safe equality.
 */
final class EqualsUtils {

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
