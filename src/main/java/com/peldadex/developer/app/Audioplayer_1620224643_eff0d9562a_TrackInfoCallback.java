/*
 * Receives fetched TrackInfo for an AudioItem and shows it in the owner's track info dialog. The
 * title and description always come from the item. Artist, album and year come from the response,
 * or are blank when it is null, and the shoutcast field is always cleared.
 */
package com.peldadex.developer.app;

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
		// The wait dialog is closed before the track info dialog is shown.
		outer.removeDialog(Audioplayer_1620224643_eff0d9562a.DLG_WAIT);
		outer.stopDetailsLoading();
		outer.trackInfoTitle = item.title;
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
		outer.showDialog(Audioplayer_1620224643_eff0d9562a.DLG_TRACK_INFO);
	}
}
