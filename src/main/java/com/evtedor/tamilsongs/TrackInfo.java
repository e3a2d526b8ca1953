/*
 * Holds three tags read from a MediaMetadataRetriever. read must be called after the retriever's
 * data source is set, as RemoteTrackInfoLoader does.
 */
package com.evtedor.tamilsongs;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the file the retriever was given.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each key is read separately, so a missing tag leaves only its own field null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
