package com.garvevik.bell;

/**
 * How the audio service plays its tracks.
 */
public enum PlayerType {
    /**
     * STREAM is the only way of playing.
     */
    STREAM
}
