/*
 * Handles one intent per call on the IntentService worker thread. It reads the track, an optional
 * asset folder and the sound type from the extras. From API 29 on, it registers the sound with the
 * media store and then writes the copy through the returned uri. Before that, it writes the file
 * first and then registers its path. Every handled intent ends in one local broadcast, with the
 * type always attached and the item added only on success.
 */
package com.peldadex.developer.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it to the shared folder
 * of that kind of sound, registers it with the media store and sets it as the default, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces the extra keys and broadcast actions so they can't clash with other intents'
     * keys.
     */
    private static final String PREFIX = "com.peldadex.dev784404.app13292272.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras, so nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // One result intent serves both outcomes; its action is set only once the outcome is
        // known.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            // Stream items have no file to copy. They fail with a readable message that the
            // receiver gets through EXTRA_ERROR_MESSAGE.
            if (item == null || item.type.isStream()) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // Notification goes to the Notifications folder and alarm to Alarms; any other value,
            // known or not, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // Takes the last path segment, so "sounds/bell.mp3" gives "bell.mp3". A uri with no
            // slash gives lastIndexOf -1, plus 1 is 0, so the whole uri is used.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage takes the file through the media store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the row can't be made, and the file name becomes the
                // error message.
                if (sound == null) {
                    throw new IOException(name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    copyTrack(item, folder, out);
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if it doesn't exist yet, and fails only when it is
                // neither there nor creatable.
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException(target.getParent());
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    copyTrack(item, folder, out);
                }
                // On these versions the media store finds the sound by its file path, so the file
                // must already be written.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException(target.getPath());
                }
            }
            // Sets the system default for the chosen type to the new media-store entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.setAction(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_AUDIO_ITEM, item);
        } catch (IOException | RuntimeException e) {
            result.setAction(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Sent only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1 at the end. Only the input is closed here; the
     * caller owns the output stream.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        try (InputStream in = openTrack(item, folder)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Assets sit under the optional folder, so folder "audio" and uri "bell.mp3" open
     * "audio/bell.mp3". Other items are fetched from their web URL, or else opened as a local file
     * path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        return item.hasWebUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
