package com.garvevik.bell;

/**
 * What the audio cache keeps for each remote uri: the path of its local copy, whether that copy is
 * complete, the playback progress and the download status.
 */
public interface CacheStore {

    /**
     * Every method is keyed by the remote uri, the same value Playlist.getItemKey returns.
     */
    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setPath(String fromUri, String toPath);

    void setFlag(String fromUri, boolean flag);

    void setProgress(String fromUri, int progress);

    /**
     * Sets both progress and status in one call instead of two.
     */
    void setItemState(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    String createPath(String fromUri);
}
