package com.peldadex.developer.app;

/**
 * Fills the track info dialog from fetched details, falling back to empty fields.
 */
final class Audioplayer_1620224643_eff0d9562a_TrackInfoCallback implements DetailsCallback
{
	final Audioplayer_1620224643_eff0d9562a outer;
	final AudioItem item;

	Audioplayer_1620224643_eff0d9562a_TrackInfoCallback(Audioplayer_1620224643_eff0d9562a outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo response)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.binding();
		outer.trackInfoTitle = item.title;
		// With a null response, artist, album and year are set to empty so older values are not
		// shown.
		if (response != null)
		{
			outer.trackInfoArtist = response.artist;
			outer.trackInfoAlbum = response.album;
			outer.trackInfoYear = response.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
