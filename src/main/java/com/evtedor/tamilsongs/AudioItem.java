package com.evtedor.tamilsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is a file name relative to the assets folder (or
 * to the playlist's folder); a remote track's uri is an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** The track types of the R.array.*_track_types arrays: "file", "stream" and "playlist". */
    public enum TrackType {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a track type string of the arrays ("file", "stream", "playlist"). */
        public static TrackType parse(String type) {
            // Trimming and Locale.ROOT upper-casing accept " Stream " as well as "stream"; an
            // unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }

        /** The string the arrays and the saved playlists use for this type. */
        @Override
        public String toString() {
            // Locale.ROOT keeps the text the same whatever the device's language is.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A stand-in that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isRemote() {
        // A null uri counts as not remote, and isAsset also rejects null, so an item with a null
        // uri is neither remote nor an asset.
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return uri != null && !isRemote();
    }

    /** A remote file (not a live stream) can be downloaded into the cache. */
    public boolean isDownloadable() {
        // Remote STREAM and PLAYLIST entries are excluded; only a remote FILE can be downloaded.
        return isRemote() && trackType == TrackType.FILE;
    }

    /** True when the other item plays the same media (same uri). */
    public boolean matches(AudioItem other) {
        // A null uri never matches, so two items that both have a null uri do not match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** True when both are null or both are the same entry: same uri, title and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        // Description, artist, album and year are not compared, so entries that differ only in
        // those fields count as the same.
        return a.matches(b) && a.trackType == b.trackType
                && (a.title == null ? b.title == null : a.title.equals(b.title));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one must be
     * made to the other.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // Calling name() requires trackType to be set; the parcel constructor turns the name back
        // into the type with valueOf.
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
