package com.peldadex.dev.app;

/**
 * Shows the details dialog with only the item's title and description, with no track info.
 */
final class ShowDetailsRunnable implements Runnable {

	final AudioplayerActivity owner;
	final AudioItem item;

	ShowDetailsRunnable(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}
	
	public final void run() {
		owner.removeDialog(3);
		owner.resetDetails();
		// Here the dialog is prepared before the fields are set, unlike AudioItemDetailsCallback,
		// which prepares it after.
		owner.prepareDetailsDialog();
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailYear = "";
		owner.detailComment = "";
		owner.detailDescription = item.description;
		owner.refreshDetails();
		owner.detailsReady = true;
		owner.showDialog(2);
	}
}
