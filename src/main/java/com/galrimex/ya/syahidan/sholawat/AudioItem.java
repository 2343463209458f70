/*
 * An immutable track record built through Builder, whose defaults are empty strings and type FILE.
 * equals compares every field, while isSame compares only normalized uris, ignoring case. It
 * parcels its fields in a fixed order and restores the type by its name.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/*
	AudioItem - one track of a playlist: a bundled asset, a local file, a web link or a live
	stream.
 */
final class AudioItem implements Parcelable {

	/**
	 * The names are the values of R.array.Audio281937_track_types.
	 */
	enum Type {
		ASSET,
		FILE,
		URL,
		SHOUTCAST;

		/**
		 * Only SHOUTCAST counts as live; URL is also a web link, but to a file that ends.
		 */
		boolean isLiveStream() {
			return this == SHOUTCAST;
		}
	}

	private static final AudioItem EMPTY = new Builder().build();

	final String uri;
	final String title;
	final String description;
	final Type type;
	final String artist;
	final String album;
	final String year;

	private AudioItem(Builder builder) {
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		type = builder.type;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	boolean isWebLink() {
		// Covers both URL and SHOUTCAST, while isDownloadable covers URL alone.
		return type == Type.URL || type == Type.SHOUTCAST;
	}

	/**
	 * Only a web link to a file can be kept in the audio cache; a live stream never ends.
	 */
	boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * Example: " HTTP://Example.com/a.mp3" gives "http://Example.com/a.mp3".
	 */
	static String normalizeUri(String uri) {
		// Throws on a null uri; isSame checks for null before calling it.
		return Uri.parse(uri.trim()).normalizeScheme().toString();
	}

	/**
	 * Two items are the same track when their uris match after normalizeUri, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null &&
			normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if( this == o ) {
			return true;
		}
		if( !(o instanceof AudioItem) ) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return EqualsUtils.equal(uri, other.uri) && EqualsUtils.equal(title, other.title) &&
			EqualsUtils.equal(description, other.description) && type == other.type &&
			EqualsUtils.equal(artist, other.artist) && EqualsUtils.equal(album, other.album) &&
			EqualsUtils.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		// Equal items always have equal uris, so hashing the uri alone still puts equal items in
		// the same bucket.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			// Reads back the name writeToParcel wrote; an unknown name throws
			// IllegalArgumentException.
			builder.type = Type.valueOf(in.readString());
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			return builder.build();
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	static final class Builder {
		String uri = "";
		String title = "";
		String description = "";
		Type type = Type.FILE;
		String artist = "";
		String album = "";
		String year = "";

		AudioItem build() {
			return new AudioItem(this);
		}
	}
}
