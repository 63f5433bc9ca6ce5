package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the FileDownloader service
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            // This reads service.cache without a null check, so a broadcast that arrives after
            // onDestroy's cache = null would throw. Items not in the map are ignored.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("com.garvevik.bell.extra.TO_PATH");
                // mark the item as downloading
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }
        // This is a separate if and not an else-if, but each action matches only one branch, so
        // the behavior is the same.
        if ("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("com.garvevik.bell.extra.TO_PATH");
                // update the related data after the download is complete
                this.service.cache.setFlag(fromUri, true);
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.garvevik.bell.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("com.garvevik.bell.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                // A cancelled download sends no broadcast to clients, only this status change.
                this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        } else if ("com.garvevik.bell.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.garvevik.bell.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    this.service.broadcastErrorMessage(fromUri, message);
                }
                else {
                    this.service.broadcastError();
                }
            }
        }
    }
}
