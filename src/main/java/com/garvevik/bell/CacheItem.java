package com.garvevik.bell;

/**
 * One entry of the audio cache. AudioCacheMap changes the fields.
 */
public class CacheItem {

    String path;
    /**
     * cached is true only for a complete local copy. progress is the playback position, not the
     * download progress.
     */
    boolean cached;
    int progress;
    CacheStatus status;

    /**
     * Package-private, so only this package builds entries in a chosen state.
     */
    CacheItem(String path, boolean cached, int progress, CacheStatus status) {
        this.path = path;
        this.cached = cached;
        this.progress = progress;
        this.status = status;
    }

    /**
     * An entry with no path, not cached, no progress and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, 0, CacheStatus.NONE);
    }

    public int getProgress() {
        return progress;
    }
}
