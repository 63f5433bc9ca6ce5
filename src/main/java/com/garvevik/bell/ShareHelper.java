package com.garvevik.bell;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and sharing helpers of the app's screens. The app has one list, at index 0.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * The context is not read; every screen uses list 0.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static void setupActionBar(ActionBar bar, boolean homeAsUp, String title) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
        bar.setTitle(title);
    }

    /**
     * The app's single list keeps the theme's style.
     */
    public static void applyStyle(Context context, ActionBar bar, int listIndex) {
    }

    /**
     * Shows the bar, which a screen may have hidden while it was away.
     */
    public static void updateActionBar(ActionBar bar, int listIndex) {
        // A null bar is ignored.
        if (bar != null) {
            bar.show();
        }
    }

    /**
     * The app's name, used when there is nothing else to share.
     */
    public static String getAppTitle(Context context, int listIndex) {
        // listIndex is not read.
        return context.getString(R.string.app_name);
    }

    /**
     * Home (up) leaves the screen; other items are not handled here.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        // Returns true only for home, so the caller handles every other item.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
