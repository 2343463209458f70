/*
 * Actions arrive through onStartCommand. PLAY, PAUSE, STOP, NEXT and PREVIOUS drive a single
 * MediaPlayer, which playCurrent rebuilds for every track. Preparation is asynchronous:
 * playCurrent sets Preparing, then onPrepared applies startPosition, starts the player and sets
 * Playing; completion advances the playlist and errors go to fail. Every state change goes through
 * setState, which copies it into the playlist and broadcasts it. Bound clients read everything
 * else through the getters, and position queries and seeks only reach the player while prepared is
 * set.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/*
	AudioService - plays a playlist with a MediaPlayer. Clients bind to it for its state and send
	it actions through startService; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Where the next track that starts begins, in milliseconds; used once.
	 */
	int startPosition = 0;
	/**
	 * Set when PAUSE pauses the player and cleared by stop and onPrepared; PLAY resumes in place
	 * only while it is set.
	 */
	private boolean resumePlayback = false;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared = false;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Taken from PLAY's PLAYER_TYPE extra, kept when that extra is absent, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType = 0;

	String getPlayAction() { return "com.galrimex.ya.syahidan.sholawat.audio.action.PLAY"; }
	String getPauseAction() { return "com.galrimex.ya.syahidan.sholawat.audio.action.PAUSE"; }
	String getStopAction() { return "com.galrimex.ya.syahidan.sholawat.audio.action.STOP"; }
	String getPreviousAction() { return "com.galrimex.ya.syahidan.sholawat.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.galrimex.ya.syahidan.sholawat.audio.action.NEXT"; }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if( getPlayAction().equals(action) ) {
			playerType = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.extra.PLAYER_TYPE", playerType);
			// -1 means no track was named: a paused track resumes, or playback starts at the
			// current track.
			int index = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.extra.TRACK_INDEX", -1);
			// A paused track resumes when it is the one asked for.
			if( state == PlaybackState.Paused && resumePlayback && playlist != null &&
				(index == -1 || playlist.isCurrentIndex(index)) ) {
				player.start();
				setState(PlaybackState.Playing);
			} else if( playlist != null ) {
				// A valid index selects that track; otherwise the current track is kept, and a
				// playlist with none selected starts at 0. Example: index -1 with current index -1
				// plays track 0.
				if( playlist.isValidIndex(index) ) {
					playlist.setCurrentIndex(index);
				} else if( playlist.getCurrentIndex() == -1 ) {
					playlist.setCurrentIndex(0);
				}
				playCurrent();
			}
		} else if( getPauseAction().equals(action) ) {
			if( state == PlaybackState.Playing ) {
				player.pause();
				resumePlayback = true;
				setState(PlaybackState.Paused);
			}
		} else if( getStopAction().equals(action) ) {
			stop();
		} else if( getNextAction().equals(action) ) {
			if( playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL) ) {
				changeTrack();
			}
		} else if( getPreviousAction().equals(action) ) {
			if( playlist != null && playlist.moveToPrevious() ) {
				changeTrack();
			}
		}
		// The system does not recreate the service on its own after killing it, unless start
		// requests are still pending.
		return START_NOT_STICKY;
	}

	/**
	 * A move while a track plays plays the new one; otherwise the new one is only selected.
	 */
	private void changeTrack() {
		// Preparing counts as playing, so a skip during preparation starts the new track at once.
		if( state == PlaybackState.Playing || state == PlaybackState.Preparing ) {
			playCurrent();
		} else {
			// Releases a paused player, so the newly selected track starts from the beginning on
			// the next PLAY.
			stop();
			broadcast(new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.TRACK_CHANGED"));
		}
	}

	/**
	 * Asset tracks are opened from the playlist's folder; other tracks by path or URL.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if( item == null ) {
			stop();
			return;
		}
		// Only one MediaPlayer exists at a time; the old one is released before the new one is
		// made.
		releasePlayer();
		currentItem = item;
		// Falls back to the uri when the title is null or empty.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if( item.isAsset() ) {
				// Example: folder "audio" and uri "a.mp3" give the asset path "audio/a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd);
				} finally {
					// Closed in finally, so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.NOW_PLAYING_TEXT", nowPlayingText);
			broadcast(intent);
			broadcast(new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.TRACK_CHANGED"));
			// The broadcasts go out before prepareAsync, so receivers see the new track and
			// Preparing before onPrepared can run.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch( IOException | RuntimeException e ) {
			// A missing asset and a bad data source both end in fail, which stops playback and
			// reports the track by name.
			fail();
		}
	}

	private void fail() {
		String name = nowPlayingText;
		stop();
		Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.ERROR");
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, name));
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// startPosition is reset here whatever its value, so it affects only the next track that
		// prepares.
		if( startPosition > 0 ) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		resumePlayback = false;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// moveToNext decides with the playlist's own rules; when it reports no next track,
		// playback stops.
		if( playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC) ) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void stop() {
		releasePlayer();
		resumePlayback = false;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if( player != null ) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so getDuration, getCurrentPosition and seekTo fall
		// back at once.
		prepared = false;
	}

	/**
	 * The playlist carries the state too, so its rows can show it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if( playlist != null ) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.STATE_CHANGED");
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.STATE", newState.name());
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.PLAYER_TYPE", playerType);
		// null until the first track starts; stop keeps it, so a Stopped broadcast still names the
		// last track.
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	void seekTo(int millis) {
		// Does nothing before onPrepared has run, and then no POSITION_CHANGED is sent.
		if( prepared ) {
			player.seekTo(millis);
			Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.broadcast.POSITION_CHANGED");
			intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.SEEK_POSITION", millis);
			broadcast(intent);
		}
	}

	/**
	 * -1 while nothing is prepared.
	 */
	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * -1 while nothing is prepared.
	 */
	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return currentItem != null && currentItem.isWebLink();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}
}
