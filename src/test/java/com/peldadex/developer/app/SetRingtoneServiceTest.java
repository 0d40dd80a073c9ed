/*
 * Runs SetRingtoneService's intent handling on the test thread under Robolectric and checks both
 * the broadcast it answers with and which default sound slot ends up set. setSound subscribes to
 * the service's two broadcasts, builds the service intent with the audio item and ringtone type,
 * and drives create and handleIntent directly. It then idles the main looper so that deliveries
 * posted there reach results before the assertions read it. A local file is expected to become the
 * notification sound alone, and a stream is expected to be refused with the error broadcast and no
 * ringtone set.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> results;

    private void setSound(AudioItem item, int type) {
        // Subscribing comes before the service runs so its broadcasts can be captured; each call
        // replaces the earlier list.
        results = Host.listen(app, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheNotificationSound() throws Exception {
        // Three bytes make an existing, non-empty file; they are not decodable audio, so only the
        // stored URI is checked.
        File track = new File(app.getFilesDir(), "bell.wav");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        setSound(new AudioItem(track.getPath(), "Bell", "", AudioItem.MediaType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefused() {
        setSound(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.MediaType.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
