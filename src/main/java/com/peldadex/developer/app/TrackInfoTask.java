package com.peldadex.developer.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup for the track info dialog; the screens keep one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads a track's artist, album and year from the retriever's source, or null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever is released on every path, so callers must not use it afterwards.
        try {
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is caught for IOException as well, since newer platforms declare it.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is held that a failed release could leave behind.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag reads as an empty string.
        return value != null ? value : "";
    }
}
