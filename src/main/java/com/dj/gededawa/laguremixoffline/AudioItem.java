/*
 * Describes a track by its URI, its texts and its Type, and carries it between components as a
 * Parcelable. Type decides where playback reads from, and only URL items with an http or https URI
 * count as downloadable. Equality covers every field, while the hash uses only the URI; this stays
 * consistent because equal items have equal URIs.
 */
package com.dj.gededawa.laguremixoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a downloadable url or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * The type for a word of the track types array; an unknown word is an asset.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                // Matching ignores case, so "url" and "Url" both give URL.
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem none() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    boolean hasWebUri() {
        return isWebUri(uri);
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isDownloadable() {
        return type == Type.URL && hasWebUri();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    static boolean matches(AudioItem a, AudioItem b) {
        // A null first item never matches, not even another null.
        return a != null && a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the URI keeps equal items in the same bucket; items that differ only in
        // title share a hash but still compare unequal.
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here, since name() on null throws and the reader below needs a
        // valid name for valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; the constructor takes the
            // first three and the rest are assigned afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
