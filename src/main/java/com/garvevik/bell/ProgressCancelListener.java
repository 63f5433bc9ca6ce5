package com.garvevik.bell;

import android.content.DialogInterface;

/**
 * Stops the track info fetch when its progress dialog (3) is cancelled.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    private final Audio75010 activity;

    public ProgressCancelListener(Audio75010 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The task may already be gone. After cancel, AsyncTask does not call onPostExecute, so a
        // late result is not shown.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
        }
        // Cleared along with infoTask so that a new fetch can start.
        this.activity.gettingTrackInfoItem = null;
        // Forgotten so the next request creates it anew: Robolectric prepares a managed dialog,
        // which starts the fetch, only when it creates it.
        this.activity.removeDialog(3);
    }
}
