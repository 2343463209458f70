/*
 * Reads the player type from a private SharedPreferences file named after the class's full name.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.content.SharedPreferences;

/*
	PodcastPreferences - the audio player's stored settings.
 */
final class PodcastPreferences {

	/**
	 * STREAM unless another player type has been stored.
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.galrimex.ya.syahidan.sholawat.PodcastPreferences", Context.MODE_PRIVATE);
		// The value is stored by constant name; a stored name that is not a PlayerType makes
		// valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
