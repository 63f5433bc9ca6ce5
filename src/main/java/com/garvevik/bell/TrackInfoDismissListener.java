package com.garvevik.bell;

import android.content.DialogInterface;

/**
 * Ends the showing of the track info dialog (2) when it is cancelled, e.g. with the back key.
 */
public class TrackInfoDismissListener implements DialogInterface.OnCancelListener {

    private final Audio75010 activity;

    public TrackInfoDismissListener(Audio75010 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling does not run the OK listener, so the flag is cleared here as well.
        this.activity.showingTrackInfo = false;
    }
}
