/*
 * Turns a millisecond count into a track-time label, leaving out the hours part below one hour.
 */
package com.galrimex.ya.syahidan.sholawat;

/*
	TimeFormatter - track times for the player's labels.
 */
final class TimeFormatter {

	/**
	 * Example: 75000 ms gives "1:15", and 3723000 ms gives "1:02:03".
	 */
	static String format(int millis) {
		// Negative input is clamped to 0, giving "0:00"; leftover milliseconds are cut off, not
		// rounded.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if( hours > 0 ) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
