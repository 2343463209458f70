/*
 * Stand-in for the support library's MultiDex: a single class path needs no secondary dex files.
 */
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Empty, unlike MultiDex, which installs secondary dex files on older platforms.
     */
    public static void install(Context context) {
    }
}
