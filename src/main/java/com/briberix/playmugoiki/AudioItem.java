package com.briberix.playmugoiki;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The track-types resource array holds these names.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        /** True for a live stream, which has no end and cannot be cached. */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /** An asset path relative to the playlist folder, or a URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    private static final AudioItem EMPTY = new AudioItem();

    /**
     * Builds an item from the values of the track resource arrays; <code>file</code> becomes
     * the item's uri.
     */
    public static class Builder {
        public String file;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }

    AudioItem() {
    }

    /** The one shared item with no fields set. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasWebUrl() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return hasWebUrl() && (type == Type.REMOTE_FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True when both are null, or both have the same uri and type (the texts may differ).
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if ((a == null) || (b == null)) {
            return a == b;
        }
        return EqualsUtil.equal(a.uri, b.uri) && (a.type == b.type);
    }

    /**
     * The last path segment of a uri ("sample.wav" for "http://localhost:8000/sample.wav"),
     * or "" for null.
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.equal(uri, other.uri)
                && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description)
                && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album)
                && EqualsUtil.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {
                uri, title, description, artist, album, year, type });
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString((type == null) ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = (typeName == null) ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
