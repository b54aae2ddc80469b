package com.evvolix.musica;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed, as its track-type
 * word in the screen's arrays says.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; one constant per track-type word ("asset", "remote", "live", "podcast"). */
    public enum Source {
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    /** The asset path relative to the playlist's folder, or the URL of a remote file, stream or feed. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    /** The raw track-type word. */
    public String type;
    public Source source;

    AudioItem(String title, String description, String uri, String type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.source = Source.valueOf(type.toUpperCase(Locale.US));
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", "asset");
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file can be downloaded into the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Every item that is not a bundled asset lives at a URL. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** True when both items are there and name the same track. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** False for null and for {@link #empty()}. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && !"".equals(uri) && uri.equals(other.uri) && source == other.source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
