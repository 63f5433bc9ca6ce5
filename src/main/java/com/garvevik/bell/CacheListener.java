package com.garvevik.bell;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener {

    /**
     * fromUri is the remote uri that keys the cache item, and status is its new status.
     */
    void onStatusChanged(String fromUri, CacheStatus status);
}
