/*
 * Holds immutable listener counts, bitrate and title parsed elsewhere. The package-private
 * constructor lets only code in this package build one, and empty() always returns the same
 * zero-filled instance.
 */
package com.evtedor.tamilsongs;

/**
 * A live stream's statistics, as its server's status page (7.html) gives them.
 */
public class LoadResult {
    /**
     * With every count and the status at zero, it also reads as an offline stream with no
     * listeners.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String title;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The one result that stands for "no statistics"; the screens recognise it by identity.
     */
    public static LoadResult empty() {
        // Always the same object and never rebuilt, so a comparison with == against empty() works.
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "".
     */
    public String getTitle() {
        return title;
    }
}
