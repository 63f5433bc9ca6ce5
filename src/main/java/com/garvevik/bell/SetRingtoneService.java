/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, asset folder
 * and ringtone type extras, maps the type to a public folder, and builds a file name from the
 * title and the extension in the uri. It then copies the sound in through the media store, writing
 * the file itself before Android 10, and sets the new row's uri as the default sound of that type.
 * The action stays ERROR unless that last step is reached, so every run ends with exactly one
 * broadcast.
 */
package com.garvevik.bell;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track's sound into the public ringtone, notification or alarm folder, adds it to the
 * media store as that type and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * The tag passed to the base class names the worker thread; the same tag marks the log line
     * written on failure.
     */
    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a thrown exception or a null row uri still broadcasts ERROR.
        String action = "com.garvevik.bell.SetRingtoneService.ERROR";
        try {
            final AudioItem item =
                intent.getParcelableExtra("com.garvevik.bell.SetRingtoneService.AUDIO_ITEM");
            final String folder =
                intent.getStringExtra("com.garvevik.bell.SetRingtoneService.AUDIO_FOLDER");
            // An absent extra gives -1, which matches no case and falls to the default branch.
            final int type =
                intent.getIntExtra("com.garvevik.bell.SetRingtoneService.RINGTONE_TYPE", -1);

            final String directory;
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // The catch below logs this, and the broadcast stays ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
            }

            // The file is named after the title, keeping the extension of the item's file name.
            final String fileName = Uri.parse(item.getUri()).getLastPathSegment();
            // Example: a uri ending "sounds/bell.mp3" gives fileName "bell.mp3", dot 4, extension
            // "mp3"; with no dot the extension is "" and the name gets no suffix.
            final int dot = fileName.lastIndexOf('.');
            final String extension = (dot >= 0 ? fileName.substring(dot + 1) : "");
            // A null or empty title falls back to the file name without its extension, "bell" in
            // the example above; a title "A/B: C" becomes the name "A_B_ C.mp3".
            final String title = (item.getTitle() != null && item.getTitle().length() > 0
                                  ? item.getTitle()
                                  : (dot >= 0 ? fileName.substring(0, dot) : fileName));
            // Characters that are not allowed in file names on a FAT card become "_".
            final String name = (title + (dot >= 0 ? "." + extension : ""))
                .replaceAll("[\\\\/:*?\"<>|]", "_");

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            // The extension is lower-cased first, so "MP3" and "mp3" give the same type; an
            // unknown or empty extension yields null from MimeTypeMap.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                       .getMimeTypeFromExtension(extension.toLowerCase(Locale.US)));
            // Exactly one of the three flags is true, matching the type that chose the folder
            // above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                       type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                       type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                       type == RingtoneManager.TYPE_ALARM);

            final ContentResolver resolver = getContentResolver();
            final Uri uri;
            // Asset items are read from the app's assets under the folder; other items are opened
            // as URLs. Opening the stream before either branch lets the finally close it on both.
            final InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.getUri())
                : new URL(item.getUri()).openStream();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // With scoped storage the media store makes the file in the public folder,
                    // and the sound is written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // RELATIVE_PATH takes the same folder name, such as the ringtones one, that
                    // the older branch resolves to a File.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // copy closes this output stream itself.
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // Makes any missing parent folders; an existing folder is left as it is.
                    dir.mkdirs();
                    final File file = new File(dir, name);
                    // The row of an earlier copy goes first, as its path is unique in the store.
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                    // The sound is written before the row is inserted, and the row then gets the
                    // file's path in DATA.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                // Runs whether copy finished or threw; a thrown exception still goes on to the
                // outer catch.
                in.close();
            }

            if (uri != null) {
                // Writing system settings needs the WRITE_SETTINGS permission; a SecurityException
                // here is caught below and the broadcast stays ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.garvevik.bell.SetRingtoneService.RINGTONE_SET";
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not set the sound", e);
        }
        // Sent on every path, success or failure, with the default category.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Moves the data in 8192-byte chunks until read returns -1. Only the output stream is closed
     * here; the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
