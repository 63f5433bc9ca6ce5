package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the AudioCacheSaver service
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvevik.bell.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFileName = "";
                // Saved, cancelled or failed, the pending load still starts. The old cache file
                // may then be left unsaved when the new map replaces it.
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.startLoading(this.service.pendingLoadFileName);
                    // startLoading already clears the pending name when it matches. This line also
                    // clears it when startLoading skipped, so a pending load never stays after a
                    // save result.
                    this.service.pendingLoadFileName = "";
                }
            }
        }
        else if ("com.garvevik.bell.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.startLoading(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        }
        else if ("com.garvevik.bell.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFileName)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                    this.service.startLoading(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        }
    }
}
