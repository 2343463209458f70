/*
 * PodcastPreferences stores this choice by its constant name and falls back to STREAM.
 */
package com.galrimex.ya.syahidan.sholawat;

/*
	PlayerType - how the audio screen plays a track: streamed as it plays, or downloaded first.
 */
enum PlayerType {
	STREAM,
	DOWNLOAD
}
