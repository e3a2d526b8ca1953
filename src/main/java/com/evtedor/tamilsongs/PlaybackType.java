/*
 * Offers one playback mode only: the player streams its tracks.
 */
package com.evtedor.tamilsongs;

/** How the player plays its tracks (PodcastPreferences.getPlaybackType). */
public enum PlaybackType {
    STREAM
}
