package com.mivorio.dev665280.app722722;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a file in the app's assets, or a remote file. */
public class AudioItem implements Parcelable {

    /** The kind of track, named in the pages' track type arrays as "stream", "asset" or "file". */
    public enum TrackType {
        LIVE_STREAM("stream"),
        ASSET("asset"),
        REMOTE_FILE("file");

        /** The name the track type arrays use. */
        public final String name;

        TrackType(String name) {
            this.name = name;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type an array names; an unknown name counts as a remote file. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, "");

    /** The stream's or file's address; for an asset, its path relative to the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String imageUrl;
    public TrackType type;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = TrackType.fromName(trackType);
    }

    /** The item no track is the same as. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The same track: the same address. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file that can be downloaded into the audio cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE && isRemote();
    }

    /** The address is a web address, worth sharing. */
    public boolean isRemote() {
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
        out.writeString(type.name);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(imageUrl);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.imageUrl = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
