/*
 * Reads the tags of the first asset descriptor handed to the task through readTags and passes the
 * result to the callback given at construction.
 */
package com.peldadex.developer.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packaged in the app's assets.
 */
public class AssetUrlTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DetailsCallback callback;

    public AssetUrlTask(DetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the descriptor once reading ends, whether it succeeds or
        // throws.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A failed read yields null, which onPostExecute still hands to the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
