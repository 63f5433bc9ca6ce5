package com.garvevik.bell;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's details for the track info dialog. The
 * activity keeps the running one in infoTask so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the title, artist, album and year tags, in that order and each null when absent, from
     * a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order is fixed: callers read index 0 as the title through index 3 as the year.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * release declares IOException. It is only printed, so a failing release cannot replace the
     * result of the try block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
