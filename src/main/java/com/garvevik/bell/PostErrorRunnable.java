package com.garvevik.bell;

/**
 * Ends a track info fetch that failed: the progress dialog (3) goes and the error dialog (0)
 * shows.
 */
public class PostErrorRunnable implements Runnable {

    private final Audio75010 activity;

    /**
     * The item is the one whose fetch failed; the error dialog does not name it.
     */
    public PostErrorRunnable(Audio75010 activity, AudioItem item) {
        super();
        // The item is not kept.
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removed rather than dismissed, so the next fetch creates and prepares its progress
        // dialog anew.
        this.activity.removeDialog(3);
        this.activity.showDialog(0);
    }
}
