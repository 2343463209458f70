/*
 * Holds an audio screen's tracks, the current track and the shuffle and repeat modes, and works
 * out the next and previous track. Builder makes a Playlist from settings or by expanding four
 * parallel string arrays into AudioItems, and a volatile state lets another thread cancel it.
 * Serializer writes a Playlist as JSON and reads one back into a Builder, which the Serializer
 * constructor then turns into a Playlist. currentIndex always points into items, never into the
 * shuffled copy, so shuffling changes only which item is picked next.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.content.Context;
import android.os.FileUtils;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
	Playlist - the tracks of an audio screen, the current track and the play order.
 */
final class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum LoadMode { AUTOMATIC, MANUAL }

	/**
	 * MANUAL is a tap on next or previous; AUTOMATIC is the advance at a track's end.
	 */
	enum AdvanceType { MANUAL, AUTOMATIC }

	final String id;
	final String title;
	String description;
	String author;
	String artwork;
	String extras;
	String source;
	String className;
	String folder;
	LoadMode loadMode;
	ShuffleMode shuffleMode;
	RepeatMode repeatMode;
	long timestamp;
	Builder.Status status;
	ArrayList<AudioItem> items;
	ArrayList<AudioItem> shuffledItems;
	/**
	 * PlaylistAdapter shows this state's name on the current row.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track, and moveToNext then starts at the first track of the play order.
	 */
	private int currentIndex = -1;

	private Playlist(Builder builder) {
		// A playlist is known by its source, which also names its asset folder.
		source = (builder.source != null) ? builder.source : builder.id;
		// The id falls back to the source, so both stay null only when the builder set neither.
		id = (builder.id != null) ? builder.id : source;
		title = builder.title;
		description = builder.description;
		author = builder.author;
		artwork = builder.artwork;
		extras = builder.extras;
		className = builder.className;
		folder = builder.folder;
		if( folder == null ) {
			// The folder is the source up to its last slash: "audio/list.json" gives "audio".
			// "list.json", or a source whose only slash is at the start, gives "".
			int slash = (source != null) ? source.lastIndexOf('/') : -1;
			folder = (slash > 0) ? source.substring(0, slash) : "";
		}
		loadMode = builder.loadMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		timestamp = builder.timestamp;
		status = builder.status;
		// The builder's list is taken over as it is, not copied.
		items = (builder.items != null) ? builder.items : new ArrayList<AudioItem>();
		// An index that does not fit leaves -1; for example, a saved index of 5 with three tracks.
		if( builder.currentIndex >= 0 && builder.currentIndex < items.size() ) {
			currentIndex = builder.currentIndex;
		}
	}

	/**
	 * Rebuilds the playlist a serializer has read.
	 */
	Playlist(Serializer serializer, Context context) {
		// Uses the Builder stored by a successful Serializer.read, so read must have completed
		// before this is called.
		this(serializer.read);
	}

	/**
	 * Whether the audio screen keeps its playlist in a file through the playlist manager.
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio281937_playlist_expandable);
	}

	/**
	 * Playlists are shared with the audio service, which changes them on the main thread only.
	 */
	static void checkState() {
		// Throws whenever the calling thread is not the main thread.
		if( Looper.myLooper() != Looper.getMainLooper() ) {
			throw new IllegalStateException("Playlists are compared on the main thread");
		}
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An index out of range is ignored and leaves the current track unchanged.
		if( isValidIndex(index) ) {
			currentIndex = index;
		}
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Same source and same screen class.
	 */
	boolean isSamePlaylist(Playlist other) {
		// id and title play no part in the comparison.
		return other != null && EqualsUtils.equal(source, other.source) && EqualsUtils.equal(className, other.className);
	}

	void shuffle() {
		// Shuffles a copy, so items keeps its original order and currentIndex keeps its meaning.
		shuffledItems = new ArrayList<AudioItem>(items);
		Collections.shuffle(shuffledItems);
	}

	/**
	 * A shuffled list gets its order on first use.
	 */
	private List<AudioItem> playOrder() {
		if( shuffleMode != ShuffleMode.SHUFFLE ) {
			return items;
		}
		// Reshuffles when the track count has changed since the last shuffle, for example after
		// tracks were added.
		if( shuffledItems == null || shuffledItems.size() != items.size() ) {
			shuffle();
		}
		return shuffledItems;
	}

	/**
	 * At a track's end ONE_TRACK stays on the track, ALL_TRACKS wraps after the last and OFF
	 * returns false there. A manual move always wraps. Returns whether there is a track to play.
	 */
	boolean moveToNext(AdvanceType type) {
		if( items.isEmpty() ) {
			return false;
		}
		// A manual move skips this branch, so next still advances under ONE_TRACK.
		if( type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1 ) {
			return true;
		}
		List<AudioItem> order = playOrder();
		// For example, with items [A,B,C], a shuffled order [C,A,B] and B current, the position is
		// 2+1=3. That runs past the end, so OFF returns false for an automatic advance, while a
		// manual move wraps to C and sets currentIndex to 2.
		int position = (currentIndex != -1) ? order.indexOf(items.get(currentIndex)) + 1 : 0;
		if( position >= order.size() ) {
			if( type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS ) {
				return false;
			}
			position = 0;
		}
		// The chosen item is mapped back to its index in items.
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/**
	 * Wraps from the first track to the last.
	 */
	boolean moveToPrevious() {
		if( items.isEmpty() ) {
			return false;
		}
		List<AudioItem> order = playOrder();
		// With [C,A,B] and A current, the position is 0, which gives C. With no current track the
		// position is -1, which wraps to the last track of the order.
		int position = (currentIndex != -1) ? order.indexOf(items.get(currentIndex)) - 1 : -1;
		if( position < 0 ) {
			position = order.size() - 1;
		}
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/*
		Builder - makes a playlist from the screen's settings, or expands one from the track
		arrays.
	 */
	static final class Builder {

		enum State { PENDING, RUNNING, DONE, CANCELLED }

		enum Status { LOADING, LOADED, CANCELLED, FAILED }

		/**
		 * Volatile so that cancel() from another thread is seen by the loop in addTracks.
		 */
		volatile State state = State.PENDING;
		String id;
		String title;
		String description;
		String author;
		String artwork;
		String extras;
		String source;
		String className;
		String folder;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		long timestamp;
		Status status;
		ArrayList<AudioItem> items;
		int currentIndex = -1;

		/**
		 * A playlist titled with the app's name.
		 */
		Builder(Context context) {
			// The title comes from the app's label as the package manager reports it.
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * The four arrays must be of one length, and each type must name an AudioItem.Type.
		 * Stops when cancelled.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING moves to RUNNING; a builder that is already cancelled stays cancelled.
			if( state == State.PENDING ) {
				state = State.RUNNING;
			}
			status = Status.LOADING;
			// For example, three files with two titles sets FAILED, and build() then returns null.
			if( files == null || titles == null || descriptions == null || types == null ||
				files.length != titles.length || files.length != descriptions.length || files.length != types.length ) {
				status = Status.FAILED;
				return this;
			}
			items = new ArrayList<AudioItem>(files.length);
			for( int i = 0; i < files.length; i++ ) {
				// Checked before each track. A cancel leaves the tracks added so far in items and
				// sets the status to CANCELLED.
				if( isCancelled() ) {
					status = Status.CANCELLED;
					return this;
				}
				AudioItem.Builder itemBuilder = new AudioItem.Builder();
				itemBuilder.uri = files[i];
				itemBuilder.title = titles[i];
				itemBuilder.description = descriptions[i];
				// An unknown type name makes valueOf throw IllegalArgumentException out of this
				// method, with the status still LOADING.
				itemBuilder.type = AudioItem.Type.valueOf(types[i]);
				items.add(itemBuilder.build());
			}
			// The timestamp is set only when every track was added.
			timestamp = System.currentTimeMillis();
			status = Status.LOADED;
			return this;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Null when the tracks could not be added.
		 */
		Playlist build() {
			// Only FAILED gives null; a CANCELLED or LOADING builder still builds a playlist.
			if( status == Status.FAILED ) {
				return null;
			}
			if( state == State.RUNNING ) {
				state = State.DONE;
			}
			return new Playlist(this);
		}
	}

	/*
		Serializer - writes a playlist to a JSON file with the time it was saved, and reads it
		back.
	 */
	static final class Serializer {

		enum State { READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a cancel from another thread is seen mid-loop by write and read.
		 */
		volatile State state;
		/**
		 * Set by write to the time of writing, and by read to the stored time.
		 */
		long savedTimeMillis;
		private Playlist playlist;
		private Builder read;

		Serializer() {
		}

		Serializer(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				savedTimeMillis = System.currentTimeMillis();
				// An org.json put with a null value removes the key, and read's optString(name,
				// null) then gives null again, so null fields survive a round trip.
				json.put("savedTime", savedTimeMillis);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("extras", playlist.extras);
				json.put("source", playlist.source);
				json.put("className", playlist.className);
				json.put("folder", playlist.folder);
				json.put("loadMode", playlist.loadMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for( AudioItem item : playlist.items ) {
					// Nothing has reached the stream yet at this point, because the JSON is
					// written only once it is complete.
					if( isCancelled() ) {
						throw new IOException("Cancelled");
					}
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					items.put(entry);
				}
				json.put("items", items);
				// The whole document goes out in one write as UTF-8 bytes.
				out.write(json.toString().getBytes("UTF-8"));
			} catch( JSONException e ) {
				// JSON errors reach the caller as IOException, the same as stream errors.
				throw new IOException(e);
			}
		}

		/**
		 * A file that is not a saved playlist leaves the state FAILED.
		 */
		void read(Context context, String filename) throws IOException {
			// Each read starts by setting the state to READING.
			state = State.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				FileUtils.copy(in, bytes);
			} catch( IOException e ) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// Optional text keys that are missing come back as null.
				Builder builder = new Builder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.artwork = json.optString("artwork", null);
				builder.extras = json.optString("extras", null);
				builder.source = json.optString("source", null);
				builder.className = json.optString("className", null);
				builder.folder = json.optString("folder", null);
				// The mode, timestamp, index, items and savedTime keys are required; if one is
				// missing the JSONException marks the read FAILED.
				builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.timestamp = json.getLong("timestamp");
				builder.currentIndex = json.getInt("currentIndex");
				JSONArray items = json.getJSONArray("items");
				builder.items = new ArrayList<AudioItem>(items.length());
				// A cancel ends the loop early, but the builder is still stored with the tracks
				// read so far.
				for( int i = 0; i < items.length() && !isCancelled(); i++ ) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = entry.getString("uri");
					itemBuilder.title = entry.getString("title");
					itemBuilder.description = entry.getString("description");
					itemBuilder.type = AudioItem.Type.valueOf(entry.getString("type"));
					// Each entry must carry all seven keys, or the whole read fails.
					itemBuilder.artist = entry.getString("artist");
					itemBuilder.album = entry.getString("album");
					itemBuilder.year = entry.getString("year");
					builder.items.add(itemBuilder.build());
				}
				builder.status = Builder.Status.LOADED;
				savedTimeMillis = json.getLong("savedTime");
				read = builder;
				// Only READING moves to DONE, so a cancel made during the read stays visible as
				// CANCELLED.
				if( state == State.READING ) {
					state = State.DONE;
				}
			} catch( JSONException | IllegalArgumentException e ) {
				if( state == State.READING ) {
					state = State.FAILED;
				}
			}
		}
	}
}
