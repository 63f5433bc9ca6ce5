package com.garvevik.bell;

/**
 * Reports the end of a FileDeleteTask on a cached file back to the cache service.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    public void onDeleted() {
        // The flag is cleared before the broadcast, so clients hear of the deletion after the
        // entry has changed.
        service.setFlag(fromUri, false);
        service.broadcastDeleted(fromUri, path);
    }

    public void onFailed(String message) {
        // On failure the entry is left as it was. Only the message is broadcast, and it is keyed
        // by path, not uri.
        service.broadcastErrorMessage(path, message);
    }
}
