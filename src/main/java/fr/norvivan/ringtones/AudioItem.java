/*
 * Parcelable value for one track, passed between components. The stream type decides how
 * AudioService opens url, as an asset name or a web address, and whether the cache may download
 * it. Playback compares items by url, title and type only, so two items with different album,
 * artist, year or description still count as the same track.
 */
package fr.norvivan.ringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or a playlist file that
 * is expanded into its entries.
 */
public class AudioItem implements Parcelable {
    public enum StreamType {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Track-type strings of the resource arrays: "remote", "live", "playlist"; anything else is
         * an asset.
         */
        static StreamType of(String type) {
            // e.g. of("live") gives LIVE_STREAM, while of(null) or of("file") gives ASSET.
            return "remote".equals(type) ? REMOTE_FILE : "live".equals(type) ? LIVE_STREAM
                    : "playlist".equals(type) ? PLAYLIST : ASSET;
        }
    }

    /**
     * album, artist and year stay null unless set after construction.
     */
    public String url, title, description, album, artist, year;
    public StreamType stream;

    public AudioItem(String url, String title, String description, StreamType stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public static AudioItem empty() {
        // url, title and description are empty strings rather than null.
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** Remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return stream == StreamType.REMOTE_FILE;
    }

    /** True when the url is a web link rather than an asset name. */
    public boolean hasUrl() {
        // A PLAYLIST item is not counted as having a web link.
        return stream == StreamType.REMOTE_FILE || stream == StreamType.LIVE_STREAM;
    }

    /** Same track content: url, title and stream type. */
    public boolean isSameAs(AudioItem o) {
        return o != null && TextUtils.equals(url, o.url) && TextUtils.equals(title, o.title) && stream == o.stream;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but a null and an item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // stream is written by name, so a null stream throws here; createFromParcel reads the
        // fields back in this exact order.
        out.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The stream is passed as null and set last, so the reads follow the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
