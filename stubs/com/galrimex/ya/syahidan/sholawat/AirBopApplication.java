/*
 * Stand-in for the push service's application base: a plain Application that registers for no
 * push messages.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Application;

public class AirBopApplication extends Application {
}
