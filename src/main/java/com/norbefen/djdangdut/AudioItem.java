package com.norbefen.djdangdut;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset file name (inside the playlist folder), the URL
 * of a remote file or stream, and the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The spelling is what the AudioNNN_track_types arrays hold.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET("asset"),
        /** A remote audio file: it can be streamed, downloaded and cached. */
        URL("url"),
        /** A live stream: it never ends, so it is never downloaded. */
        STREAM("stream"),
        /** A remote list of tracks (M3U-style text) that the playlist manager expands. */
        PLAYLIST("playlist");

        final String spelling;

        TrackType(String spelling) {
            this.spelling = spelling;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a track type spelling. A missing spelling is guessed from the file: a URL is a
         * remote file, anything else an asset.
         */
        public static TrackType of(String spelling, String file) {
            for (TrackType t : values()) {
                if (t.spelling.equals(spelling)) {
                    return t;
                }
            }
            return isWebLink(file) ? URL : ASSET;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = orEmpty(uri);
        this.type = type;
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.album = "";
        this.artist = "";
        this.year = "";
    }

    /** An item with no track: it stands in where an item is needed but none is playing. */
    public static AudioItem empty() {
        return new AudioItem("", TrackType.ASSET, "", "");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a remote file that ends, i.e. one that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL && isWebLink(uri);
    }

    /** True when the uri is a web link worth appending to the share text. */
    public boolean isShareable() {
        return type != TrackType.ASSET && isWebLink(uri);
    }

    /** Same track: same uri, type and title. An empty item matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null
                && uri.length() > 0
                && uri.equals(other.uri)
                && type == other.type
                && title.equals(other.title);
    }

    /** Null-safe form: false when either item is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    static boolean isWebLink(String s) {
        return s.startsWith("http://") || s.startsWith("https://");
    }

    static String orEmpty(String s) {
        return (s != null) ? s : "";
    }

    @Override
    public String toString() {
        return title + " <" + type + ": " + uri + ">";
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
