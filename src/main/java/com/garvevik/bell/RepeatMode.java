package com.garvevik.bell;

/**
 * What happens at the end of a track: stop, play it again, or go on through the playlist.
 */
public enum RepeatMode {
    /**
     * The default of a PlaylistBuilder.
     */
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
