package com.garvevik.bell;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri. The result goes to the callback: the title,
 * artist, album and year tags, or null when they cannot be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, String[]> {

    private final MetadataResultCallback callback;

    public RemoteMetadataTask(MetadataResultCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that reads a network uri.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // The retriever is released on every path, including failure, since it holds native
            // resources.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // AsyncTask runs this on the UI thread, so the callback may touch views.
        this.callback.onResult(tags);
    }
}
