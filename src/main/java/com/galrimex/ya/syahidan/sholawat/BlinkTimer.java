/*
 * The runnable runs the task, then reposts itself after interval for as long as running is set. A
 * run that is already posted still happens after running is cleared.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.os.Handler;

/*
	BlinkTimer - runs a task every interval while running is set.
 */
final class BlinkTimer {

	final Handler handler = new Handler();
	final long interval = 500;
	boolean running = false;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			public void run() {
				task.run();
				if( running ) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
