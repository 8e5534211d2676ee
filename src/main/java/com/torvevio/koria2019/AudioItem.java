package com.torvevio.koria2019;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: its uri, texts, tags read on expansion, and where it is played from. */
public class AudioItem implements Parcelable {
    /** Where a track comes from; the names are the values of the _track_types arrays. */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {return this == LIVE;}

        /** "asset", "remote" or "live" in any case; null for anything else, so the uri decides. */
        static TrackType fromString(String value) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) return type;
            }
            return null;
        }
    }

    public String uri, title, description, artist, album, year;
    public TrackType type;

    /** A null type is ASSET for a uri without a scheme and REMOTE otherwise. */
    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : (uri != null && uri.contains("://") ? TrackType.REMOTE : TrackType.ASSET);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {return new AudioItem(in);}

        @Override
        public AudioItem[] newArray(int size) {return new AudioItem[size];}
    };

    /** Live streams show their uri, since their title says nothing of what plays. */
    boolean shouldShowUri() {return type == TrackType.LIVE;}

    /** True for the tracks played and opened from the app's assets (folder + "/" + uri). */
    boolean isStream() {return type == TrackType.ASSET;}

    /** True for a remote http(s) file that can be cached; live streams never are. */
    boolean isDownloadable() {
        String lower = uri == null ? "" : uri.toLowerCase();
        return type == TrackType.REMOTE && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    static AudioItem empty() {return new AudioItem("", "", "", TrackType.ASSET);}

    /** Both null, or the same uri ignoring case and a trailing slash. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        String x = normalizeUri(a.uri), y = normalizeUri(b.uri);
        return x == null ? y == null : x.equalsIgnoreCase(y);
    }

    static String normalizeUri(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {return Objects.hash(uri, title, description, artist, album, year, type);}

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
