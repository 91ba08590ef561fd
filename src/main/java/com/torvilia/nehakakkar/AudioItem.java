/*
 * A playlist track, passed between components as a Parcelable. matches and same compare only kind,
 * uri and title; description, artist, album and year are ignored. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.torvilia.nehakakkar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its uri is an asset path (relative to the playlist's folder), or the URL
 * of a remote file or of a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track, named in the _track_types string arrays by its lower-case name. */
	public enum TrackType
	{
		/** An audio file among the app's assets */
		ASSET,
		/** An audio file at a URL, which can be downloaded */
		FILE,
		/** A live stream at a URL */
		LIVE,
		/** An asset folder, expanded into one ASSET track per file (see Playlist.isExpandable) */
		FOLDER;

		public boolean isLiveStream()
		{
			return this == LIVE;
		}

		static TrackType parse(String name)
		{
			// Trims and upper-cases with Locale.ROOT, so " live " gives LIVE whatever the device
			// language. An unknown name throws IllegalArgumentException from valueOf.
			return TrackType.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A track that stands for no track: no row is current when it is the current item. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** An asset track's path among the assets: its uri under the playlist's folder, if it has one. */
	public String getAssetPath(String folder)
	{
		// A null or empty folder gives the bare uri. Folder music with uri a.mp3 gives
		// music/a.mp3.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Only remote files that are not live can be downloaded. */
	public boolean isDownloadable()
	{
		return type == TrackType.FILE;
	}

	/** True for a track at a URL, which a share text names. */
	public boolean isStream()
	{
		return type == TrackType.FILE || type == TrackType.LIVE;
	}

	/** The same track: same kind, address and title. */
	public boolean matches(AudioItem other)
	{
		// TextUtils.equals treats two nulls as equal, so two same-kind items with null uri and
		// title match.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	/** Both missing, or the same track. */
	public static boolean same(AudioItem a, AudioItem b)
	{
		// a == b covers two nulls. A null a with a non-null b gives false, and a null b fails
		// inside matches.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the three readString calls take uri,
			// title and description in writeToParcel's order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
