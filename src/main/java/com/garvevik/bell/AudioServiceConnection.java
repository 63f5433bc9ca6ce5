package com.garvevik.bell;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound audio service to the screen, and takes it away again when the service goes.
 */
public class AudioServiceConnection implements ServiceConnection {

    private final Audio75010 activity;

    public AudioServiceConnection(Audio75010 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be this app's ServiceBinder. Any other binder throws ClassCastException
        // here.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        // The flag is set after the service field, so a true flag comes with a service already in
        // place.
        activity.connected = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.connected = false;
    }
}
