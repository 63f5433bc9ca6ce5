package com.garvevik.bell;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map of the AUDIO_CACHE extra as JSON to the file FILENAME in the app's files
 * folder, on a worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.garvevik.bell.extra.AUDIO_CACHE");
        Intent result = new Intent("com.garvevik.bell.AudioCacheSaver.broadcast.SAVED");
        try {
            // MODE_PRIVATE overwrites the whole file on every save.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closed even when the write fails.
                out.close();
            }
        } catch (IOException | JSONException e) {
            // Only IOException and JSONException turn the result into ERROR.
            result.setAction("com.garvevik.bell.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.garvevik.bell.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
