/*
 * Handles the result of a details load for one item: it closes dialog 3, stops the details
 * loading, fills the player's track info fields, and opens dialog 2. The title and description
 * always come from the item; artist, album and year come from the loaded details.
 */
package com.peldadex.developer.app;

/**
 * Fills the track info fields from the loaded details and shows the track info dialog.
 */
final class Audioplayer_1620227915_9f101546d2_TrackInfoCallback implements DetailsCallback {

      final Audioplayer_1620227915_9f101546d2 audioplayer;
      final AudioItem item;

      Audioplayer_1620227915_9f101546d2_TrackInfoCallback(Audioplayer_1620227915_9f101546d2 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);

        audioplayer.stopDetailsLoading();

        // overwriting track info fields
        audioplayer.trackInfoTitle = item.title;
        // When details are null, the fields are set to empty strings, so values from an earlier
        // item never show.
        if (trackInfo != null) {
          audioplayer.trackInfoArtist = trackInfo.artist;
          audioplayer.trackInfoAlbum = trackInfo.album;
          audioplayer.trackInfoYear = trackInfo.year;
        } else {
          audioplayer.trackInfoArtist = "";
          audioplayer.trackInfoAlbum = "";
          audioplayer.trackInfoYear = "";
        }

        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;

        audioplayer.showingTrackInfo = true;

        // Reset before showDialog so the dialog opens scrolled to the top.
        audioplayer.trackInfoScrollY = 0;
        audioplayer.showDialog(2);
      }
}
