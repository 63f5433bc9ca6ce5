package com.garvevik.bell;

import android.app.Activity;
import android.content.Context;

/**
 * Names of the app's screens for their action bars.
 */
public class ScreenNameProvider {

    /**
     * A screen is named by its activity's label; any other context by the app's name.
     */
    public String getScreenName(Context context, String screen) {
        // The screen argument is not read; only the kind of context decides the name.
        if (context instanceof Activity) {
            return ((Activity)context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }
}
