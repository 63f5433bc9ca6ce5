package com.garvevik.bell;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map from the file FILENAME in the app's files folder, on a worker thread, and
 * broadcasts LOADED with the map in AUDIO_CACHE (a file not written yet gives an empty map), or
 * ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
        Intent result = new Intent("com.garvevik.bell.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            // With no file yet, the empty map is broadcast as LOADED.
            if (file.exists()) {
                byte[] data = new byte[(int)file.length()];
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    in.readFully(data);
                } finally {
                    // Closed even when readFully fails.
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8));
            }
            result.putExtra("com.garvevik.bell.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            // On failure the AUDIO_CACHE extra is never set, since the exception comes before
            // putExtra.
            result.setAction("com.garvevik.bell.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back in both cases, so a receiver can match the answer to its
        // request.
        result.putExtra("com.garvevik.bell.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
