package com.garvevik.bell;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the activity's plain dialogs.
 */
public class DialogFactory {

    /**
     * The error dialog (0): says the track info could not be got, with an OK button.
     */
    static Dialog createErrorDialog(Audio75010 activity) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(activity)
            .setMessage(R.string.error_getting_track_info)
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
