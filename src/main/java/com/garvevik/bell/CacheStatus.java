package com.garvevik.bell;

/**
 * Where a cache item is in its download.
 */
public enum CacheStatus {
    /**
     * NONE is the status of an empty CacheItem.
     */
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
