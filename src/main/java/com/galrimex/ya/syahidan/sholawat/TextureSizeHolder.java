/*
 * Process-wide static storage that any code in the package reads or writes directly, with no
 * instance and no locking.
 */
package com.galrimex.ya.syahidan.sholawat;

/**
 * The maximum bitmap size recorded by MaxTextureSizeLinearLayout; 0 until a hardware-accelerated
 * canvas has been seen.
 */
final class TextureSizeHolder {

    static int maxWidth;
    static int maxHeight;
}
