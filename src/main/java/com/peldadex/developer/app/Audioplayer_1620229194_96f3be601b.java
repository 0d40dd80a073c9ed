/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and passes playback to a bound AudioService while a bound AudioCacheService tracks
 * downloaded copies. The playlist is built in one of two ways: directly from resource arrays, or
 * through the playlist manager service, which loads, expands and saves a JSON file and reports
 * back with local broadcasts handled by PlaylistManagerReceiver. Playback changes reach the screen
 * through AudioServiceReceiver broadcasts, and through progressRunnable, which polls the service
 * once a second while it plays. The playlist, audioService and cacheService fields are shared by
 * every handler; service connections fill in the service fields, and onStart and onStop create and
 * remove the bindings and receivers. Shuffle and repeat modes are stored in shared preferences and
 * written to both the local playlist and the service's playlist.
 */
package com.peldadex.developer.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action goes through onClick,
 * onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audioplayer_1620229194_96f3be601b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Background pass that compares the cache service's record for each playlist item with the
     * files on disk and with the current playback state, then asks the list to redraw if any
     * record changed. doInBackground reads the activity field with no null check, so that field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and recycler view the task reads and updates; nothing
         * in this class assigns it.
         */
        Audioplayer_1620229194_96f3be601b activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // The cast relies on doInBackground returning a Boolean; the value is true only when
            // at least one cache record was changed.
            boolean updated = (Boolean)o;

            // A task cancelled from onStop must not touch views that may already be detached.
            if (isCancelled())
                return;

            if (updated)
            {
                // Redrawing every row is enough, because each row reads its cache state from the
                // service when it binds.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            boolean isWifi;
            boolean isNetwork;

            // With no playlist or no bound cache service, no record is checked and false is
            // returned.
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Connectivity is read once for the whole pass, so every item in one run is judged
                // against the same Wi-Fi and network state.
                isWifi = NetworkUtils.isWifiConnected();
                isNetwork = NetworkUtils.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // When the service is playing a different playlist, AudioItem.empty() is used
                    // as the current item, so isCurItem is not taken from a track that belongs to
                    // another list.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = (isPlayingPlaylist) ? (activity.audioService.getCurrentItem()) : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every iteration so that a cancel from onStop stops
                    // a long playlist part way through.
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String mediaUrl = item.uri;
                            boolean isCurItem = item.isSameItem(curItem);

                            if (activity.cacheService.hasItem(mediaUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                // A completed record stays complete only while on Wi-Fi and while
                                // its file exists. Example: a complete record whose file was
                                // deleted gets setItemComplete(false), and updated becomes true.
                                if (cacheItem.complete)
                                {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemComplete(mediaUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(mediaUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                // A queued item starts downloading once any network is available,
                                // but only when the item is downloadable and is not a live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isNetwork && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                        activity.cacheService.downloadItem(item.uri);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlayingPlaylist || !isCurItem))
                                {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current item in this playlist gets STREAMING or
                            // PLAYING from isStreaming, or PAUSED; a stopped service leaves the
                            // record's status unchanged.
                            if (isPlayingPlaylist && isCurItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(mediaUrl, (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, playback states are left alone and queued
                    // downloads are not started; only the completeness of downloads is checked.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String mediaUrl = item.uri;
                            if (activity.cacheService.hasItem(mediaUrl))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                if (cacheItem.complete)
                                {
                                    // A complete record that is still valid is skipped; otherwise
                                    // its complete flag is cleared below.
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemComplete(mediaUrl, false);
                                }
                                else
                                {
                                    // Records that are neither complete nor DOWNLOADED are skipped
                                    // by this pass.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemComplete(mediaUrl, true);
                                    else
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the two branches above changed the
                                // record.
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; neither branch
     * changes any state of this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the transport controls from AudioService broadcasts; registered in onStart and
     * removed in onStop through LocalBroadcastManager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list does not overwrite this screen's controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.STATE");
                intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                    {
                        // While a new track is preparing, the title comes from the service, the
                        // pause button is shown, blinking stops, and the seek bar and time go back
                        // to zero so the previous track's position does not stay on screen.
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerUi reads duration and position again and restarts the
                        // one-second polling of progressRunnable.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // In the paused state the current-time text blinks until resetBlink is
                        // called on the next state change.
                        if (blinkTask != null)
                            blinkTask.start();

                        break;
                    }

                    case Stopped:
                    {
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is cleared only when it is not already the no_track text, so
                        // that placeholder stays visible after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the marker for the playing row follows
                // the service. recyclerView is assigned in onCreate and is used here without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlayerUi takes from audioService.getDuration.
                    int seekPosition = intent.getIntExtra("com.peldadex.dev784404.app13292272.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is cleared when the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale now-playing line.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.peldadex.dev784404.app13292272.broadcast.ERROR".equals(action))
            {
                // A null message is ignored and the current title stays.
                String errorMessage = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's results: it takes in a loaded or expanded playlist, starts
     * an expansion when nothing was loaded, and stops the refresh spinner when expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old local one; it is true when the service has no
                // playlist or is playing this screen's list.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the swap because getCurrentRepeatMode and
                // getCurrentShuffleMode fall back to the current playlist field, so the loaded
                // playlist takes on the modes the user already had.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The manager keeps the loaded playlist in static state, which this call reads.
                Playlist localPlaylist = Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's track position is copied onto the new list before the view
                    // refresh, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    // Saved after the modes are applied, so the stored JSON carries the user's
                    // shuffle and repeat settings.
                    savePlaylistState();

                    // When the service was playing the old version of this list, it is moved to
                    // the new object, and the queue index starts again at 0.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    refreshPlayerUi();
                    // A paused session blinks its time again after the UI refresh.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded; expand the playlist from resources
                startPlaylistExpand();
            }
            else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except there is no save, because the expand
                // request asked the manager to save after expanding; the spinner is then stopped.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist localPlaylist = Audioplayer_1620229194_96f3be601b_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not keep turning.
                stopRefreshAnimation();
            }
            else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An unknown status name makes valueOf throw; only ERROR_EXPANDING has a response,
                // which stops the spinner, and other statuses are ignored.
                String statusStr = intent.getStringExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist localPlaylist)
    {
        // Does nothing without a bound service; a null list is never handed to it.
        if ((audioService != null) && (localPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the index matching is skipped and the local
            // list is handed over directly.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // This compares with the playlist field rather than the argument; the two callers
                // in PlaylistManagerReceiver assign the field to the argument first, so both are
                // the same object there.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // For a different playlist, the method returns before setPlaylist, so the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(localPlaylist))
                        return;

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if, in the new list, it points at
                    // the item actually playing. Otherwise the item is found in the new list, first by
                    // identity and then by URL. For example, if the service is at index 4 but its
                    // current item now sits at index 2 locally, index 2 is selected.
                    if ((serviceIndex == -1) || !AudioItem.isSameItem(localPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            serviceIndex = localPlaylist.indexOf(curItem);
                            if (serviceIndex == -1)
                                serviceIndex = localPlaylist.indexOfUri(curItem.uri);
                        }
                        else
                        {
                            // With no current item the index becomes -1, which isValidIndex
                            // rejects, so the local current index stays as it was.
                            serviceIndex = -1;
                        }
                    }

                    // -1, or an index past the end of the new list, leaves the local selection
                    // unchanged.
                    if (localPlaylist.isValidIndex(serviceIndex))
                        localPlaylist.setCurrentIndex(serviceIndex);
                }

                // The playback state is copied so the rows of the new list can show playing or
                // paused.
                localPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(localPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise it
     * resolves the name through cacheService.getFilePath and checks that path on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back to find the track and the action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // A missing item still gets the sound and share entries, but under a generic header
            // and with no track-info entry.
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the enable flag and a phone radio, as reported by
        // hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
            contextMenu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        if (lightColor != -1)
        {
            toolbarColor = lightColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    /**
     * The text shown in the track-info dialog. setStreamTrackInfo or the metadata callbacks fill
     * it, onPrepareDialog displays it, and it survives recreation through onSaveInstanceState and
     * onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A non-null pendingItem tells onCreate that a fetch was under way; onCreate then asks for
        // a playlist with a max age of 0.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read at save time, because the dialog view is rebuilt after
                // recreation and onPrepareDialog scrolls it back.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Vertical offset of the info dialog's scroll view; onPrepareDialog applies it in a posted
     * runnable so it lands after layout.
     */
    int trackInfoScrollY;

    /**
     * The list shown on screen. The PlaylistManagerReceiver handlers replace it with the manager's
     * playlist, and onServiceConnected replaces it with the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheManager audioResourceManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet fetched; onCreate fills it from AppIdProvider.getDefaultId, and the share
     * fallbacks pass it to AppIdProvider.getName.
     */
    int defaultColor = -1;

    /**
     * The last text given to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be overwritten, and it is saved with the instance state.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop; while it is null, context
     * actions start AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in playlistConnection.onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it set.
     */
    private AudioService audioService;

    private View trackInfoView;

    /**
     * Group ids of context-menu entries; onContextItemSelected switches on the group id, and the
     * item id carries the row position.
     */
    private static final int CONTEXT_TRACK_INFO = 6;

    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;

    private static final int CONTEXT_QUEUE_AND_STREAM = 11;
    private static final int CONTEXT_QUEUE_AND_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_RESUME = 14;
    private static final int CONTEXT_PLAY = 15;

    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;

    private static final int CONTEXT_DELETE = 19;

    /**
     * Options-menu ids come from R.id, and they can serve as switch case labels because they are
     * compile-time constants in this module.
     */
    private static final int OPTIONS_REFRESH = R.id.refresh;

    private static final int OPTIONS_SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
    private static final int OPTIONS_SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;

    private static final int OPTIONS_REPEAT_MODE_OFF = R.id.repeat_mode_off;
    private static final int OPTIONS_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
    private static final int OPTIONS_REPEAT_MODE_ALL = R.id.repeat_mode_all;

    private static final int OPTIONS_STOP = R.id.stop;

    private static final int OPTIONS_GOTO_CURRENT = R.id.goto_current_track;

    private static final int OPTIONS_SHARE = R.id.share;

    /**
     * Ids for showDialog. PROGRESS_DIALOG_ID starts a metadata fetch in onPrepareDialog, and
     * TRACK_INFO_DIALOG_ID displays the result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    private Toast toast = null;

    private CacheSyncTask cacheSyncTask;

    /**
     * The sound request code and row that wait on a permission or settings result; -1 means
     * nothing is pending. Every result path puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These codes are both the permission request codes and the choice of sound kind for
     * setAsSound.
     */
    private static final int REQUEST_CODE_PERMISSIONS_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSIONS_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSIONS_STORAGE_ALARM = 3;

    /**
     * Request code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Read again on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The item whose track info is being fetched; non-null means a fetch is running.
     * stopDetailsLoading clears it, and it is saved with the instance state.
     */
    AudioItem pendingItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a stream URI equal to this value as already tried and skips the network
     * fetch; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist must be expanded through the manager. It decides whether the refresh
     * action appears, whether onStop saves the list, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is switched to the shared audio_cache.dat file first, and then the
            // records of the activity-specific file are merged in and that file is removed, so
            // merged records land in the shared file.
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1620229194_96f3be601b_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its reference here; only onStop clears it.
            cacheBound = false;
            audioResourceManager = null;
        }
    };

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound is true after the
     * connection arrives. Checking both in onStart prevents a second bind while the first is still
     * pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    private boolean blinkVisible = false;
    boolean showingTrackInfo;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner request made before the menu item existed; onCreateOptionsMenu then starts it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Each run flips the current-time text between visible and invisible, which gives the blink
     * while paused; resetBlink stops it and makes the text visible again.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? (View.VISIBLE) : (View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created along with the activity, so posted runnables run on the main thread and may touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position to the seek bar and time text, and runs again every 1000 ms
     * while the service is playing; once playback stops it is not scheduled again. A position of
     * -1 shows 0:00, and ProgressBar clamps the negative progress to 0.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Tint colours for the control bar; applyThemeColors replaces them with colours from the theme
     * or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0 once the playlist and the
     * service are both ready, then clears it.
     */
    private boolean needsAutoPlay;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private Playlist.RepeatMode getCurrentRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is no longer in the enum makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file, unlike the per-activity getPreferences file that
        // saveListPosition and restoreListPosition use; it holds only the shuffle and repeat
        // modes.
        return getSharedPreferences("com.peldadex.dev784404.app13292272.AudioActivity", Context.MODE_PRIVATE);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1620229194_96f3be601b));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                // The AutoPlayTrack row from the launch intent wins over needsAutoPlay. Example:
                // with AutoPlayTrack 3 and the service paused on another list, playTrack(3) runs;
                // the value is reset to -1 whether or not it played.
                if (autoPlayTrack >= 0)
                {
                    boolean isNewPlaylist = (!playlist.isSamePlaylist(audioService.getPlaylist()));

                    if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else
                {
                    // Returning early also skips the needsAutoPlay reset below, which is harmless
                    // because the flag is already false here.
                    if (!needsAutoPlay)
                        return;

                    boolean isNewPlaylist = (!playlist.isSamePlaylist(audioService.getPlaylist()));

                    if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                        playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1620229194_96f3be601b_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id that its own layout root declares, instead
            // of taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);

            View musicControlsView = stub.inflate();
            if (musicControlsView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Later methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppIdProvider.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        // On recreation, a non-null saved pendingItem sets gettingTrackInfo; together with
        // showingTrackInfo it asks for a playlist with a max age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service or receiver can supply one.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            boolean fromNotification = false;

            // -1 when the extra is absent, which turns auto-play by row off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives later at PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Audioplayer_1620229194_96f3be601b_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding)
        {
            // Expandability is decided from the track-types and track-files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620229194_96f3be601b_track_types, R.array.Audioplayer_1620229194_96f3be601b_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The normal max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, that is 24 hours; 0
                // is passed instead while track info is showing or being fetched.
                requestPlaylistLoad(((showingTrackInfo || gettingTrackInfo) ? (0L) : (1000L * 60L * 60L * 24L)));
            }
            else
            {
                // A playlist that needs no expansion is built here from the resource arrays
                // without the manager, so the list appears at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1620229194_96f3be601b/playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audioplayer_1620229194_96f3be601b_track_files, R.array.Audioplayer_1620229194_96f3be601b_track_titles, R.array.Audioplayer_1620229194_96f3be601b_track_descriptions, R.array.Audioplayer_1620229194_96f3be601b_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getCurrentShuffleMode();
                trackBuilder.repeatMode = getCurrentRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed now; after recreation the value
            // restored from the Bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620229194_96f3be601b_track_types, R.array.Audioplayer_1620229194_96f3be601b_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown if an expansion is still running from before.
            if (Audioplayer_1620229194_96f3be601b_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Row index from the AutoPlayTrack extra; -1 means none. It is used once and then reset.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that startRefreshAnimation asked for before this menu existed.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // SEQUENTIAL checks the off item; every other mode checks the on item.
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? OPTIONS_SHUFFLE_MODE_OFF : OPTIONS_SHUFFLE_MODE_ON);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                int menuId = OPTIONS_REPEAT_MODE_OFF;
                // OFF, and any mode not listed, check the off item.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        menuId = OPTIONS_REPEAT_MODE_SINGLE;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        menuId = OPTIONS_REPEAT_MODE_ALL;
                        break;
                    }

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case OPTIONS_GOTO_CURRENT:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case OPTIONS_STOP:
                if (audioService != null)
                {
                    // Stop is sent as a start command built from the service's own stop action and
                    // class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case OPTIONS_REFRESH:
            {
                // The scroll position is saved before expanding, so restoreListPosition can come
                // back to it after the list is rebuilt.
                saveListPosition();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case OPTIONS_SHUFFLE_MODE_ON:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }

            case OPTIONS_SHUFFLE_MODE_OFF:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            }

            case OPTIONS_REPEAT_MODE_OFF:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            case OPTIONS_REPEAT_MODE_SINGLE:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case OPTIONS_REPEAT_MODE_ALL:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case OPTIONS_SHARE:
            {
                String shareText = "";

                // The service's track comes first: its title, unless empty or equal to no_track,
                // goes into the listening_to string, followed by a space and the item's URI when
                // it has a web URL. Without a track, the local playlist's selected item is
                // described instead.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasWebUrl())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = getListeningToText(item);
                }

                // When nothing could be described, the app name from AppIdProvider fills the
                // listening_to string.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppIdProvider.getName(this, defaultColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return ((handled) || super.onOptionsItemSelected(menuItem));
    }

    private String getListeningToText(AudioItem item)
    {
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if ((title != null) && (title.length() > 0))
            {
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUrl())
                    title = ((title.length() > 0) ? (title + " ") : title) + item.uri;
                listeningTo = title;
            }
            else
            {
                String mediaUrl = item.uri;
                if ((mediaUrl != null) && (mediaUrl.length() > 0))
                    listeningTo = item.uri;
            }
        }

        return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
    }

    private LocalBroadcastManager localBroadcastManager = null;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Sends the playlist's selected index, or 0 when there is no playlist.
                intent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", ((playlist != null) ? (playlist.getCurrentIndex()) : 0));
                intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is not on this playlist, previous and next only move the local
            // selection, with no playback, and redraw the rows.
            if (!isPlayingPlaylist())
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            // isPlayingPlaylist returned true, so audioService is non-null here.
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.next)
        {
            if (!isPlayingPlaylist())
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The toggle uses the effective mode, so the button and the menu agree even when the
            // preference has not been written yet.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            String text;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Turn shuffle mode on
                mode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                // Turn shuffle mode off
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, text);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    // Turn repeat mode on for current track
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));

                    break;
                }

                case ONE_TRACK:
                {
                    // Turn repeat mode on for all tracks
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));

                    break;
                }

                case ALL_TRACKS:
                {
                    // Turn repeat mode off
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int contextId = menuItem.getGroupId();
        switch (contextId)
        {
            case CONTEXT_RINGTONE:
            {
                if (!ringtoneEnabled)
                    break;

                // Setting a sound needs permission to write system settings first, and then
                // storage permission; canWriteSettings is true before Android M, so older devices
                // skip the settings screen.
                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_CODE_PERMISSIONS_STORAGE_RINGTONE, position);
                else
                    requestWriteSettings(REQUEST_CODE_PERMISSIONS_STORAGE_RINGTONE, position);

                break;
            }

            case CONTEXT_NOTIFICATION:
            {
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_CODE_PERMISSIONS_STORAGE_NOTIFICATION, position);
                else
                    requestWriteSettings(REQUEST_CODE_PERMISSIONS_STORAGE_NOTIFICATION, position);

                break;
            }

            case CONTEXT_ALARM:
            {
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    setSoundWithPermission(REQUEST_CODE_PERMISSIONS_STORAGE_ALARM, position);
                else
                    requestWriteSettings(REQUEST_CODE_PERMISSIONS_STORAGE_ALARM, position);

                break;
            }

            case CONTEXT_SHARE:
            {
                if (!shareEnabled)
                    break;

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String shareText = getListeningToText(item);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppIdProvider.getName(this, defaultColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);

                break;
            }

            case CONTEXT_QUEUE_AND_STREAM:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntent matching ignores extras, so a repeated code could reuse an
                        // earlier intent with the wrong track.
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String fileTitle = item.title;

                        Intent intent = new Intent("com.peldadex.dev784404.app13292272.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", position);
                        intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                            intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_ID", localPlaylist.id);

                        intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1620229194_96f3be601b_PlaylistManager.getActionPrefix());

                        if ((fileTitle != null) && !fileTitle.isEmpty())
                            intent.putExtra("com.peldadex.dev784404.app13292272.extra.TITLE", fileTitle);

                        Intent loadIntent = Audioplayer_1620229194_96f3be601b_PlaylistManager.createLoadIntent(this, "Audioplayer_1620229194_96f3be601b_playlist.json");
                        intent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD start command carrying the URI, the autoplay
                            // flag and the callback.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // getService returned null, so no download is requested.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_QUEUE_AND_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(item.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_CANCEL_DOWNLOAD:
            {
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case CONTEXT_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.peldadex.dev784404.app13292272.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_STOP:
            {
                boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (isPlayingPlaylist && playlist.isItemEnabled(position))
                {
                    audioService.queueIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_PAUSE:
            {
                boolean isPlayingPlaylist = ((playlist != null) && (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (isPlayingPlaylist && playlist.isItemEnabled(position))
                {
                    audioService.queueIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_RESET:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isItemEnabled(position))
                    {
                        audioService.queueIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_RESUME:
            case CONTEXT_PLAY:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? (adapter.getItem(position)) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.peldadex.dev784404.app13292272.extra.TRACK_INDEX", position);
                startService(intent);

                // Setting titleView to null makes refreshPlayerUi's title check pass, so the new
                // track's title replaces the old one.
                titleView = null;
                // When no binding is active, the play intent is also used to bind, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1620229194_96f3be601b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1620229194_96f3be601b/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1620229194_96f3be601b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1620229194_96f3be601b_track_files);
        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1620229194_96f3be601b_track_titles);
        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1620229194_96f3be601b_track_descriptions);
        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1620229194_96f3be601b_track_types);

        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620229194_96f3be601b_playlist.json");
        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylistState()
    {
        Intent intent = new Intent("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.action.SAVE", null, this, Audioplayer_1620229194_96f3be601b_PlaylistManager.class);

        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620229194_96f3be601b_playlist.json");
        Audioplayer_1620229194_96f3be601b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.action.LOAD", null, this, Audioplayer_1620229194_96f3be601b_PlaylistManager.class);

        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.FILENAME", "Audioplayer_1620229194_96f3be601b_playlist.json");
        intent.putExtra("com.peldadex.dev784404.app13292272.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1620229194_96f3be601b_activity_title);
    }

    private void setSoundWithPermission(int requestCode, int position)
    {
        pendingType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingType becomes the request code, so
                                        // onRequestPermissionsResult can tell which sound kind was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audioplayer_1620229194_96f3be601b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audioplayer_1620229194_96f3be601b.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_CODE_PERMISSIONS_STORAGE_RINGTONE:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_CODE_PERMISSIONS_STORAGE_NOTIFICATION:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_CODE_PERMISSIONS_STORAGE_ALARM:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSIONS_STORAGE_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_CODE_PERMISSIONS_STORAGE_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_CODE_PERMISSIONS_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission is granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int res;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    @Override
    protected Dialog onCreateDialog(int paramInt)
    {
        ProgressDialog progressDialog;

        switch (paramInt)
        {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int id)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;

            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling the progress dialog stops a running fetch, clears the pending
                        // item and removes the dialog so that it is created fresh next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(paramInt);
        }
    }

    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog)
    {
        super.onPrepareDialog(paramInt, paramDialog);

        switch (paramInt)
        {
            case TRACK_INFO_DIALOG_ID:
                // Without showingTrackInfo or the inflated view, the dialog keeps its previous
                // contents.
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? (trackInfoTitle) : (getString(R.string.track_has_no_title)));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the newly set description has
                            // been laid out; scrolling earlier could be clamped to a shorter
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            case PROGRESS_DIALOG_ID:
                final AudioItem trackItem = pendingItem;
                // With no item there is nothing to fetch; removal is posted rather than done
                // inside onPrepareDialog while the dialog is being prepared.
                if (trackItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                    break;
                }

                // For live streams a StreamTask fetches the stream's statistics, unless the URI
                // equals lastBadHtml, in which case the info dialog opens at once with
                // LoadResult.empty().
                if (trackItem.type.isStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingItem = trackItem;
                        StreamTask statsTask = new StreamTask(new ItemLoadCallback(this, trackItem));
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    onStreamMetadataReceived(trackItem, LoadResult.empty());
                    return;
                }

                pendingItem = trackItem;
                TrackInfoCallback listener = new TrackInfoCallback(this, trackItem);

                // Bundled assets are read through an asset file descriptor; TrackInfoCallback
                // receives the result for both asset and remote files.
                if (trackItem.isAsset())
                {
                    AssetUrlTask assetTask = new AssetUrlTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String fileName = trackItem.uri;
                        String folder = playlist.folder;
                        // The playlist folder, when non-empty, is put in front of the file name:
                        // folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                        // folder uses the uri as it is.
                        String path = ((folder != null) && !("".equals(folder))) ? (folder + "/" + fileName) : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // If the asset cannot be opened, the fetch state is cleared and
                        // ShowDetailsRunnable is posted for the item.
                        stopDetailsLoading();
                        if (handler != null)
                        {
                            handler.post(new ShowDetailsRunnable(this, trackItem));
                        }
                    }
                    return;
                }

                // Any other item has its tags read from its URI by MetadataTask.
                MetadataTask metadataTask = new MetadataTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{trackItem.uri});
                break;
        }
    }

    void onStreamMetadataReceived(final AudioItem item, final LoadResult result)
    {
        stopDetailsLoading();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info fetch is over: no task runs and no item waits for its info.
     */
    void stopDetailsLoading()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    private void setStreamTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcastText;
        // A result that is the same reference as LoadResult.empty() is treated as no data.
        if ((result != null) && (result != LoadResult.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getStreamName().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamName();
            else
                trackInfoTitle = item.title;

            shoutcastText = new StringBuilder()
                    .append(getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String paramString)
    {
        if (paramString != null)
            if (!paramString.equals(lastBadHtml))
                return true;

        return false;
    }

    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if ((audioService == null) || !isPlayingPlaylist)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service title is applied only when the view is not cached or the title is
                // empty or no_track, so an error message or stream text already shown is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    String trackTitle = audioService.getTrackTitle();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                String progressText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    progressText = TimeFormat.format(position);
                }
                else
                {
                    // A position of -1 means the service has no position, and it is shown as 0:00.
                    position = 0;
                    seekBar.setProgress(position);
                    progressText = "0:00";
                }
                setCurrentTimeText(progressText);

                String durationText;
                int duration = audioService.getDuration();
                // A duration of -1 is shown as 0:00 as well.
                if (duration != -1)
                {
                    durationText = TimeFormat.format(duration);
                }
                else
                {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek; progress set from code also calls this listener
                    // but is skipped. Seeking happens only when the service is playing this list,
                    // while the time text follows the drag in any case.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding with this action and player type 0 is what later lets onServiceConnected
            // hand over the playlist.
            Intent serviceIntent = new Intent("com.peldadex.dev784404.app13292272.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.peldadex.dev784404.app13292272.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too, so cacheConnection switches it to the shared cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // LocalBroadcastManager delivers only broadcasts sent inside this process, and each
        // receiver is registered only if onStop has set it back to null.
        if (audioReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.peldadex.dev784404.app13292272.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.peldadex.dev784404.app13292272.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, stateFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.peldadex.dev784404.app13292272.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.peldadex.dev784404.app13292272.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.peldadex.dev784404.app13292272.Audioplayer_1620229194_96f3be601b.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlayerUi();
    }

    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1620229194_96f3be601b_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // Dropping these lookups makes refreshPlayerUi, setTrackTitle and the Stopped handler find
        // the views again after onStart.
        seekBar = null;

        stopRefreshAnimation();
    }

    private void applyThemeColors(int threshold)
    {
        if (threshold == -1)
        {
            int toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                threshold = ScreenUtils.getContrastColor(ScreenUtils.getThemeContext(this, toolbarTheme));
                primaryColor = threshold;
            }
        }
        else
        {
            primaryColor = threshold;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ScreenUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ScreenUtils.getSecondaryColor(ScreenUtils.getThemeContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    private void requestWriteSettings(final int requestCode, final int position)
    {
        pendingType = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings page of this app instead of
                                // the general list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean canWriteSettings()
    {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite() returns true if this app is allowed to modify system settings
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneService = false;
        }

        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = ((isPlaying) && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist otherPlaylist = null;
        if (audioService != null)
            otherPlaylist = audioService.getPlaylist();

        if (otherPlaylist != null)
        {
            otherPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !otherPlaylist.hasSameTracks(playlist)))
                otherPlaylist.shuffle();
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0))
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && (message.length() > 0))
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ScreenUtils.getThemeColor(this, R.attr.colorPrimary));

                    // An ImageView holds a single colour filter, so this call replaces the one set
                    // just before.
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void resetBlink()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // From here on the activity and the service work on the same Playlist object,
                    // so changes to the index or modes on either side are seen by the other.
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Autoplay is performed here when the bind completes after the playlist was ready;
                // as in refreshList, it interrupts no playback of this playlist.
                if (autoPlayTrack >= 0)
                {
                    // As in refreshPlaylistView, the intent's row is played only when the service
                    // is stopped or paused on another list, and it is used up either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }

                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audioplayer_1620229194_96f3be601b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved every time the activity leaves the foreground.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    private void startRefreshAnimation()
    {
        startProgressWhenReady = (refreshItem == null);

        if (refreshItem != null)
            refreshItem.expandActionView();
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            refreshItem.collapseActionView();

        startProgressWhenReady = false;
    }
}
