/*
 * Tells the player screens how tracks are played, giving the same STREAM answer whatever context
 * is passed.
 */
package com.evtedor.tamilsongs;

import android.content.Context;

// The playback preferences of the player screens
public class PodcastPreferences {

    /**
     * Tracks are always streamed from their source: PlaybackType.STREAM is the only type this app
     * has.
     */
    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.STREAM;
    }
}
