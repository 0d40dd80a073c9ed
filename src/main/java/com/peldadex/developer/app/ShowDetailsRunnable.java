package com.peldadex.developer.app;

/**
 * Shows the details dialog with only the title and description, clearing every other details field.
 */
final class ShowDetailsRunnable implements Runnable {
    final Audioplayer_1620229194_96f3be601b outer;
    final AudioItem item;

    ShowDetailsRunnable(Audioplayer_1620229194_96f3be601b outer,
                        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1620229194_96f3be601b.PROGRESS_DIALOG_ID);
        outer.stopDetailsLoading();
        // The scroll is reset before the fields are filled, unlike TrackInfoCallback, which resets
        // it after.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1620229194_96f3be601b.TRACK_INFO_DIALOG_ID);
    }
}
