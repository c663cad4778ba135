package com.Garvalix.CoranRadio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a playlist. The URI is a URL, or for an asset a path under the playlist
 * folder; it keys the audio cache. Items are equal when URI, title and type are.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem ("", "", "", AudioType.REMOTE_FILE,
			null, null, null);

	private final String uri;
	private final String title;
	private final String description;
	private final AudioType type;
	private final String album;
	private final String artist;
	private final String year;

	AudioItem (final String uri, final String title, final String description,
			final AudioType type, final String album, final String artist, final String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = (type == null) ? AudioType.REMOTE_FILE : type;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}

	/** A shared item that is the same as no other. */
	static AudioItem empty () {
		return EMPTY;
	}

	String getUri () {
		return uri;
	}

	String getTitle () {
		return title;
	}

	String getDescription () {
		return description;
	}

	AudioType getType () {
		return type;
	}

	String getAlbum () {
		return album;
	}

	String getArtist () {
		return artist;
	}

	String getYear () {
		return year;
	}

	boolean isAsset () {
		return type == AudioType.ASSET;
	}

	/** Whether the item may be downloaded into the audio cache (callers also exclude streams). */
	boolean isCacheable () {
		return type == AudioType.REMOTE_FILE;
	}

	/** Whether the URI goes with the title in labels and shared text (not for assets). */
	boolean showsUri () {
		return !isAsset ();
	}

	boolean isSameAs (final AudioItem other) {
		return (this != EMPTY) && (other != EMPTY) && equals (other);
	}

	static boolean isSameItem (final AudioItem a, final AudioItem b) {
		return (a != null) && a.isSameAs (b);
	}

	@Override
	public boolean equals (final Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) o;
		return eq (uri, other.uri) && eq (title, other.title) && (type == other.type);
	}

	@Override
	public int hashCode () {
		return ((uri == null) ? 0 : uri.hashCode ()) * 31 + type.hashCode ();
	}

	private static boolean eq (final String a, final String b) {
		return (a == null) ? (b == null) : a.equals (b);
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (final Parcel out, final int flags) {
		out.writeString (uri);
		out.writeString (title);
		out.writeString (description);
		out.writeString (type.name ());
		out.writeString (album);
		out.writeString (artist);
		out.writeString (year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem> () {
		@Override
		public AudioItem createFromParcel (final Parcel in) {
			return new AudioItem (in.readString (), in.readString (), in.readString (),
					AudioType.valueOf (in.readString ()), in.readString (), in.readString (),
					in.readString ());
		}

		@Override
		public AudioItem[] newArray (final int size) {
			return new AudioItem[size];
		}
	};
}
