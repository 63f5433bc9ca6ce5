package com.garvevik.bell;

/**
 * Turns the status changes of the service's own map into broadcasts to clients.
 */
public class CacheMapListener implements CacheListener {

    private final AudioCacheService service;

    public CacheMapListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        // Every change is forwarded as it is, with no filtering, so clients see each status
        // change.
        service.broadcastStatusChange(fromUri, status);
    }
}
