package com.garvevik.bell;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks from one source, with the current track, its saved progress and the
 * play modes. It is saved to and read from JSON by the playlist manager.
 */
public class Playlist {

    private final String source;
    private final String owner;
    private final AdvanceMode advanceMode;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means there is no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    private int progress;

    Playlist(String source, String owner, AdvanceMode advanceMode,
             ShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.source = source;
        this.owner = owner;
        this.advanceMode = advanceMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
    }

    /**
     * Every playlist of this app is built from resource arrays by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Called before playlists are compared; they hold everything that a comparison needs.
     */
    public static void prepare() {
    }

    /**
     * The part of the source before its first '/', e.g. "Audio75010"; the assets of the tracks
     * are in this folder.
     */
    public String getFolder() {
        final int slash = source.indexOf('/');
        // A source without '/' gives an empty folder.
        return (slash == -1 ? "" : source.substring(0, slash));
    }

    public int size() {
        return items.size();
    }

    void addItem(AudioItem item) {
        items.add(item);
    }

    public AudioItem getItem(int index) {
        // An index out of range returns null instead of throwing.
        return (isValidIndex(index) ? items.get(index) : null);
    }

    /**
     * The key under which the audio cache keeps the item: its uri.
     */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return (item == null ? null : item.getUri());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Progress is kept only when the same index is set again, and any other index starts the
        // track from 0.
        if (index != currentIndex) {
            progress = 0;
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.isSame decides the match, and with duplicates the first one wins.
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match, where the first of any duplicates wins.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameSource(Playlist other) {
        return other != null && source.equals(other.source);
    }

    /**
     * True when both hold the same tracks in the same order.
     */
    public boolean isSameContent(Playlist other) {
        // The sizes are compared first, so the loop can index other.items safely.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track; after the last one it wraps only when all tracks repeat. Returns
     * false when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // From -1, with no current track, the next one is the first track.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // Example: with 3 tracks and the current one at 2, ALL_TRACKS gives 0 and every other
            // mode returns false. An empty list always returns false.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = 0;
        }
        setCurrentIndex(next);
        return true;
    }

    /**
     * Moves to the previous track; before the first one it wraps only when all tracks repeat.
     */
    public boolean moveToPrevious() {
        // From -1 the previous index is -2, which wraps to the last track only under ALL_TRACKS.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            previous = items.size() - 1;
        }
        setCurrentIndex(previous);
        return true;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
    }

    /**
     * Keeps the position in milliseconds at which the current track was left.
     */
    public void restoreProgress(int progress) {
        // currentIndex is not touched here. A later setCurrentIndex to another index clears this
        // value.
        this.progress = progress;
    }

    public String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Null fields leave their key out, and fromJson reads a missing key back as null.
        for (AudioItem item : items) {
            array.put(new JSONObject()
                      .put("uri", item.getUri())
                      .put("title", item.getTitle())
                      .put("artist", item.getArtist())
                      .put("album", item.getAlbum())
                      .put("year", item.getYear())
                      .put("description", item.getDescription())
                      .put("trackType", item.getTrackType().name()));
        }
        return new JSONObject()
            .put("source", source)
            .put("owner", owner)
            .put("advanceMode", advanceMode.name())
            .put("shuffleMode", shuffleMode.name())
            .put("repeatMode", repeatMode.name())
            .put("currentIndex", currentIndex)
            .put("progress", progress)
            .put("items", array)
            .toString();
    }

    public static Playlist fromJson(String json) throws JSONException {
        final JSONObject object = new JSONObject(json);
        final Playlist playlist =
            new Playlist(object.getString("source"), object.optString("owner", null),
                         AdvanceMode.valueOf(object.getString("advanceMode")),
                         ShuffleMode.valueOf(object.getString("shuffleMode")),
                         RepeatMode.valueOf(object.getString("repeatMode")));
        final JSONArray array = object.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            playlist.addItem(new AudioItem(item.getString("uri"), item.optString("title", null),
                                           item.optString("artist", null),
                                           item.optString("album", null),
                                           item.optString("year", null),
                                           item.optString("description", null),
                                           TrackType.valueOf(item.getString("trackType"))));
        }
        // Set directly so that setCurrentIndex does not reset progress. The index is not checked
        // against the number of items.
        playlist.currentIndex = object.getInt("currentIndex");
        playlist.progress = object.getInt("progress");
        return playlist;
    }
}
