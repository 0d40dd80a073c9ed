package com.peldadex.developer.app;

/**
 * Fills the player's details fields from fetched track info and shows the details dialog; a null
 * result gives empty texts.
 */
final class TrackInfoCallback implements DetailsCallback {
    final Audioplayer_1620229194_96f3be601b outer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1620229194_96f3be601b outer,
                      AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear together.
        outer.removeDialog(3);
        outer.stopDetailsLoading();
        outer.detailsTitle = item.title;
        if ((trackInfo != null)) {
            outer.detailsSummary = trackInfo.summary;
            outer.detailsNotes = trackInfo.notes;
            outer.detailsCredits = trackInfo.credits;
        } else {
            outer.detailsSummary = "";
            outer.detailsNotes = "";
            outer.detailsCredits = "";
        }
        outer.detailsExtra = "";
        outer.detailsLocation = item.location;
        outer.updateDetailsText();
        // detailsReady is set only after the text is updated, so the dialog shows complete
        // details.
        outer.detailsReady = true;
        outer.resetDetailsViews();
        outer.showDialog(2);
    }
}
