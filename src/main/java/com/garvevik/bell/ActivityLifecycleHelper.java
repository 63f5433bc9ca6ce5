package com.garvevik.bell;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the lifecycle hooks of an ad service, which is not part of this build: the screen
 * calls them as it would call the service, and they do nothing.
 */
public final class ActivityLifecycleHelper {

    /**
     * Only the static hooks are meant to be called.
     */
    private ActivityLifecycleHelper() {
    }

    /**
     * Every hook is empty, so calling them in any order has no effect.
     */
    public static void onCreate(Activity activity, LinearLayout mainLayout) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onRestart() {
    }
}
