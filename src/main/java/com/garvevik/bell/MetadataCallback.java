package com.garvevik.bell;

/**
 * Takes a live stream's statistics from its UrlMetadataTask to the track info dialog. A stream
 * whose page could not be read is remembered in lastBad7Html and shown without statistics.
 */
public class MetadataCallback {

    private final Audio75010 activity;
    private final AudioItem item;

    public MetadataCallback(Audio75010 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with the statistics, or null when the fetch failed.
     */
    void onMetadata(StreamMetadata meta) {
        if (meta == null) {
            // The uri is recorded first, and the dialog is then loaded with empty statistics
            // instead of null.
            this.activity.lastBad7Html = this.item.getUri();
            meta = StreamMetadata.none();
        }
        this.activity.loadTrackInfo(this.item, meta);
    }
}
