package com.garvevik.bell;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one started intent at a time on a worker thread. The body goes to
 * a temp file that is renamed to TO_PATH when complete. An HTTP error status or a Content-Type in
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the download of its FROM_URI and
 * removes the partial file. Broadcasts DOWNLOADING when the transfer starts, then DOWNLOADED,
 * CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * The uris queued or downloading, each with whether it has been cancelled.
     */
    private final ConcurrentHashMap<String, Boolean> downloads = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel is marked while a download is running.
        String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
        if ("com.garvevik.bell.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // replace marks only a uri that is queued or downloading and not yet cancelled. A
            // cancel for an unknown uri adds no entry.
            downloads.replace(fromUri, false, true);
        } else {
            // Starting a uri again clears an earlier cancel for it that is still pending.
            downloads.put(fromUri, false);
        }
        // CANCEL intents are queued as well and skipped in onHandleIntent, because the mark above
        // has already done their work.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.garvevik.bell.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garvevik.bell.extra.TO_PATH");
        // The body is written to the temp file, so toPath only ever holds a complete download.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.garvevik.bell.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200-299 ends in the ERROR broadcast.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.garvevik.bell.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // DOWNLOADING is sent only after both checks pass, so a refused download gets only
            // ERROR.
            sendBroadcast(result("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADING", fromUri)
                          .putExtra("com.garvevik.bell.extra.TO_PATH", toPath));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read, so a cancel takes effect within one
                // buffer of up to 8192 bytes, once the pending read returns.
                while (!isCancelled(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop may have ended on a cancel rather than at the end of the stream. A cancel
            // made after the last read also lands here.
            if (isCancelled(fromUri)) {
                temp.delete();
                sendBroadcast(result("com.garvevik.bell.FileDownloader.broadcast.CANCELLED", fromUri));
            } else if (temp.renameTo(new File(toPath))) {
                sendBroadcast(result("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADED", fromUri)
                              .putExtra("com.garvevik.bell.extra.TO_PATH", toPath)
                              .putExtra("com.garvevik.bell.extra.AUTOPLAY",
                                        intent.getBooleanExtra("com.garvevik.bell.extra.AUTOPLAY", false)));
            } else {
                throw new IOException("Could not rename " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            // Any failure, including a failed rename, removes the partial file. The message can be
            // null when the exception has none.
            temp.delete();
            sendBroadcast(result("com.garvevik.bell.FileDownloader.broadcast.ERROR", fromUri)
                          .putExtra("com.garvevik.bell.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The entry is removed in every case, so a later cancel for this uri is ignored until
            // the uri is started again.
            downloads.remove(fromUri);
        }
    }

    private boolean isCancelled(String fromUri) {
        // A uri with no entry counts as not cancelled.
        return Boolean.TRUE.equals(downloads.get(fromUri));
    }

    private Intent result(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
        return intent;
    }
}
