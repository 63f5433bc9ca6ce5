package com.garvevik.bell;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells its DeleteCallback how it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;
    private String path;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. It is kept for the failure message.
        path = paths[0];
        return new File(path).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // File.delete also returns false for a file that does not exist, so a missing file is
        // reported as a failure.
        if (deleted) {
            callback.onDeleted();
        } else {
            callback.onFailed("Could not delete " + path);
        }
    }
}
