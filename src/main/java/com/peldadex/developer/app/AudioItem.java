package com.peldadex.developer.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type, taken from the track type string of the resource arrays,
 * tells whether it is a packaged asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum MediaType {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Track type strings: "asset", "file", "remote" and "stream"; anything else is decided by
         * the file: an http(s) URL is a remote file, any other name a packaged asset.
         */
        static MediaType fromTrackType(String trackType, String file) {
            if (trackType != null) {
                for (MediaType type : values()) {
                    // Trimmed and case-insensitive: " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(trackType.trim())) {
                        return type;
                    }
                }
            }
            return isWebUrl(file) ? REMOTE : ASSET;
        }
    }

    /**
     * isSameItem rejects EMPTY on either side, so it matches nothing, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, MediaType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType type;

    public AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** A remote file can be downloaded into the audio cache; a live stream has no end to fetch. */
    public boolean isDownloadable() {
        // A REMOTE item whose URI is not http(s) is not downloadable.
        return type == MediaType.REMOTE && isWebUrl(uri);
    }

    public boolean hasWebUrl() {
        return isWebUrl(uri);
    }

    public boolean isSameItem(AudioItem other) {
        // Same URI and same title, with two null titles counting as equal; a null URI never
        // matches.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        return first != null && first.isSameItem(second);
    }

    static boolean isWebUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        // type must be set before parceling. The order of the writes must match the reads in
        // createFromParcel.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
