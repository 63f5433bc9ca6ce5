package com.garvevik.bell;

/**
 * Receives the items that an AudioItemLoader loads for the screen.
 */
public class PlaylistLoaderCallback {

    /**
     * The screen that the loaded items are for.
     */
    final Audio75010 activity;

    public PlaylistLoaderCallback(Audio75010 activity) {
        this.activity = activity;
    }
}
