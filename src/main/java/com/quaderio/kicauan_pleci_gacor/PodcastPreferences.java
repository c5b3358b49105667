package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app plays everything with its own player. */
    public static PlayerType getPlayerType(Context context) {
        // The context is unused, and every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
