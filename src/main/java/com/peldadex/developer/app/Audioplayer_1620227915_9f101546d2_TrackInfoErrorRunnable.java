package com.peldadex.developer.app;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audioplayer_1620227915_9f101546d2_TrackInfoErrorRunnable implements Runnable {
      /**
       * The activity closes the dialog and is also the context the toast needs.
       */
      final Audioplayer_1620227915_9f101546d2 audioplayer;

      Audioplayer_1620227915_9f101546d2_TrackInfoErrorRunnable(Audioplayer_1620227915_9f101546d2 audioplayer) {
        this.audioplayer = audioplayer;
      }


      // Closes the pending dialog and shows an error toast.
      @Override
      public final void run() {
        // The pending dialog is closed first so it is not left open behind the toast.
        audioplayer.removeDialog(3);
        // LENGTH_LONG keeps the failure notice on screen longer than the default short toast.
        Toast.makeText(audioplayer,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
