package com.garvevik.bell;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog's view to the offset it had when the activity saved its state
 * (0 on a first showing), once the text is laid out.
 */
public class ScrollToBottomRunnable implements Runnable {

    private final Audio75010 activity;
    private final ScrollView scrollView;

    public ScrollToBottomRunnable(Audio75010 activity, ScrollView scrollView) {
        super();
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Scrolls to the saved offset, not to the bottom. ShowInfoRunnable resets the offset to 0
        // for each new showing.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
