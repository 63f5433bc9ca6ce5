/*
 * Keeps the Audio75010 playlist in static fields and works on it in an IntentService, so LOAD,
 * EXPAND and SAVE requests run one after another on a single worker thread. Callers put a playlist
 * in with setPlaylist and read it back with getPlaylist. The status field tells where the current
 * request stands, and each outcome is also sent as a broadcast named after it. EXPAND appends to
 * the playlist already held, so one must be present before it runs.
 */
package com.garvevik.bell;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads, expands and saves the Audio75010 playlist in the background, one request at a time. The
 * playlist is handed over through the static setter and getter; each result is broadcast.
 */
public class Audio75010_PlaylistManager extends IntentService {

    /**
     * Volatile because these are written on the worker thread and read by callers on other
     * threads.
     */
    private static volatile Playlist playlist;
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public Audio75010_PlaylistManager() {
        super("Audio75010_PlaylistManager");
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    /**
     * SAVING does not count as working; only LOADING and EXPANDING do.
     */
    public static boolean isWorking(Context context) {
        return status == PlaylistStatus.LOADING || isExpanding(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        final String filename =
            intent.getStringExtra("com.garvevik.bell.PlaylistManager.extra.FILENAME");
        if ("com.garvevik.bell.Audio75010.PlaylistManager.action.LOAD".equals(action)) {
            load(filename,
                 intent.getLongExtra("com.garvevik.bell.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.action.EXPAND".equals(action)) {
            status = PlaylistStatus.EXPANDING;
            try {
                expand(intent);
            }
            catch (RuntimeException e) {
                // A missing array, a length mismatch or an unknown track type.
                status = PlaylistStatus.ERROR_EXPANDING;
                broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
                return;
            }
            status = PlaylistStatus.EXPANDED;
            // With SAVE_AFTER_EXPANDING, save runs before the broadcast below. PLAYLIST_SAVED (or
            // ERROR) therefore goes out before PLAYLIST_EXPANDED, and the status ends as SAVED or
            // ERROR_SAVING rather than EXPANDED.
            if (intent.getBooleanExtra(
                    "com.garvevik.bell.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                save(filename);
            }
            broadcast("PLAYLIST_EXPANDED", null);
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.action.SAVE".equals(action)) {
            save(filename);
        }
    }

    /**
     * A saved copy is used if it is at most maxAge old; a maxAge of 0 takes it whatever its age.
     */
    private void load(String filename, long maxAge) {
        status = PlaylistStatus.LOADING;
        final File file = getFileStreamPath(filename);
        // Example: with maxAge 3600000, a file written 10 minutes ago has an age of 600000 and is
        // read. One written 2 hours ago has an age of 7200000 and gives NOT_LOADED.
        final long age = System.currentTimeMillis() - file.lastModified();
        if (file.exists() && (maxAge == 0 || age <= maxAge)) {
            try {
                // The whole file is read into one array sized by its length, then decoded as
                // UTF-8.
                final byte[] data = new byte[(int)file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                // The loaded playlist replaces whatever playlist was held before.
                playlist = Playlist.fromJson(new String(data, StandardCharsets.UTF_8));
                status = PlaylistStatus.LOADED;
                broadcast("PLAYLIST_LOADED", null);
                return;
            }
            catch (Exception e) {
                // An unreadable copy is rebuilt like a missing one.
            }
        }
        status = PlaylistStatus.NOT_LOADED;
        broadcast("PLAYLIST_NOT_LOADED", null);
    }

    /**
     * Adds one track a file of the arrays; the four arrays must be of the same length.
     */
    private void expand(Intent intent) {
        final Resources res = getResources();
        final String[] files = res.getStringArray(
            intent.getIntExtra("com.garvevik.bell.PlaylistManager.extra.FILES_RES_ID", 0));
        final String[] titles = res.getStringArray(
            intent.getIntExtra("com.garvevik.bell.PlaylistManager.extra.TITLES_RES_ID", 0));
        final String[] descriptions = res.getStringArray(
            intent.getIntExtra("com.garvevik.bell.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
        final String[] types = res.getStringArray(
            intent.getIntExtra("com.garvevik.bell.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
        if (titles.length != files.length || descriptions.length != files.length
            || types.length != files.length) {
            throw new IllegalStateException("Track arrays differ in length");
        }
        // Tracks are appended to the held playlist, so expanding twice adds each track twice.
        final Playlist pl = playlist;
        for (int i = 0; i < files.length; i++) {
            // Index i of the four arrays makes one item; artist, album and year are left null.
            pl.addItem(new AudioItem(files[i], titles[i], null, null, null, descriptions[i],
                                     TrackType.valueOf(types[i])));
        }
    }

    private void save(String filename) {
        status = PlaylistStatus.SAVING;
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(playlist.toJson().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            status = PlaylistStatus.ERROR_SAVING;
            broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
            return;
        }
        status = PlaylistStatus.SAVED;
        broadcast("PLAYLIST_SAVED", null);
    }

    private void broadcast(String name, PlaylistStatus error) {
        // For example, broadcast("ERROR", ERROR_SAVING) sends the action ending in
        // broadcast.ERROR, with "ERROR_SAVING" in the STATUS extra.
        Intent intent = new Intent("com.garvevik.bell.Audio75010.PlaylistManager.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null) {
            intent.putExtra("com.garvevik.bell.PlaylistManager.extra.STATUS", error.name());
        }
        sendBroadcast(intent);
    }
}
