/*
 * getPlayerType ignores the context it is given and always returns PlayerType.STREAM, so callers
 * get the same answer every time.
 */
package com.solrivo;

import android.content.Context;

/**
 * Player settings. Streaming from the source is the only player type this app has, so there is
 * nothing to choose from yet.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
