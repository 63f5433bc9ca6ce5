package com.garvevik.bell;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound from its asset file descriptor, which it closes. The result
 * goes to the callback: the title, artist, album and year tags, or null when they cannot be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final MetadataResultCallback callback;

    public AssetMetadataTask(MetadataResultCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and it must not be null.
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Release and close run in finally, so they also happen after a failure.
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // A null result means the tags could not be read.
        this.callback.onResult(tags);
    }
}
