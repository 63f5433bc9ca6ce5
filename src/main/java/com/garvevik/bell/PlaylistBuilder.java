package com.garvevik.bell;

import android.content.Context;

/**
 * Builds an empty playlist for a source; the playlist manager fills it with tracks.
 */
public class PlaylistBuilder {

    private Context context;
    private String source;
    private String owner;
    /**
     * A playlist built without the mode setters gets manual advance, sequential order and no
     * repeat.
     */
    private AdvanceMode advanceMode = AdvanceMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistBuilder(Context context) {
        this.context = context;
    }

    public PlaylistBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setAdvanceMode(AdvanceMode mode) {
        this.advanceMode = mode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
        this.shuffleMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * Null without a source.
     */
    public Playlist build() {
        // Only the source is required; the owner may stay null and is passed on as it is.
        if (source == null) {
            return null;
        }
        return new Playlist(source, owner, advanceMode, shuffleMode, repeatMode);
    }
}
