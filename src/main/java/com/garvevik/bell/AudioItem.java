package com.garvevik.bell;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is either a file name under the playlist's folder in the app's
 * assets, or the address of a remote file or live stream.
 */
public class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;
    /**
     * Must not be null: isCacheable and writeToParcel call methods on it.
     */
    private final TrackType trackType;

    public AudioItem(String uri, String title, String artist, String album, String year,
                     String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.trackType = trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    /**
     * An item without a scheme is a bundled sound.
     */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    /**
     * Remote items are worth sharing, as the listener can open them too.
     */
    public boolean isUriShared() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded; a live stream has no end.
     */
    public boolean isCacheable() {
        return isUriShared() && !trackType.isLiveStream();
    }

    /**
     * Two items are the same track when they have the same uri and title.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same; null and an item are not.
            return a == b;
        }
        // Artist, album, year, description and type are not compared.
        return equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return (a == null ? b == null : a.equals(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The type travels by name and is read back with valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR =
        new Parcelable.Creator<AudioItem>() {
            @Override
            public AudioItem createFromParcel(Parcel in) {
                // Arguments are evaluated left to right, matching the order of writeToParcel.
                return new AudioItem(in.readString(), in.readString(), in.readString(),
                                     in.readString(), in.readString(), in.readString(),
                                     TrackType.valueOf(in.readString()));
            }

            @Override
            public AudioItem[] newArray(int size) {
                return new AudioItem[size];
            }
        };
}
