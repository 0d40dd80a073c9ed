package com.peldadex.developer.app;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1620229194_96f3be601b outer;

    TrackInfoErrorRunnable(Audioplayer_1620229194_96f3be601b outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audioplayer_1620229194_96f3be601b.PROGRESS_DIALOG_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
