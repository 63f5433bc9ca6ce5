package com.garvevik.bell;

/**
 * Kind of a playlist track; the names are the values of the track types resource array.
 */
public enum TrackType {
    /**
     * The names must stay equal to the values of the track types resource array.
     */
    FILE,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
