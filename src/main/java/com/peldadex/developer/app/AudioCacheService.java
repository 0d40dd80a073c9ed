package com.peldadex.developer.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
========================================================================================================================

AudioCache notification configuration

The following resources must be defined in your app:

 R.id.audio_download_notification  // ID for the foreground download notification

The following strings must be defined in your app:

 R.string.audio_manager_notification_channel   // name for the notification channel used for downloading
 R.string.status_downloading  // shown on the download bar
 R.string.unable_to_delete_file // immediate error message if the cache file cannot be deleted.

========================================================================================================================
*/

public class AudioCacheService extends Service implements AudioCacheManager
{
  /**
   * Passed as the first constructor argument of every AudioCacheMap this service creates, and
   * exposed to other classes in the package through getCacheSize.
   */
  private static final int CACHE_SIZE = 1024;

  /**
   * Outside status listener, called by statusListener after the STATUS_CHANGE broadcast has gone
   * out, and only when it is non-null.
   */
  private AudioCacheManager.StatusListener listener;

  private long lastSaveTime; // time of last change saved
  private long lastChangeTime; // time of last change to cache
  /**
   * Taken from the clock in startSaver and copied into lastSaveTime only when the matching SAVED
   * broadcast arrives. A cancelled or failed save leaves lastSaveTime as it was, so the cache
   * still counts as changed.
   */
  private long saveStartTime; // time the running save was started

  /**
   * Raised once per download that really starts (in startForegroundNotification) and lowered by
   * the downloader and updater receivers. When it drops to zero or below it is clamped back to 0,
   * the cache is saved if changed, and the foreground notification is removed.
   */
  private int foregroundCount; // number of active foreground tasks
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * An empty name means no cache file has been chosen yet; switchCacheFile then keeps the entries
   * gathered so far and makes them part of the first named file.
   */
  private String currentFile = "";
  /**
   * When non-empty, this file is loaded as soon as the running save ends, whether it was saved,
   * cancelled or failed; loadFile clears it when it starts that same name.
   */
  private String queuedFile = "";
  /**
   * Name of the file whose save is running, or "" when none is running. startSaver will not start
   * a second save of the same name. A save of another name replaces it, after which only
   * broadcasts for the newer name are acted on.
   */
  private String savingFile;
  /**
   * Name of the file whose normal load is running, or "". The loader receiver reacts to LOADED,
   * ERROR, CANCELLED and FILE_NOT_FOUND only for this name (merge-and-delete loads aside).
   */
  private String loadingFile;
  /**
   * Carries every broadcast this service sends and receives, so the messages stay inside the app
   * process.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * URLs whose download this service started or saw as DOWNLOADING. Such a URL owns one unit of
   * foregroundCount. The set is created lazily by addPending and set back to null whenever its
   * last entry is removed, so lookups go through isPending, which handles null.
   */
  private Set<String> pendingUrls;

  /**
   * Static, so registered maps outlive a single service instance. It is created on the first
   * putCacheMap, and getCacheMap returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  static int getCacheSize()
  {
    return CACHE_SIZE;
  }
  
  /**
   * Each call counts one more foreground task. Calling startForeground again with the same id
   * replaces the notification, so all running downloads share one notification.
   */
  private void startForegroundNotification(Notification notification)
  {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }
  
  /**
   * A null or empty name is ignored. A null map removes the entry instead of storing it, which
   * also keeps nulls out of the ConcurrentHashMap, since it rejects them.
   */
  public static void putCacheMap(String filename, AudioCacheMap cache)
  {
    if (filename != null && filename.length() > 0)
    {
      if (cacheMaps ==null)
      {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null)
      {
        if (cache != null)
        {
          cacheMaps.put(filename, cache);
        } else
        {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    AudioCacheMap map = null;
    
    if (filename!=null && filename.length()>0 && cacheMaps !=null)
    {
      map = cacheMaps.get(filename);
    }
    return map;
  }
  
  /**
   * Stores a "notfound_" flag for the file in the service's private preferences; mergeAndDelete
   * reads the flag and never starts a merge for a flagged name again. apply() writes the flag in
   * the background, so the call does not wait for the disk.
   */
  private static void markNotFound(Context context, String filename)
  {
    if (filename!=null && filename.length()>0)
    {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (sp!=null)
      {
        SharedPreferences.Editor editor = sp.edit();
        if (editor !=null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * If another file has no registered map, getCacheMap returns null and startSaver does nothing.
   */
  private void startSaving(String filename)
  {
    // Another file is saved from its own registered map, never from the active one.
    startSaver(filename, currentFile.equals(filename) ? cache : getCacheMap(filename));
  }
  
  /**
   * Needs a non-empty name and a non-null map. Only the name travels in the intent, and the map is
   * registered under that name first. The saver is started with startForegroundService, so on
   * Android O and later it has to enter the foreground itself shortly after starting.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap)
  {
    if (filename!=null && filename.length()>0 && cacheMap !=null && !filename.equals(savingFile))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cacheMap);
      intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
      
      savingFile = filename;
      // The start time, not the finish time, later becomes lastSaveTime. A change made while the
      // saver runs is therefore newer than that mark and still triggers a save.
      saveStartTime = System.currentTimeMillis();
      android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * Makes the map for filename the active cache. If no map is registered, a new empty map (with
   * merge set, the current one) is registered, and a load is started to fill it. If a map is registered, it takes
   * over the listeners, and with merge set it first absorbs entries from the previous cache
   * (unless they are the same object).
   */
  private void switchToFile(String filename, boolean merge)
  {
    AudioCacheMap oldCache;
    
    // A registered map wins over creating a fresh one, so returning to a file visited earlier in
    // this process reuses its entries without waiting for a load.
    AudioCacheMap map = getCacheMap(filename);
    if (map==null)
    {
      // With merge set, the entries gathered so far become the new file's map, and the loaded
      // file is merged with them when it arrives.
      if (!merge || cache==null)
      {
        cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
      }
      // Whichever map becomes active gets the service's statusListener, so its changes stamp
      // lastChangeTime and are broadcast.
      cache.statusListener = statusListener;
      putCacheMap(filename, cache);
      // The LOADED broadcast for this name reaches the loader receiver after currentFile has been
      // set below. There it calls switchToFile with merge set, and if the loader has registered a
      // different map under the name, the entries gathered in the meantime are merged into it.
      loadFile(filename);
    } else
    {
      oldCache = cache;
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // Skipping the merge when both are the same object keeps a map from absorbing itself. This
      // happens when the registered map is already the active one.
      if (merge && oldCache!= null && map !=oldCache)
      {
        map.mergeCache(oldCache);
      }
      cache = map;
    }
    currentFile = filename;
    
  }
  
  /**
   * Saves the active map under currentFile only when a status change came after the last completed
   * save started; with no current file, startSaver rejects the empty name.
   */
  private void saveIfChanged()
  {
    if (hasChangedSinceSave())
    {
      startSaver(currentFile, cache);
    }
  }
  
  /**
   * Tells listeners that a requested URL needs no download, giving the path of the file already on
   * disk.
   */
  private void broadcastAlreadyInCache(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", key);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Strict comparison: a change stamped at 5000 ms with a save started at 5000 ms counts as saved,
   * while a change at 5001 ms does not.
   */
  private boolean hasChangedSinceSave()
  {
    return (lastChangeTime>lastSaveTime);
  }

  /**
   * Built once and reused for every later notification. The channel id matches the channel created
   * in onCreate. Because the builder is shared, each build carries the last text and progress set
   * on it. setOnlyAlertOnce keeps progress updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder==null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory("service")
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Given to every map the service makes active. A successful deletion becomes a DELETED
   * broadcast, and a failed one becomes an ERROR broadcast carrying the key and a message that
   * names the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public void onDeleted(final String key, final String path, boolean success)
    {
      if (success)
      {
        broadcastDeleted(key, path);
      } else
      {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Field initializers run in textual order, so deleteListener above is already set when this map
   * is built. statusListener, declared below, is still null here, which is why onCreate attaches
   * it.
   */
  private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

  /**
   * Every reported change stamps lastChangeTime, which drives hasChangedSinceSave. It then
   * broadcasts STATUS_CHANGE with the state's enum name, and with the item key under the FILE
   * extra.
   */
  private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener()
  {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState state)
    {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      
      Intent intent = new Intent();
      intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.peldadex.dev784404.app13292272.extra.STATUS", state.name());
      intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILE", key);
      broadcastManager.sendBroadcast(intent);
      
      if (listener!=null)
      {
        listener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * Each bind returns a new LocalBinder wrapping this instance, through which bound clients call
   * the AudioCacheManager methods directly.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<AudioCacheService>(this);
  }

  /**
   * Sets up the broadcast manager and notification channel, makes sure an active map with the
   * status listener exists, and registers the four receivers. Each receiver is registered only
   * when its field is null.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist from Android O; the channel must be created before notifications
    // using the "audio_cache" id are shown. Low importance and no lights, vibration or badge keep
    // download progress quiet.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    {
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map, or the shared EMPTY map, with a fresh one so the listener below is
    // not attached to a shared object.
    if (cache==null || cache== AudioCacheMap.EMPTY)
    {

      cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
    }
    cache.statusListener = statusListener;
    
    if (downloaderReceiver ==null)
    {
      IntentFilter intentFilter = new IntentFilter("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver !=null)
      {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
  
    if (saverReceiver ==null)
    {
      IntentFilter intentFilter = new IntentFilter("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver !=null)
      {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Starting with "" instead of null lets later equals checks against savingFile run without
        // a null receiver.
        savingFile = "";
      }
    }
    
    if (loaderReceiver ==null)
    {
      IntentFilter intentFilter = new IntentFilter("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver !=null)
      {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Same reason as for savingFile: loadingFile starts as "" so name comparisons have a value
        // to compare with.
        loadingFile = "";
      }
    }
    
    if (updaterReceiver==null)
    {
      IntentFilter intentFilter = new IntentFilter("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver !=null)
      {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Acts only on broadcasts whose FILENAME equals savingFile, so results from a save that was
   * replaced by a newer one are ignored. Each outcome clears savingFile and starts any queued
   * load. Only SAVED advances lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String filename;
      String action = intent.getAction();
      if ("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
        if (filename !=null && filename.equals(savingFile))
        {
          // Marks the cache as saved as of the save's start, so hasChangedSinceSave is false
          // until the next status change, and a change made while the saver ran still counts.
          AudioCacheService.this.lastSaveTime = saveStartTime;
          Intent saved = new Intent();
          saved.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(saved);
          savingFile = "";
          if (queuedFile != null && queuedFile.length()>0)
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
        if (filename !=null && filename.equals(savingFile))
        {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length()>0)
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
        if (filename != null && filename.equals(savingFile))
        {
          // A failed save is reported through the generic error broadcast, which carries no file
          // name.
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length()>0)
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Sends ERROR with an empty FILE extra, so receivers cannot tell which file or item failed;
   * broadcastErrorMessage is the variant that carries a key and a message.
   */
  void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles two kinds of load. Those started by mergeAndDelete carry MERGE_AND_DELETE and fold
   * another file into the active map. Normal loads from loadFile fill the active map or are
   * dropped. Errors and cancellations are reported only for normal loads matching loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action =  intent.getAction();
        if ("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
          if (filename != null && filename.length()>0)
          {
            // Example: with currentFile "a", mergeAndDelete("b") loads b. Here b's map absorbs a's
            // entries, becomes the active cache and is registered under "a". Then b's file is
            // deleted in the background, "notfound_b" is stored, and b's registry entry is
            // removed.
            if (intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.MERGE_AND_DELETE", false))
            {
              boolean deleteFile = false;
              // Nothing is merged when the loaded file is the active one or when no map is
              // registered under its name, and then no LOADED broadcast is sent.
              if (filename.length()>0 && !filename.equals(currentFile))
              {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map!=null)
                {
                  File f = getFileStreamPath(filename);
                  String filePath = f.getAbsolutePath();
                  if (map != null)
                  {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusListener;
                    // The loaded map absorbs the active entries, not the other way round, and then
                    // replaces the active map. Registering it under currentFile makes the next
                    // save of the current file write the combined entries.
                    if (map != cache && cache != null)
                    {
                      map.mergeCache(cache);
                    }
                    cache = map;
                    putCacheMap(currentFile, cache);
                  }
                  if (f.exists())
                  {
                    // The deletion result is not used; the not-found flag below is stored whether
                    // or not the file could be removed.
                    new DeleteFileTask(new DeleteFileTask.DeleteResultCallback()
                    {
                      @Override
                      public void onResult(boolean success)
                      {
                      }
                    }).execute(filePath);
                  }
                  markNotFound(AudioCacheService.this, filename);
                  if (cacheMaps !=null)
                  {
                    cacheMaps.remove(filename);
                  }
                  deleteFile = true;
                }
              }
              if (deleteFile)
              {
                // Stamping the change time makes the combined map count as unsaved, so the next
                // saveIfChanged writes it.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            } else if (filename.equals(currentFile))
            {
              // The load of the active file finished: merging keeps items that were added or
              // updated while the loader was running.
              switchToFile(filename, true);
              if (filename.equals(queuedFile))
              {
                queuedFile = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            } else if (filename.equals(loadingFile))
            {
              loadingFile = "";
            }
          }
        } else if ("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
          String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
          // Errors from merge-and-delete loads are dropped without any broadcast.
          if (!intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.MERGE_AND_DELETE", false))
          {
            if (filename != null && filename.equals(loadingFile))
            {
              broadcastError();
              loadingFile = "";
            }
          }
        } else if ("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
          String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
          if (filename !=null && filename.equals(loadingFile))
          {
            broadcastCancelled(filename);
            loadingFile = "";
          }
        } else if ("com.peldadex.dev784404.app13292272.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
          String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
          // A missing file in merge mode is flagged so mergeAndDelete does not try it again; for a
          // normal load it is reported as a generic error.
          if (intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.MERGE_AND_DELETE", false))
          {
            if (filename!=null)
            {
              markNotFound(AudioCacheService.this, filename);
            }
          } else if (filename !=null && filename.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
    
    }
  }

  /**
   * Receivers are unregistered first, so no helper broadcast can change state while shutting down.
   * saveIfChanged must run before cache is cleared, because startSaver needs a non-null map. The
   * saver it starts is a separate component.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver !=null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver=null;
    }
    if (saverReceiver !=null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver=null;
      savingFile = "";
    }
    if (loaderReceiver !=null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver=null;
      loadingFile = "";
    }
    if (updaterReceiver !=null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver=null;
    }
    
    saveIfChanged();

    // Detaching the listeners keeps late callbacks from the map, such as a background deletion,
    // away from this destroyed service. With cache null, the AudioCacheManager methods become
    // no-ops or return empty values.
    if (cache!=null)
    {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    // Nothing is trimmed or saved here; saves start only from SAVE_CACHE, file switches, the end
    // of the last foreground task and onDestroy.
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
   * falls back to currentFile.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    
    if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.START"))
    {
      // no initialisation is required
    } else if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.SAVE_CACHE"))
    {
      // save the cache, optionally only if it has changed
      String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");

      if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
      {
        filename = currentFile;
      }
      // Saves unless ONLY_IF_CHANGED is set and nothing changed since the last save started; with
      // the flag absent, a save always starts if startSaver accepts the name and map.
      if (!intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
      {
        startSaving(filename);
      }
    } else if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.LOAD_CACHE"))
    {
      // load the cache for the given file
      String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FILENAME");
      if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
      {
        filename = currentFile;
      }
      loadFile(filename);

    } else if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.SET_ITEM"))
    {
      // nothing to do for this action
    } else if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.DOWNLOAD"))
    {
      // download a file
      download(
          intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI"),
          intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT"));
    
    } else if (action.equals("com.peldadex.dev784404.app13292272.AudioCache.action.DELETE"))
    {
      // delete a cached file
      deleteItem(intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI"));
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless new
    // start requests are pending.
    return android.app.Service.START_NOT_STICKY;
  }
  
  /**
   * Ignores a null or empty name and a name already loading. Starting a different name replaces
   * loadingFile, so later broadcasts from the earlier load no longer match and are ignored. The
   * loader reports back through AudioCacheLoaderReceiver.
   */
  void loadFile(String filename)
  {
    if (filename !=null && filename.length()>0 && !filename.equals(loadingFile))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(queuedFile))
      {
        queuedFile = "";
      }
    }
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind, rather than onBind, when clients bind again
    // after all have unbound.
    return true;
  }

  /**
   * Set the progress for a given item in the cache.
   *
   * @param key       the URL identifying the item in the cache
   * @param progress  the progress for the item
   */
  @Override
  public void setItemProgress(String key, int progress)
  {
    // After onDestroy the active map is null and the update is dropped.
    if (cache!= null)
    {
      cache.setItemProgress(key, progress);
    }
  }
  
  /**
   * Set the progress and status for a given item in the cache.
   *
   * @param key       the URL identifying the item in the cache
   * @param progress  the progress for the item
   * @param state     the current state of the item in the cache
   */
  @Override
  public void setItemProgressWithStatus(String key, int progress, CacheItem.CacheState state)
  {
    if (cache!= null)
    {
      cache.setItemProgressWithStatus(key, progress, state);
    }
  }

  /**
   * Indicate whether an item is complete.
   *
   * @param key       the URL identifying the item
   * @param success   true if the item has been downloaded
   */
  @Override
  public void setItemComplete(String key, boolean success)
  {
    if (cache!=null)
    {
      cache.setItemComplete(key, success);
    }
  }

  /**
   * Unlike the other setters, it has no doc comment. A change in status reaches statusListener
   * through the map, which stamps lastChangeTime and broadcasts STATUS_CHANGE.
   */
  @Override
  public void setItemStatus(String key, CacheItem.CacheState state)
  {
    if (cache!=null)
    {
      cache.setItemStatus(key, state);
    }
  }

  /**
   * Start downloading a file into the cache.
   *
   * @param fromUri  the URL of the file to download
   * @param overwrite true to overwrite the file if it is already in the cache
   * @param autoplay true to set the item to autoplay once downloaded
   * @return true if the item is already cached or is being downloaded, false if not
   */
  @Override
  public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent)
  {
    // A URL already in flight returns true at once, so a repeated request neither starts a second
    // download nor takes a second foreground count.
    if (isPending(fromUri))
    {
      return true;
    }
    if (cache!=null && fromUri!=null && fromUri.length()>0)
    {
      // Downloads when overwrite is requested, when the map does not list the URL as cached, or
      // when it does but the file is gone from disk. Without a network it falls through to false
      // and leaves the item's status unchanged.
      if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists())
      {
        if (NetworkUtils.isNetworkAvailable())
        {
          // QUEUED is set before anything else, so the status broadcast goes out and
          // lastChangeTime is stamped even before the downloader starts.
          cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
          new File(cache.getCacheDirectory()).mkdirs(); // in case it doesn't exist
          final String path = cache.createFilePath(fromUri);
          // The new path is stored in the map first, so getFilePath in the intent below returns
          // the path just created.
          cache.setItemPath(fromUri, path);

          Intent intentService = new Intent(this, FileDownloader.class);
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", cache.getFilePath(fromUri));
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.ACCEPT_HEADER", "audio/*");
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", autoplay);
          // record which cache file the download belongs to
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_CACHE_FILENAME", currentFile);
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.TIMESTAMP", System.currentTimeMillis());
          
          if (intent!=null)
          {
            intentService.putExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT", intent);
          }
          
          // The check above has decided to download, so a file already at the path (an old or
          // partial copy) is replaced.
          intentService.putExtra("com.peldadex.dev784404.app13292272.extra.OVERWRITE", true);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intentService.putStringArrayListExtra("com.peldadex.dev784404.app13292272.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          
          // The count goes up only for a download that really starts, so its completion
          // broadcast balances it.
          Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();
          startForegroundNotification(notification);
          startService(intentService);
          // Marking the URL pending ties it to the foreground count raised just above; the
          // receivers lower the count only for pending URLs or downloads of the current file.
          addPending(fromUri);
          return true;
        }
      } else
      {
        // Already cached and on disk: the item is set READY and ALREADY_IN_CACHE is broadcast with
        // its path, and no download starts.
        String path = cache.getFilePath(fromUri);
        cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(fromUri, path);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean downloadItem(String fromUri)
  {
    // Same as download without overwrite, autoplay or an autoplay intent, so a cached file on disk
    // is reported as already cached.
    return download(fromUri, false, false, null);
  }

  @Override
  public void cancelDownload(String fromUri)
  {
    // Sends CANCEL only for items that are QUEUED or DOWNLOADING; other states are left alone. The
    // downloader answers with a CANCELLED broadcast, which sets the status and releases the
    // foreground count.
    if (cache!=null && fromUri!=null && fromUri.length()>0)
    {
      CacheItem.CacheState state = cache.getItemStatus(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
      {
        Intent intentService = new Intent("com.peldadex.dev784404.app13292272.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intentService.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
        intentService.putExtra("com.peldadex.dev784404.app13292272.extra.TIMESTAMP", System.currentTimeMillis());
        intentService.putExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intentService);
      }
    }
  }

  @Override
  public String getCacheDirectory()
  {
    return cache != null ? cache.getCacheDirectory() : "";
  }

  @Override
  public void mergeAndDelete(String filename)
  {
    // Skips files flagged not found by an earlier merge or failed lookup, and the active file
    // itself. loadingFile is not set, so a merge load can run alongside a normal load, and its
    // result goes through the MERGE_AND_DELETE branch of the loader receiver.
    if (filename.length()>0 && filename.length()>0)
    {
      boolean notFound = false;
      SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (sp != null)
      {
        notFound = sp.getBoolean("notfound_" + filename, false);
      }
      if (!notFound && !filename.equals(currentFile))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILENAME", filename);
        intent.putExtra("com.peldadex.dev784404.app13292272.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  
  void broadcastDeleted(String from, String to)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", from);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * mine is true when the download was started for the current cache file. A download for another
   * file is still applied to the active map when that map holds the URL. Downloads for other files
   * are also handed on to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean mine;
      String filename = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_CACHE_FILENAME");
      if (filename!=null && filename.equals(currentFile))
      {
        mine = true;
      } else
      {
       mine = false;
      }
      if ("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        if (fromUri !=null && fromUri.length()>0)
        {
          // Marks the item DOWNLOADING and records it as pending, so later completion broadcasts
          // count it against the foreground tasks.
          if (mine || cache.hasItem(fromUri))
          {
            String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH");
            cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            addPending(fromUri);

            Intent downloading = new Intent();
            downloading.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", fromUri);
            downloading.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(downloading);
          }
        }
      }
      if ("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        if (fromUri !=null && fromUri.length()>0)
        {
          if (mine || cache.hasItem(fromUri))
          {
            String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH");
            // Completion is recorded before the DOWNLOADED status, so listeners reacting to the
            // status change see the item already complete. A cancelled autoplay PendingIntent is
            // skipped without error.
            cache.setItemComplete(fromUri, true);
            cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false))
            {
              final PendingIntent playIntent = intent.getParcelableExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT");
              if (playIntent !=null)
              {
                try
                {
                  playIntent.send();
                } catch (PendingIntent.CanceledException e)
                {
                  // ignore
                }
              }
            }
            
            // Decided before the URL leaves pendingUrls below; checking after the removal would
            // always find it missing.
            boolean decrement;
            if (mine || isPending(fromUri))
            {
              decrement = true;
            } else
            {
              decrement = false;
            }
            
            if (pendingUrls !=null)
            {
              pendingUrls.remove(fromUri);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
            
            broadcastDownloaded(fromUri, path);
            
            // Only a download that holds a foreground count lowers it. When the last one ends, the
            // changed cache is saved and stopForeground(true) removes the notification.
            if (decrement)
            {
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download that belongs to another cache file is passed to AudioCacheUpdater with all
          // original extras, plus the file, key and path, so the update lands in that file. Its
          // result returns through AudioCacheUpdaterReceiver.
          if (!mine)
          {
            String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH");
            if (filename !=null && !filename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && path !=null && !path.isEmpty())
            {
              Intent intentService = new Intent("com.peldadex.dev784404.app13292272.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
              {
                intentService.putExtras(intent.getExtras());
              }
              intentService.putExtra("com.peldadex.dev784404.app13292272.extra.AUDIO_CACHE_FILENAME", filename);
              intentService.putExtra("com.peldadex.dev784404.app13292272.extra.KEY", fromUri);
              intentService.putExtra("com.peldadex.dev784404.app13292272.extra.PATH", path);
  
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intentService);
            }
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        if (fromUri !=null && fromUri.length()>0)
        {
          if (mine || cache.hasItem(fromUri))
          {
            long progress = intent.getLongExtra("com.peldadex.dev784404.app13292272.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.peldadex.dev784404.app13292272.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH");
            String fileName = "";
            if (path !=null)
            {
              // Takes the text after the last '/' or, failing that, the last '\\':
              // "/data/cache/abc.mp3" gives "abc.mp3", while "abc.mp3" stays as it is.
              int slash = path.lastIndexOf('/');
              if (slash < 0)
              {
                slash = path.lastIndexOf('\\');
              }
              if (slash >=0)
              {
                fileName = path.substring(slash+1);
              } else
              {
                fileName = path;
              }
            }
            
            // Both byte counts are narrowed to int for the progress bar, so counts past
            // Integer.MAX_VALUE do not keep their value. With both at 0, as when the extras are
            // missing, setProgress(0, 0, false) shows no bar. notify with the foreground id
            // updates the shared notification in place.
            Notification notification = getNotificationBuilder()
                                          .setContentText(fileName)
                                          .setProgress((int) total, (int) progress, false)
                                          .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        if (key !=null && key.length()>0)
        {
          // Accepted when the download is for the current file, pending here, or in the active
          // map; the item becomes CANCELLED without any AudioCache broadcast besides the status
          // change.
          if (mine || isPending(key) || cache.hasItem(key))
          {
            cache.setItemStatus(key, CacheItem.CacheState.CANCELLED);
            boolean decrement;
            if (mine || isPending(key))
            {
              decrement = true;
            } else
            {
              decrement = false;
            }
            
            if (pendingUrls!=null)
            {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
            
            if (decrement)
            {
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.FileDownloader.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI");
        if (key !=null && key.length()>0)
        {
          if (mine || isPending(key) || cache.hasItem(key))
          {
            // The item is marked ERROR. The downloader's message, when present, is sent with the
            // key; otherwise the generic error without a file is sent.
            cache.setItemStatus(key, CacheItem.CacheState.ERROR);
            String error = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              broadcastErrorMessage(key, error);
            } else
            {
              broadcastError();
            }
            boolean decrement;
            if (mine || isPending(key))
            {
              decrement = true;
            } else
            {
              decrement = false;
            }
            
            if (pendingUrls!=null)
            {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
            
            if (decrement)
            {
              foregroundCount--;
              if (foregroundCount <= 0)
              {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * ArraySet has set behaviour, so adding a URL twice leaves one entry, and one completion clears
   * it.
   */
  private void addPending(String fromUri)
  {
    if (pendingUrls==null)
    {
      pendingUrls = new android.support.v4.util.ArraySet<>();
    }
    pendingUrls.add(fromUri);
  }
  
  /**
   * Handles the outcome of handing a download to another cache file. A URL still pending here,
   * because the active map did not hold it when DOWNLOADED arrived, has its foreground count
   * released here instead of in the downloader receiver.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String key;
      
      if ("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.KEY");
        if (key !=null && key.length()>0)
        {
          String path = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.PATH");
          
          // Autoplay runs here as well, because the downloader receiver only sends the autoplay
          // intent for items in the active map.
          if (intent.getBooleanExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY", false))
          {
            final PendingIntent playIntent = intent.getParcelableExtra("com.peldadex.dev784404.app13292272.extra.AUTOPLAY_INTENT");
            if (playIntent !=null)
            {
              try
              {
                playIntent.send();
              } catch (PendingIntent.CanceledException e)
              {
                // ignore
              }
            }
          }
  
          if (isPending(key))
          {
            if (pendingUrls!=null)
            {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
            
            broadcastDownloaded(key, path);
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else
          {
            // The item was already settled by the downloader receiver, so only the DOWNLOADED
            // broadcast is sent, without touching the count.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        // Cancellations and errors from the updater only release pending bookkeeping; no
        // AudioCache broadcast is sent for them.
        key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.KEY");
        if (key !=null && key.length()>0)
        {
          if (isPending(key))
          {
            if (pendingUrls!=null)
            {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
  
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.peldadex.dev784404.app13292272.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        key = intent.getStringExtra("com.peldadex.dev784404.app13292272.extra.KEY");
        if (key !=null && key.length()>0)
        {
          if (isPending(key))
          {
            if (pendingUrls!=null)
            {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty())
              {
                pendingUrls = null;
              }
            }
  
            foregroundCount--;
            if (foregroundCount <= 0)
            {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  void broadcastDownloaded(String from, String to)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FROM_URI", from);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The first value goes into the FILE extra; callers here pass the item's URL key, not a cache
   * file name.
   */
  void broadcastErrorMessage(String filename, String error)
  {
    Intent intent = new Intent();
    intent.setAction("com.peldadex.dev784404.app13292272.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.peldadex.dev784404.app13292272.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same name: nothing happens. With a current file, its map is registered and saved, and the new
   * file starts without merging: it takes its registered map or a fresh one plus a load. With no
   * current file yet, the entries collected so far become the new file's map. Example: cache holds
   * URL u, currentFile is ""; switchCacheFile("a") keeps u and loads a into it.
   */
  @Override
  public void switchCacheFile(String filename)
  {
    if (filename.length()>0)
    {
      if (cache !=null)
      {
        if (filename.equals(currentFile))
        {
          return;
        }
        if (currentFile!=null && currentFile.length()>0)
        {
          putCacheMap(currentFile, cache);
          startSaving(currentFile);
        } else
        {
          switchToFile(filename, true);
          return;
        }
      }
      // Also reached after onDestroy, when cache is null, which gives the new file a fresh map
      // without merging.
      switchToFile(filename, false);
    }
  }

  boolean isPending(String key)
  {
    // Null-safe: false when nothing is pending or the key is null.
    return pendingUrls !=null && key !=null && pendingUrls.contains(key);
  }

  @Override
  public boolean deleteItem(String fromUri)
  {
    // Returns true for any cached item when the network is available, even when the path is empty
    // or the file is already gone. Returns false when there is no network, no map, an empty URL,
    // or an item that is not cached.
    if (cache !=null && fromUri!=null && fromUri.length()>0)
    {
      if (NetworkUtils.isNetworkAvailable())
      {
        if (cache.isCached(fromUri))
        {
          final String path = cache.getFilePath(fromUri);
          if (path != null && path.length() > 0)
          {
            if (new File(path).exists())
            {
              final String key = fromUri;
              // The callback keeps this map: it may run after onDestroy has let go of cache.
              final AudioCacheMap map = cache;
              // Deletion runs in the background. On success the item is marked incomplete and
              // READY and DELETED is broadcast; on failure an ERROR with a message naming the path
              // is broadcast.
              new DeleteFileTask(new DeleteFileTask.DeleteResultCallback()
              {
                @Override
                public void onResult(boolean success)
                {
                  if (success)
                  {
                    map.setItemComplete(key, false);
                    map.setItemStatus(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                  } else
                  {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
                }
              }).execute(path);
            } else
            {
              // The file is already gone, so the item is reset at once; no DELETED broadcast is
              // sent.
              cache.setItemComplete(fromUri, false);
              cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public CacheItem getItem(String fromUri)
  {
    // After onDestroy the method returns CacheItem.empty() rather than null, so callers need no
    // null check.
    if (cache == null)
    {
      return CacheItem.empty();
    }
    return cache.getItem(fromUri);
  }

  @Override
  public boolean hasItem(String fromUri)
  {
    if (cache == null)
    {
      return false;
    }
    return cache.hasItem(fromUri);
  }

  /**
   * Return a flag to indicate whether a given item is in the cache.
   * @param fromUri the URL of the item
   *
   * @return true if the file is cached, false if not
   */
  @Override
  public boolean isCached(String fromUri)
  {
    if (cache == null)
    {
      return false;
    }
    return cache.isCached(fromUri);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    // Nothing is saved or stopped here; a changed cache is saved later by the last finishing
    // download or by onDestroy.
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Get the path to a cached item
   * @param fromUri the URL of the item
   *
   * @return the path where the file is cached on the device
   */
  @Override
  public String getFilePath(String fromUri)
  {
    // Returns "" when no map is active, the same value getCacheDirectory uses in that case.
    if (cache == null)
    {
      return "";
    }
    return cache.getFilePath(fromUri);
  }

  /**
   * Get the file name of a cached item.
   *
   * @return  the file name, or an empty string if there is no cache
   */
  @Override
  public String getFileName(String filename)
  {
    // The argument is passed to the active map unchanged; with no active map the result is "".
    if (cache==null)
    {
      return "";
    }
    return cache.getFileName(filename);
  }

}
