package com.peldadex.dev.app;

/**
 * Fills the details dialog for one item once track info arrives; missing info becomes empty
 * fields.
 */
final class AudioItemDetailsCallback implements DetailsCallback {

	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemDetailsCallback(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 with the details is shown.
		owner.removeDialog(3);
		
		owner.resetDetails();
		owner.detailTitle = item.title;
		if (trackInfo != null) {
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailYear = trackInfo.year;
		}
		else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailYear = "";
		}
		owner.detailComment = "";
		owner.detailDescription = item.description;
		owner.refreshDetails();
		// The ready flag is set after the fields are filled and refreshed, so nothing sees it true
		// with stale details.
		owner.detailsReady = true;
		owner.prepareDetailsDialog();
		owner.showDialog(2);
	}

}
