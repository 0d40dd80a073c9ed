package com.peldadex.developer.app;

/**
 * Shows the details dialog with only the title and location, clearing every other details field.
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
        outer.removeDialog(3);
        outer.stopDetailsLoading();
        // Views are reset before the fields are filled, unlike TrackInfoCallback, which resets
        // after.
        outer.resetDetailsViews();
        outer.detailsTitle = item.title;
        outer.detailsSummary = "";
        outer.detailsNotes = "";
        outer.detailsCredits = "";
        outer.detailsExtra = "";
        outer.detailsLocation = item.location;
        outer.updateDetailsText();
        outer.detailsReady = true;
        outer.showDialog(2);
    }
}
