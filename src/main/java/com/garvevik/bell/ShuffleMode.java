package com.garvevik.bell;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
    /**
     * The only order, and the default of a PlaylistBuilder.
     */
    SEQUENTIAL
}
