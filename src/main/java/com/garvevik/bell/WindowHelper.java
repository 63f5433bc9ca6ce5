package com.garvevik.bell;

import android.app.Activity;
import android.graphics.PixelFormat;

/**
 * Window setup shared by the app's screens.
 */
public final class WindowHelper {

    /**
     * No instances: the class only holds static helpers.
     */
    private WindowHelper() {
    }

    /**
     * A full colour window, so the background image shows without banding.
     */
    public static void configure(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
