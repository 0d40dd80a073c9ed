/*
 * Forwards the stream-load result for one AudioItem to the Audioplayer_1620229194_96f3be601b
 * instance, and stores message text of types -3 and -1 in its lastBadHtml field.
 */
package com.peldadex.developer.app;

final class ItemLoadCallback implements StreamTask.LoadCallback {
    final Audioplayer_1620229194_96f3be601b outer;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1620229194_96f3be601b outer,
                     AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        outer.onStreamMetadataReceived(item, result);
    }

    @Override
    public final void onMessage(String message, int messageType) {
        // Other message types are ignored, and a later matching message overwrites the earlier
        // one.
        if (messageType == -3 ||
                messageType == -1) {
            outer.lastBadHtml = message;
        }
    }
}
