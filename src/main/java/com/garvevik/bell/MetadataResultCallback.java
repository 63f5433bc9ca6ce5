package com.garvevik.bell;

import android.os.Handler;
import android.os.Looper;

/**
 * Takes a file's tags from its AssetMetadataTask or RemoteMetadataTask to the track info dialog:
 * each tag found replaces the item's own title, artist, album or year. Tags that cannot be read end
 * the fetch with the error dialog.
 */
public class MetadataResultCallback {

    private final Audio75010 activity;
    private final AudioItem item;

    public MetadataResultCallback(Audio75010 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with the title, artist, album and year tags (each null when
     * absent), or null when the file could not be read.
     */
    void onResult(String[] tags) {
        if (tags != null) {
            // A new item is built. Its uri, description and track type are carried over, and each
            // null or empty tag keeps the item's own value.
            final AudioItem taggedItem =
                new AudioItem(this.item.getUri(),
                              orElse(tags[0], this.item.getTitle()),
                              orElse(tags[1], this.item.getArtist()),
                              orElse(tags[2], this.item.getAlbum()),
                              orElse(tags[3], this.item.getYear()),
                              this.item.getDescription(),
                              this.item.getTrackType());
            this.activity.loadTrackInfo(taggedItem, StreamMetadata.none());
        }
        else {
            // Both fields are cleared first, so the fetch is over before the error is shown.
            this.activity.infoTask = null;
            this.activity.gettingTrackInfoItem = null;
            // The error is posted rather than run now, so it shows after this callback has
            // returned.
            new Handler(Looper.getMainLooper()).post(new PostErrorRunnable(this.activity, this.item));
        }
    }

    private static String orElse(String tag, String value) {
        // Example: a tag of "" or null gives value, and "Live" gives "Live".
        return (tag != null && tag.length() > 0 ? tag : value);
    }
}
