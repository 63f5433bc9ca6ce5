package com.garvevik.bell;

/**
 * Turns the status changes of a map loaded from file into broadcasts to clients.
 */
public class LoaderMapListener implements CacheListener {

    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoaderMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        // This sends the same broadcast as the service's own map, through the receiver's service.
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
