/*
 * Shows the track info dialog for an AudioItem using only its title and description. It closes the
 * wait dialog, stops details loading, blanks the artist, album, year and shoutcast fields, and
 * sets showingTrackInfo before opening DLG_TRACK_INFO.
 */
package com.peldadex.developer.app;

final class Audioplayer_1620224643_eff0d9562a_ShowDetailsRunnable implements Runnable
{
	final Audioplayer_1620224643_eff0d9562a outer;
	final AudioItem item;

	Audioplayer_1620224643_eff0d9562a_ShowDetailsRunnable(Audioplayer_1620224643_eff0d9562a outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audioplayer_1620224643_eff0d9562a.DLG_WAIT);
		outer.stopDetailsLoading();
		// The scroll is reset before the fields are set, unlike the details callback, which
		// resets it after.
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1620224643_eff0d9562a.DLG_TRACK_INFO);
	}
}
