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
        // The progress dialog is removed before the track info dialog is shown, so both never appear together.
        outer.removeDialog(Audioplayer_1620229194_96f3be601b.PROGRESS_DIALOG_ID);
        outer.stopDetailsLoading();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // showingTrackInfo is set only after the fields are filled, so the dialog, which fills
        // its views when it is shown, shows complete details.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audioplayer_1620229194_96f3be601b.TRACK_INFO_DIALOG_ID);
    }
}
