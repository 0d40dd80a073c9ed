package com.peldadex.developer.app;

import android.widget.Toast;

/**
 * Reports that track info could not be fetched.
 */
final class Audioplayer_1620224643_eff0d9562a_TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1620224643_eff0d9562a outer;

	Audioplayer_1620224643_eff0d9562a_TrackInfoErrorRunnable(Audioplayer_1620224643_eff0d9562a outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// The wait dialog is closed first so it does not stay behind the toast.
		outer.removeDialog(Audioplayer_1620224643_eff0d9562a.DLG_WAIT);
		// The player serves as the toast's Context, and the text is a fixed string, so no error
		// detail reaches the user.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
