/*
 * Parcelable description of one track: its address, its texts and a TrackType that tells the
 * player how to open it. Items are compared by address and title. They are written to a Parcel
 * field by field, in a fixed order that createFromParcel reads back.
 */
package com.solrivo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a playlist: a bundled sound under the playlist's asset folder, a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types written in the R.array.*_track_types resources.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "remote", "stream" or "playlist", in any case.
         */
        public static TrackType fromName(String name) {
            // The name is trimmed and upper-cased in Locale.US, so locales with other casing
            // rules, such as Turkish dotted i, still map to the constant names. An unknown name
            // throws IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * An address outside the app: a remote file, a stream or a playlist.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * A remote address can be passed on to someone else; a bundled sound cannot.
     */
    public boolean hasShareableUri() {
        return isRemote() && !TextUtils.isEmpty(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // The type and the tag fields are not compared, so two items with the same address and
        // title count as the same track.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.isSameAs(b));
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
        // The type is written by name, so reordering the constants keeps parcels readable, while
        // renaming one makes valueOf fail on read.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly: uri, title, description and type,
            // then artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
