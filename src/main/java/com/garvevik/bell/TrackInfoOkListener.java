package com.garvevik.bell;

import android.content.DialogInterface;

/**
 * Ends the showing of the track info dialog (2) when its OK button is pressed.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

    private final Audio75010 activity;

    public TrackInfoOkListener(Audio75010 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clears the flag that ShowInfoRunnable set. Cancelling is handled by
        // TrackInfoDismissListener.
        this.activity.showingTrackInfo = false;
    }
}
