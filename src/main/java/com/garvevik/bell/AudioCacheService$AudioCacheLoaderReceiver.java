package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the AudioCacheLoader service
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvevik.bell.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            // Only the file currently being loaded is accepted. Stale or unknown results are
            // ignored, and no flags are cleared for them.
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.cacheFileName = filename;
                // This replaces the whole map. Any unsaved changes in the previous map are
                // discarded, which is why requestLoad saves first. A missing extra would make
                // cache null and the next line throw.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.garvevik.bell.extra.AUDIO_CACHE");
                if (filename.equals(this.service.pendingLoadFileName)) {
                    this.service.pendingLoadFileName = "";
                }
                this.service.cache.setListener(new LoaderMapListener(this));
                this.service.broadcastLoaded(filename);
                // The loading state is cleared after broadcasting. A client that reacts by calling
                // startLoading with the same file during the broadcast would still be filtered
                // out.
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
        else if ("com.garvevik.bell.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
        else if ("com.garvevik.bell.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFileName)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
