package com.peldadex.dev.app;

/**
 * Passes lookup results for one item back to its activity.
 */
final class AudioItemResultListener implements TrackLookup.ResultListener {

	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemResultListener(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final LookupResult result) {
		owner.handleLookupResult(item, result);
	}

	@Override
	public final void onStatus(final String originalUrl, final int statusCode) {
		// For status codes -3 and -1, the original URL is kept as the resolved URL.
		if (statusCode == -3 || statusCode == -1) {
			owner.resolvedUrl = originalUrl;
		}
	}

}
