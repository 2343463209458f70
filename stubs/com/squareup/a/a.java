/*
 * Stand-in for the leak watcher: a shared instance that watches nothing.
 */
package com.squareup.a;

public final class a {

    public static final a a = new a();
}
