/*
 * onStartCommand dispatches each command intent. A play for a playlist the service does not hold
 * goes through requestPlaylist, which records the pending id and index and fires the screen's load
 * intent. The playlist managers later call the static onPlaylistLoaded or onPlaylistExpanded
 * hooks, which reach this instance through the static running field and post to the main-thread
 * handler. startItem resets MediaPlayer and prepares the track asynchronously; onPrepared starts
 * it, and onCompletion advances the playlist. setState mirrors the state into the playlist,
 * broadcasts it and moves the service into or out of the foreground.
 */
package com.peldadex.developer.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: packaged assets, files, http URLs and live streams.
 * Screens start it with play, pause, stop, next and previous intents and bind it for its state;
 * it reports each change by local broadcast and, while it plays, runs in the foreground with a
 * notification that reopens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * State broadcasts carry these constants by name() in EXTRA_STATE, so renaming one changes
     * what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.peldadex.dev784404.app13292272.";

    /**
     * Commands sent with startService; onStartCommand compares the intent's action against them.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * PAUSE_IF_PLAYING pauses only while playing; PLAY_IF_PAUSED resumes only a paused track, and
     * only the item in EXTRA_AUDIO_ITEM when one is given.
     */
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    /**
     * Extras of both the command intents and the broadcasts; EXTRA_PLAYER_TYPE and
     * EXTRA_AUDIO_ITEM are read from commands and also written into state broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A single id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService running;

    /** Where, in milliseconds, the next prepared track starts when resuming playback. */
    public int queueIndex;
    /**
     * Set through setResumePlayback; when it is set and queueIndex is above zero, onPrepared seeks
     * to queueIndex before starting.
     */
    private boolean resumePlayback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset, stop or error; pause, seek, position and
     * duration check it so MediaPlayer is not called outside a prepared state.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY or START intent, falling back to the held value when the extra is
     * missing, and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * Used only while no playlist is held; setRepeatMode also writes the playlist's mode, and
     * getRepeatMode prefers the playlist's.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Id of a playlist asked of its manager but not yet delivered; while it is set, onStartCommand
     * does not stop the service even when the state is Stopped.
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives; -1 means the playlist's current track,
     * as in play().
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static hooks can reach this instance; onDestroy clears it only if it
        // still points here.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from API 26; earlier versions build the notification without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play naming another playlist waits for that playlist to load; with no id, or the
            // held playlist's id, the held playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PAUSE.equals(action) || (ACTION_PAUSE_IF_PLAYING.equals(action) && state == PlaybackState.Playing)) {
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlaybackState.Paused && (item == null || item.isSameItem(currentItem))) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The new current track starts only when advance reports a move; otherwise playback is
            // left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() runs only on a non-empty playlist, and the track it leaves current is
            // then started.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        }
        // A command that leaves nothing to play, such as a pause with nothing playing, does not
        // keep the service running; a bound screen still does.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        // Drops playlist hand-offs still posted, so none runs against a destroyed service.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * A play request for another screen's playlist: that playlist's manager is asked to load it,
     * and the track plays once the loaded playlist reaches onPlaylistLoaded.
     */
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        // The index is kept for takePlaylist, which plays it once the playlist with this id
        // arrives.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The screen's title shows as the now-playing text while the playlist loads.
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null) {
                // Sending the pending intent asks the playlist's manager to load; without one,
                // nothing is sent and the request stays pending.
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent can never deliver the playlist, so the pending id is cleared and
            // the screens get an error broadcast.
            pendingPlaylistId = null;
            broadcastError(e.toString());
        }
    }

    /** A playlist manager loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** A playlist manager expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(final Playlist loaded) {
        // Read once into a local so the posted task works on the same instance even if the field
        // changes meanwhile.
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        // Posting moves the hand-off to the main thread, where the rest of the service's state is
        // changed.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the requested playlist starts playing; e.g. with "X" pending, a loaded "Y"
                // is kept only when no playlist is held, and it then waits for a play command.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                } else if (service.playlist == null) {
                    service.playlist = loaded;
                }
            }
        });
    }

    /** Plays the track at index, or the current one for -1; a paused current track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index outside the playlist falls back to the current one, or to 0 when the current
        // index is below 0; e.g. play(-1) with current index 3 plays track 3.
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Asking again for the prepared track does not restart it: a paused one resumes and a
        // playing one continues.
        if (prepared && item.isSameItem(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startItem(item);
    }

    private void startItem(AudioItem item) {
        if (player == null) {
            // The player is created once and reused for every track; its listeners are set only
            // here.
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        // reset returns the player to idle so a new source can be set, even mid-track; prepared
        // stays false until onPrepared.
        player.reset();
        prepared = false;
        currentItem = item;
        setNowPlayingText(item.title != null ? item.title : item.uri);
        // Screens learn of the new track before it is prepared, so they can show its title while
        // it loads.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            if (item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder, e.g. folder "music" and
                // uri "a.mp3" open "music/a.mp3"; with no folder, the uri alone.
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // the try-with-resources closes it right after.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast and the foreground notification shown before the asynchronous
            // prepare, which ends in onPrepared or onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure opening or setting the source ends in Stopped, with an error naming the
            // track's title.
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // queueIndex is read here as milliseconds; at zero or below, the track starts from its
        // beginning.
        if (resumePlayback && queueIndex > 0) {
            mediaPlayer.seekTo(queueIndex);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end, playback moves on by the repeat mode; a live stream that ends stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Streams stop at their end; other tracks go on to the playlist's new current item only
        // when advance reports one, and otherwise playback stops.
        if (playlist != null && currentItem != null && !currentItem.type.isStream() && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        prepared = false;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Each finished seek, including the resume seek in onPrepared, broadcasts the new
        // position.
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause arriving while the track is still preparing, or already paused, is ignored.
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Both callers check for Paused first, so the player is prepared here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next track; onDestroy releases
            // it.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries a copy of the state so it can be read from the playlist too.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
        // Stopped leaves the foreground and removes the notification; every other state rebuilds
        // it with the current icon and text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The notification opens the screen whose class name is the playlist's id. */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Paused shows the pause icon and lets the user dismiss the notification; any other state
        // keeps it ongoing.
        builder.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // fromNotification tells the opened screen where it came from; FLAG_UPDATE_CURRENT
            // replaces the extras of an earlier pending intent with request code 0.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the next play command uses it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.type.isStream();
    }

    /** A track is ready: playing or paused. */
    public boolean hasTrack() {
        return prepared;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 with no track ready. */
    public int getPosition() {
        // -1 instead of asking MediaPlayer for a position outside a prepared state.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // A seek before the track is prepared is dropped, not queued.
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, the mode reads as sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters hand out the command actions, so callers can build command intents from the
     * service they hold.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
