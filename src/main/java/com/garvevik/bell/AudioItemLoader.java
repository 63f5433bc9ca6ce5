package com.garvevik.bell;

/**
 * Loads audio items for a playlist and hands them to its callback.
 */
public class AudioItemLoader {

    final PlaylistLoaderCallback callback;

    /**
     * The callback is kept as given, null included.
     */
    public AudioItemLoader(PlaylistLoaderCallback callback) {
        this.callback = callback;
    }
}
