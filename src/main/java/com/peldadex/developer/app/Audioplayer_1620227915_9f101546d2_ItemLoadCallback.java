package com.peldadex.developer.app;

/**
 * Load callback for one item's stream info: hands the result to the player's track info display.
 */
final class Audioplayer_1620227915_9f101546d2_ItemLoadCallback implements StreamTask.LoadCallback {
      /**
       * Both references are fixed at construction, so one callback always reports for the same
       * item. A different item needs a new callback.
       */
      final Audioplayer_1620227915_9f101546d2 audioplayer;
      final AudioItem item;

      Audioplayer_1620227915_9f101546d2_ItemLoadCallback(Audioplayer_1620227915_9f101546d2 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
      }

      @Override
      public final void onLoadResult(LoadResult result) {
        // Success hands the result on to showTrackInfo.
        audioplayer.showTrackInfo(item, result);
      }

      @Override
      public final void onMessage(String data, int which) {
        // keep the raw data only for these two error codes
        if (which == -3 || which == -1) {
          // Any other error code drops the data. The last stored value stays until one of these
          // two codes arrives again.
          audioplayer.lastBadHtml = data;
        }
      }
}
