/*
 * Broadcast receiver with an Audio75010 field whose onReceive does nothing with any broadcast.
 */
package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver
extends BroadcastReceiver {

    Audio75010 activity;

    @Override public void onReceive(Context context, Intent intent) {
        // Nothing to do.
    }

}
