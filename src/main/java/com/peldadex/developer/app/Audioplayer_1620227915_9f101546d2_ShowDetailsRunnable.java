package com.peldadex.developer.app;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audioplayer_1620227915_9f101546d2_ShowDetailsRunnable implements Runnable {

      final Audioplayer_1620227915_9f101546d2 audioplayer;
      final AudioItem item;

      Audioplayer_1620227915_9f101546d2_ShowDetailsRunnable(Audioplayer_1620227915_9f101546d2 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
      }


      @Override
      public final void run() {
        // Dialog 3 is closed and the details loading stopped before any field changes, as in the
        // details callback.
        audioplayer.removeDialog(3);

        audioplayer.stopDetailsLoading();

        // Unlike the details callback, the scroll is reset here before the item values are set.
        audioplayer.trackInfoScrollY = 0;
        audioplayer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so no value from an earlier track shows
        // with this item.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;

        // The flag is set before the dialog opens, as in the details callback.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
      }
}
