package com.quaderio.kicauan_pleci_gacor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the names are the values of the screens' track type arrays. */
    public enum TrackType {
        ASSET, WEB, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track type array; an unknown name is an asset file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) return type;
            }
            return ASSET;
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType;
    }

    public static AudioItem emptyItem() {
        return new AudioItem();
    }

    public boolean hasWebUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET && !hasWebUri();
    }

    /** Web files can be downloaded into the audio cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return hasWebUri() && !trackType.isLiveStream();
    }

    /** The same track: the same URI and title. */
    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
