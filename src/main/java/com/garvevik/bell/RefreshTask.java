package com.garvevik.bell;

import android.os.AsyncTask;

/**
 * Base of a background refresh of the screen's playlist; the screen cancels a running one when it
 * stops.
 */
public abstract class RefreshTask extends AsyncTask<Void, Void, Void> {
}
