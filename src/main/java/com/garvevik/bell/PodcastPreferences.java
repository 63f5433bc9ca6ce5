package com.garvevik.bell;

import android.content.Context;

/**
 * The playback settings of the app.
 */
public class PodcastPreferences {

    /**
     * Every track is played by the audio service's stream player; there is no other to choose.
     */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; the answer is always STREAM.
        return PlayerType.STREAM;
    }
}
