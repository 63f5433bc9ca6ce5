/*
 * Hands the bound cache service to the screen by unwrapping the local binder into the activity's
 * audioCacheService, and clears the field to null when the connection drops.
 */
package com.garvevik.bell;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the screen to AudioCacheService: sets the activity's audioCacheService while bound.
 */
public class SoundboardServiceConnection implements ServiceConnection {

    private final Audio75010 activity;

    public SoundboardServiceConnection(Audio75010 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService; any other binder
        // throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioCacheService = null;
    }
}
