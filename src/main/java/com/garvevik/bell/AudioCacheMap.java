/*
 * Holds one cache entry per remote uri, in the order the entries were first set. Reads of an
 * unknown uri return an empty item without storing it, while every setter creates the entry
 * through entry(). Only a status change that differs from the stored one reaches the listener, and
 * it is called while the map's lock is held. The JSON form and the Parcel form carry the same five
 * fields in the same order. fromJson and CREATOR fill the map directly, so no listener hears about
 * entries restored that way.
 */
package com.garvevik.bell;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per remote uri. The setters create the entry when it is absent,
 * and the listener is told when an entry's status changes. It goes to and from AudioCacheSaver and
 * AudioCacheLoader as a Parcelable, and is stored in a file as JSON. The methods are synchronized
 * because the saver reads the map on its worker thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so toJson and writeToParcel list entries in the order
     * they were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself; each caller is a synchronized setter and already holds the lock.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public synchronized CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The file a download is written to before it is renamed to the path.
     */
    @Override
    public synchronized String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // Example: a path of "/c/x.mp3" gives "/c/x.mp3.tmp", and a path of length 0 gives "".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback item is not put into the map, so reads never add entries.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own cache folder on external storage, which needs no Context.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.garvevik.bell/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        entry(fromUri).path = toPath;
    }

    @Override
    public synchronized void setFlag(String fromUri, boolean flag) {
        entry(fromUri).cached = flag;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public synchronized void setItemState(String fromUri, int progress, CacheStatus status) {
        // The progress is stored without notifying anyone; only the status part can reach the
        // listener.
        entry(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheStatus status) {
        CacheItem item = entry(fromUri);
        // Setting the same status twice calls the listener once. For example, DOWNLOADING then
        // DOWNLOADING again calls it only the first time.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * A file in the cache folder named after the uri (a name-based UUID), with the uri's file
     * extension.
     */
    @Override
    public String createPath(String fromUri) {
        // The name-based UUID is derived from the uri's bytes, so the same uri always maps to the
        // same file name.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getCacheDirPath(), name).getPath();
    }

    /**
     * The map as the text of a cache file.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                      .put("uri", entry.getKey())
                      .put("path", item.path)
                      .put("cached", item.cached)
                      .put("progress", item.progress)
                      .put("status", item.status.name()));
        }
        // The result has the form
        // {"items":[{"uri":…,"path":…,"cached":…,"progress":…,"status":"NAME"}]}.
        return new JSONObject().put("items", array).toString();
    }

    public static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A uri that occurs twice keeps the later entry. A status name that CacheStatus does
            // not know makes valueOf throw IllegalArgumentException rather than JSONException.
            map.items.put(item.getString("uri"),
                          new CacheItem(item.getString("path"), item.getBoolean("cached"),
                                        item.getInt("progress"),
                                        CacheStatus.valueOf(item.getString("status"))));
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are needed.
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count goes first so that createFromParcel knows how many five-field records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // The boolean travels as 1 or 0; the reader treats any non-zero value as true.
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
        new Parcelable.Creator<AudioCacheMap>() {
            @Override
            public AudioCacheMap createFromParcel(Parcel in) {
                AudioCacheMap map = new AudioCacheMap();
                for (int count = in.readInt(); count > 0; count--) {
                    // Java evaluates arguments left to right, so the path, the cached flag, the
                    // progress and the status are read in exactly the order writeToParcel wrote
                    // them.
                    map.items.put(in.readString(),
                                  new CacheItem(in.readString(), in.readInt() != 0, in.readInt(),
                                                CacheStatus.valueOf(in.readString())));
                }
                return map;
            }

            @Override
            public AudioCacheMap[] newArray(int size) {
                return new AudioCacheMap[size];
            }
        };
}
