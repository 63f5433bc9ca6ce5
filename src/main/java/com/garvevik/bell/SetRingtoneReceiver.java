/*
 * Listens for the ringtone service's success and error broadcasts for Audio75010, which registers
 * it in onStart and unregisters it in onStop; both outcomes are left without any action here.
 */
package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver
    extends BroadcastReceiver
{

    final Audio75010 activity;

    public SetRingtoneReceiver(Audio75010 act)
    {
        activity = act;
    }

    @Override public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.garvevik.bell.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Ringtone set; nothing to do.
        }
        else if ("com.garvevik.bell.SetRingtoneService.ERROR".equals(action)) {
            // Error; nothing to do.
        }
    }

}
