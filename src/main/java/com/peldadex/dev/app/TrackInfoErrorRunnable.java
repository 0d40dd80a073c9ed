package com.peldadex.dev.app;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

	private final AudioplayerActivity owner;

	TrackInfoErrorRunnable(final AudioplayerActivity audioplayer) {
		this.owner = audioplayer;
	}

	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
