package com.garvevik.bell;

/**
 * Refreshes the screen's playlist by expanding it again.
 */
public class RefreshRunnable implements Runnable {

    private final Audio75010 activity;

    public RefreshRunnable(Audio75010 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The receiver hides the refresh progress on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
        // status.
        activity.expandPlaylist();
    }
}
