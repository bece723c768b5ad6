/*
 * Keeps a map of downloadable audio items for the app, under a cache key, and tells other
 * components what happens to them. Clients call it through the binder or through start intents.
 * Downloads are handed to FileDownloader, while AudioCacheSaver and AudioCacheLoader write and
 * read the map. The local broadcasts those services send back are turned into
 * AudioCache.broadcast.* broadcasts. Shared state ties the steps together: the current map and
 * currentKey, a static registry of maps by filename, and in-progress save and load names with a
 * queued load. activeDownloads and pendingUrls keep the service in the foreground while downloads
 * run, and it saves when activity is newer than the last save.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Passed as the first constructor argument to every AudioCacheMap this class creates, so all
   * maps made here start with the same setting.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Declared above cache so it is already set when the initializer of cache runs. It turns a map's
   * delete result into a DELETED broadcast, or an ERROR broadcast whose message names the path. It
   * is attached to every map the service adopts and detached in onDestroy.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override public void onDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      }
      else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
            path));
      }
    }
  };

  /**
   * The map the service works on now. switchCache and the loader receiver can replace it, and
   * onDestroy sets it to null, which is why each accessor below checks for null.
   */
  AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Name of the file the current map is saved to and loaded from; it stays empty until switchCache
   * runs. SAVE_CACHE and LOAD_CACHE fall back to it when they get no filename, and each download
   * is tagged with it so events can be matched to this map.
   */
  String currentKey = "";
  /**
   * Raised once per download started in download() and lowered by the terminal download and
   * updater events. When it reaches 0, the service saves if needed and leaves the foreground. It
   * is clamped at 0, so extra terminal events cannot make it negative.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URLs with a download in flight. The set is reset to null whenever it empties, so every read
   * goes through isPending, which checks for null.
   */
  private Set<String> pendingUrls;
  /**
   * Time of the last save that completed, set only when AudioCacheSaver reports SAVED for the file
   * being saved.
   */
  private long lastSavedTime;
  /**
   * Set by every status change and by loads. A save is pending when this is later than
   * lastSavedTime, so both at 0 means nothing to save.
   */
  private long lastActivityTime;

  // saving
  private String savingFilename;

  // loading
  private String loadingFilename;
  /**
   * A load asked for while the same file was being saved. It waits here and is replayed by the
   * saver receiver once that save ends with SAVED, CANCELLED or ERROR.
   */
  private String queuedLoad = "";

  // client broadcasts and listeners
  LocalBroadcastManager broadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * The single in-process listener, which is told about status changes after the broadcast goes
   * out. Setting another one replaces it.
   */
  private AudioCacheListener clientListener;

  // map of caches by key
  private static Map<String, AudioCacheMap> caches;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder around this service, and clients reach the AudioCacheApi
    // methods through it.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set before any receiver is registered or any broadcast sent. All of this service's
    // traffic is in-process local broadcasts.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // From Android O, notifications need a channel. The id "audio_cache" must match the one in
    // getNotificationBuilder. The channel is low importance, hidden on the lock screen, and has no
    // badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer normally supplies a map, but a fresh one is made if the field holds
    // null or the AudioCacheMap.EMPTY sentinel.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    // statusListener is initialized further down the class, after cache, so it is still null when
    // the field initializer of cache runs. It has to be attached here.
    cache.statusListener = statusListener;

    // Each receiver is registered only when its field is null. onDestroy unregisters the receivers
    // and nulls the fields, so a later onCreate registers them once again and never twice.
    if (downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // Registering the saver clears any stale in-progress save name, so a first save is not
      // mistaken for a duplicate.
      savingFilename = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      // Same for loads: loadFile ignores a name equal to loadingFilename, so it starts out empty.
      loadingFilename = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }

  }


  @Override
  public void onDestroy() {
    // Each receiver is unregistered and nulled, and the in-progress names are cleared with their
    // receivers. Results that arrive after this are not seen.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Save cache if it changed since the last save
    saveCurrent();
    // The listeners are detached before the map is dropped, so later changes made on the map no
    // longer call this service through them. saveCurrent runs before this point because
    // startSaving needs the map to register it under the filename.
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    // From here on every accessor returns its neutral default and every setter does nothing.
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again after
    // all have unbound.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM do nothing beyond getting the service started.
    // START_NOT_STICKY means the system does not recreate the service to redeliver after a kill.
    final String action = intent.getAction();
    if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.START")) {
      // start service requested
    }
    else if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
      // A missing or empty FILENAME falls back to currentKey. For example, SAVE_CACHE with no
      // filename while currentKey is "a" saves to "a". If both are empty, startSaving ignores the
      // call.
      if ((filename == null || filename.length() == 0)
          && currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      // With ONLY_IF_CHANGED, the save runs only if a status change or load happened after the
      // last completed save.
      if (intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ONLY_IF_CHANGED", false)) {
        if (isSavePending()) {
          saveCache(filename);
        }
      }
      else {
        saveCache(filename);
      }
    }
    else if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
      // Same fallback to currentKey as for saving, and loadFile ignores an empty result.
      if ((filename == null || filename.length() == 0)
          && currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      loadFile(filename);
    }
    else if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.SET_ITEM")) {
      // nothing needed here
    }
    else if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.DOWNLOAD")) {
      // Maps the intent extras onto the parameters of download(). The AUTOPLAY_INTENT
      // PendingIntent is sent once the download completes, if AUTOPLAY was set.
      String url = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
      boolean overwrite =
          intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.OVERWRITE", false);
      boolean autoplay =
          intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY", false);
      PendingIntent pi =
          intent.getParcelableExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY_INTENT");
      download(url, overwrite, autoplay, pi);
    }
    else if (action.equals("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.action.DELETE")) {
      // For DELETE, FROM_URI is used as the cache key of the item to delete.
      String url = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
      deleteCache(url);
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Like the accessors below, this delegates to the current map and returns an empty or false
   * default when the map was dropped in onDestroy.
   */
  public final String getCacheDirectory() {
    if (cache != null) {
      return cache.getDirectory();
    }
    return "";
  }

  public final CacheItem getCacheItem(final String key) {
    if (cache != null) {
      return cache.getItem(key);
    }
    // Callers get CacheItem.empty() and not null when there is no map.
    return CacheItem.empty();
  }

  public final String getItemName(String url) {
    if (cache != null) {
      return cache.getName(url);
    }
    return "";
  }

  public final String getItemPath(String url) {
    if (cache != null) {
      return cache.getPath(url);
    }
    return "";
  }

  public final void setItemSize(String url, int size) {
    if (cache != null) {
      // Like the other setters, this does nothing at all when there is no map.
      cache.setSize(url, size);
    }
  }

  public final boolean isItemCached(String url) {
    if (cache != null) {
      return cache.isCached(url);
    }
    return false;
  }

  public final boolean isItemActive(String url) {
    if (cache != null) {
      return cache.isActive(url);
    }
    return false;
  }

  public final void setItemAvailable(String url, boolean available) {
    if (cache != null) {
      cache.setAvailable(url, available);
    }
  }

  public final void setItemStatus(String url, CacheItem.CacheItemStatus status) {
    if (cache != null) {
      cache.setStatus(url, status);
    }
  }

  public final void setItemSizeAndStatus(String url, int size,
      CacheItem.CacheItemStatus status) {
    if (cache != null) {
      cache.setSizeAndStatus(url, size, status);
    }
  }

  public final void setAudioCacheListener(AudioCacheListener listener) {
    // Only one listener is kept, and passing null stops the callbacks.
    clientListener = listener;
  }

  /**
   * Returns true when the URL is already downloading, is cached with its file still on disk, or a
   * new download was started. Returns false when there is no map, the URL is null or empty, or
   * storage is unavailable.
   */
  public final boolean download(final String url, final boolean overwrite,
      final boolean autoplay, final PendingIntent autoplayIntent) {
    // A repeat request for a URL in flight returns at once. It neither starts a second
    // FileDownloader nor raises activeDownloads.
    if (isPending(url)) return true;

    if (cache != null && url != null && url.length() > 0) {
      // A cached entry is reused only while its file exists; the item is set READY and
      // ALREADY_IN_CACHE is sent. If the file was removed from disk, control falls through and the
      // URL is downloaded again to a new path.
      if (!overwrite && cache.isCached(url)) {
        String path = cache.getPath(url);
        boolean fileExists = new File(path).exists();
        if (fileExists) {
          cache.setStatus(url, CacheItemStatus.READY);
          broadcastAlreadyInCache(url, path);
          return true;
        }
      }
      // Checked before any status change, so with storage unavailable the item keeps its old
      // status.
      if (!StorageChecker.isAvailable()) {
        return false;
      }

      // QUEUED is set before the downloader starts, so listeners see it before any DOWNLOADING
      // event.
      cache.setStatus(url, CacheItemStatus.QUEUED);

      // mkdirs makes sure the cache directory exists, and its result is not checked. The new path
      // is recorded in the map, and TO_PATH is read back from the map.
      File dir = new File(cache.getDirectory());
      dir.mkdirs();
      String path = cache.createPath(url);
      cache.setPath(url, path);

      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI", url);
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH", cache.getPath(url));
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY", autoplay);
      // Tags the download with the cache it belongs to. FileDownloaderReceiver compares this tag
      // with currentKey to decide whether to update this map or hand the result to
      // AudioCacheUpdater.
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUDIO_CACHE_FILENAME", currentKey);
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.OVERWRITE", false);
      ArrayList<String> badTypes = new ArrayList<String>();
      badTypes.add("text/html");
      intent.putStringArrayListExtra(
          "com.solvira.aljinn.mp3offline.surahjinn.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
      // The counter is raised only here, where a download starts, so that each raise has a
      // downloader event to lower it again.
      Notification notification =
          getNotificationBuilder().setContentText("").build();
      // Raises the counter and puts the service in the foreground before the downloader starts.
      // trackPending then marks the URL, so a repeat call returns early and terminal events know
      // to lower the counter.
      showForeground(notification);
      startService(intent);
      trackPending(url);
      return true;
    }
    return false;
  }

  public final boolean queueDownload(final String url) {
    // A plain download: no overwrite of a cached file, no autoplay, no PendingIntent.
    return download(url, false, false, null);
  }

  /**
   * Returns false when there is no map, the key is empty, storage is unavailable or the key is not
   * cached. Otherwise it returns true, even though a file deletion only finishes later and reports
   * through a DELETED or ERROR broadcast.
   */
  public final boolean deleteCache(final String key) {
    if (cache != null && key != null && key.length() > 0) {
      if (!StorageChecker.isAvailable()) {
        return false;
      }

      if (!cache.isCached(key)) {
        // no item exists
        return false;
      }
      final String path = cache.getPath(key);
      if (path != null && path.length() > 0) {

        // If the file is already gone, the item is only marked unavailable and READY, at once and
        // with no broadcast.
        boolean fileExists = new File(path).exists();
        if (fileExists) {
          // The callback may run after onDestroy has set cache to null, so it keeps this map.
          final AudioCacheMap map = cache;
          FileDeleteTask task =
              new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                  if (deleted) {
                    map.setAvailable(key, false);
                    map.setStatus(key, CacheItem.CacheItemStatus.READY);
                    broadcastDeleted(key, path);
                  }
                  else {
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
          // Starts the delete of the item's file. The callback sets the item unavailable and READY
          // and sends DELETED on success, or sends ERROR with the path on failure.
          task.execute(path);
        }
        else {
          cache.setAvailable(key, false);
          cache.setStatus(key, CacheItem.CacheItemStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  // AudioCacheService Internals
  /////////////////////////////////////////////////////////////////////////////

  final void saveCache(final String saveFilename) {
    // Saves whether or not anything changed. startSaving still skips an empty name, a missing map,
    // or a name already being saved.
    startSaving(saveFilename, cache);
  }

  private void saveCurrent() {
    // Saves only when there was activity after the last completed save, and always under
    // currentKey.
    if (isSavePending()) {
      startSaving(currentKey, cache);
    }
  }

  final void switchCache(final String key, boolean loadCurrent) {
    // If no map is registered under the key, an empty one is made, registered and filled by
    // starting a load. Otherwise the registered map is adopted with this service's listeners, and
    // the old current map is merged into it when loadCurrent is true. currentKey is set last in
    // both cases.
    AudioCacheMap cached = getCache(key);
    if (cached == null) {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cache.statusListener = statusListener;
      putCache(key, cache);
      // The LOADED result arrives later on the main thread. By then currentKey equals key, so the
      // loader receiver takes its currentKey branch.
      loadFile(key);
    }
    else {
      cached.deleteListener = deleteListener;
      cached.statusListener = statusListener;
      // The merge is skipped when there is no current map or the registered map already is the
      // current one. For example, switching from "a" to a registered "b" with loadCurrent true
      // calls b.mergeFrom(a's map).
      if (loadCurrent && cache != null) {
        if (cached != cache) {
          cached.mergeFrom(cache);
        }
      }
      cache = cached;
    }
    currentKey = key;
  }

  /**
   * Empty names are ignored, and a load already running for the same file is not started twice.
   * A load of the file being saved waits in queuedLoad until the save ends. Starting the load also
   * clears a queued load for the same name.
   */
  final void loadFile(String loadFilename) {
    if (loadFilename != null && loadFilename.length() > 0) {
      if (loadFilename.equals(savingFilename)) {
        // Example: while "a" is being saved, loadFile("a") only stores "a" here. The saver
        // receiver calls loadFile("a") again once savingFilename has been cleared.
        queuedLoad = loadFilename;
      }
      else if (!loadFilename.equals(loadingFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME", loadFilename);
        // Set before the loader starts, so a second call for the same name is ignored until the
        // loader receiver clears this name.
        loadingFilename = loadFilename;
        startService(intent);
        if (loadFilename.equals(queuedLoad)) {
          queuedLoad = "";
        }
      }
    }
  }

  private void startSaving(String filename, AudioCacheMap cache) {
    // The saver intent carries only the filename, so the map is first put into the static registry
    // under that name. savingFilename blocks a second save of the same name until the saver
    // reports back.
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(savingFilename)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat starts the saver as a foreground service on Android O and later, and as a
        // normal service before that.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * A process-wide registry shared by all the services here and created on first use. An empty key
   * is ignored, and a null map removes the entry.
   */
  public static void putCache(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cache != null) {
        caches.put(key, cache);
      }
      else {
        caches.remove(key);
      }
    }
  }

  public static AudioCacheMap getCache(String key) {
    // Returns null for a null or empty key, for a registry not yet created, or for a name with no
    // map.
    if (key != null && key.length() > 0) {
      if (caches != null) {
        return caches.get(key);
      }
    }
    return null;
  }

  /**
   * Stores a lasting "notfound_" + key flag in a private preferences file named after this class;
   * for example, key "a" sets notfound_a to true. apply() writes in the background.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
          AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Reads the flag written by markNotFound and defaults to false. The key must not be null, since
   * length() is called on it directly.
   */
  static boolean isNotFound(Context context, String key) {
    if (key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
          AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (prefs != null) {
        return prefs.getBoolean("notfound_" + key, false);
      }
    }
    return false;
  }

  private boolean isSavePending() {
    // Example: activity at 1000 and last save at 900 gives true. After SAVED sets lastSavedTime to
    // the current time, it stays false until the next status change or load.
    return lastActivityTime > lastSavedTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused. Content text and progress are set on the shared builder each time, so
    // every later build() carries the last values set.
    if (notificationBuilder == null) {
      Context c = getApplicationContext();
      notificationBuilder = new NotificationCompat.Builder(c, "audio_cache")
          .setContentTitle(c.getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private static String fileNameOf(String path) {
    // Returns the text after the last '/'. Only if there is none does it fall back to the last
    // '\\'. For example, "/a/b/c.mp3" gives "c.mp3", and a path with neither separator is returned
    // whole.
    if (path == null) return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0) pos = path.lastIndexOf('\\');
    if (pos >= 0) return path.substring(pos + 1);
    return path;
  }

  private void showForeground(Notification notification) {
    // Each call raises the counter by one. Progress notifications use the same id, so they replace
    // this foreground notification.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);

  }

  private void trackPending(String url) {
    // Created on first use. Adding a URL already in the set changes nothing.
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<String>();
    }
    pendingUrls.add(url);
  }

  final boolean isPending(String url) {
    return pendingUrls != null && url != null && pendingUrls.contains(url);
  }

  // Broadcasts
  /////////////////////////////////////////////////////////////////////////////

  final void broadcastLoaded(String filename) {
    // Like the other helpers below, this sends an in-process AudioCache.broadcast.* intent in the
    // default category for clients to filter on.
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    // Used when either a save or a load is cancelled; FILENAME tells which file.
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(String from, String to) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI", from);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache(String from, String to) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI", from);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String from, String to) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI", from);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The generic error has no message, and its FILE extra is an empty string.
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastErrorMessage(String from, String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE holds whichever key or URL the error belongs to.
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILE", from);
    broadcastManager.sendBroadcast(broadcast);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Callbacks and listeners

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Reacts only when the reported filename equals savingFilename, so results for any other name
     * are ignored. savingFilename is cleared before the queued load is replayed. loadFile compares
     * the name with savingFilename, so otherwise the load would just be queued again.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Recording the save time makes isSavePending false until the next status change or
          // load.
          lastSavedTime = System.currentTimeMillis();
          Intent broadcast = new Intent();
          broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          savingFilename = "";
          if (queuedLoad != null && queuedLoad.length() > 0) {
            loadFile(queuedLoad);
            queuedLoad = "";
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // A cancelled save leaves lastSavedTime unchanged, so the changes are still pending for
        // the next saveCurrent.
        String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedLoad != null && queuedLoad.length() > 0) {
            loadFile(queuedLoad);
            queuedLoad = "";
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        // Failed saves also leave lastSavedTime unchanged and report only the generic error
        // broadcast.
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedLoad != null && queuedLoad.length() > 0) {
            loadFile(queuedLoad);
            queuedLoad = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED takes one of three paths: a merge-and-delete of a file under another name, the
      // current key, or a file loaded under another key.
      if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.MERGE_AND_DELETE",
              false)) {
            boolean removeFile = false;
            // The merge runs only for a name other than currentKey that has a registered map.
            // Otherwise removeFile stays false and the method returns without any broadcast.
            if (!filename.equals(currentKey)) {
              AudioCacheMap oldCache = getCache(filename);
              if (oldCache != null) {
                removeFile = true;
                oldCache.deleteListener = deleteListener;
                oldCache.statusListener = statusListener;
                if (oldCache != cache && cache != null) {
                  // The current map is merged into the loaded map. The loaded map then becomes
                  // current and is registered under currentKey, so the next save writes it under
                  // the current name.
                  oldCache.mergeFrom(cache);
                }
                cache = oldCache;
                putCache(currentKey, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The empty callback means the result of the delete is not used.
                File oldCacheFile = getFileStreamPath(filename);
                String oldPath = oldCacheFile.getAbsolutePath();
                if (oldCacheFile.exists()) {
                  FileDeleteTask task =
                      new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override public void onResult(boolean deleted) {
                        }
                      });
                  task.execute(oldPath);
                }
                // The flag persists, so isNotFound(filename) is true from now on, and the name is
                // dropped from the registry.
                markNotFound(AudioCacheService.this, filename);
                if (caches != null) {
                  caches.remove(filename);
                }
              }
            }

            if (!removeFile) {
              return;
            }

            // Marking activity makes the merged map count as changed, so the next saveCurrent
            // writes it.
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          else if (filename.equals(currentKey)) {
            // If no map is registered under the name, switchCache makes an empty one. Its loadFile
            // call is then skipped because loadingFilename still holds this name, which is cleared
            // only afterwards.
            switchCache(filename, true);
            if (filename.equals(queuedLoad)) {
              queuedLoad = "";
            }
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
          else if (filename.equals(loadingFilename)) {
            // A file loaded under another key stays registered for a later switchCache.
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        // Cancellations count only for the file in progress.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        // With MERGE_AND_DELETE, a missing file is only recorded as not found. No broadcast is
        // sent and loadingFilename stays as it is.
        if (intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.MERGE_AND_DELETE",
            false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
        // Errors in a merge-and-delete load are dropped. Other errors count only for the file in
        // progress.
        if (intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.MERGE_AND_DELETE",
            false)) {
          // do nothing
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // myCache is true when the download was tagged with the current key. Downloads for other
      // keys are handled here only if the current map has the URL active.
      String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUDIO_CACHE_FILENAME");
      boolean myCache = filename != null && filename.equals(currentKey);
      if ("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (myCache || cache.isActive(url)) {
            final String path =
                intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH");

            // update status
            cache.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
            // The URL is tracked again even if it was already in the set; set semantics make that
            // harmless.
            trackPending(url);

            Intent broadcast = new Intent();
            broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI", url);
            broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      if ("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (myCache || cache.isActive(url)) {

            final String path = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH");
            // The item becomes available and DOWNLOADED before autoplay fires. A cancelled
            // PendingIntent is ignored.
            cache.setAvailable(url, true);
            cache.setStatus(url, CacheItemStatus.DOWNLOADED);
            boolean autoplay =
                intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pi = intent.getParcelableExtra(
                  "com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY_INTENT");
              if (pi != null) {
                try {
                  pi.send();
                }
                catch (PendingIntent.CanceledException ex) {
                }
              }
            }

            // Computed before the URL leaves pendingUrls, because isPending reads that set. Unlike
            // cancel and error, the URL is removed here even when shouldStop is false.
            boolean shouldStop = myCache || isPending(url);

            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            broadcastDownloaded(url, path);

            if (shouldStop) {
              // scale back the active download counter, and stop foreground
              // service if zero
              activeDownloads--;
              // At zero, the map is saved if it changed and the foreground notification is
              // removed.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }

          // This also runs when the current map had the URL active. sendAudioCacheUpdaterIntent
          // skips the call if the tag, URL or path is empty.
          if (!myCache) {
            // the download belongs to another cache file, so let the
            // updater record it there
            final String path =
                intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH");
            sendAudioCacheUpdaterIntent(filename, url, path, intent);
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (myCache || cache.isActive(url)) {
            long progress =
                intent.getLongExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.PROGRESS_BYTES", 0);
            long total =
                intent.getLongExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TOTAL_BYTES", 0);
            final String path = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH");
            // The notification shows only the last path component of the target file.
            final String name = fileNameOf(path);
            // setProgress takes ints. Both default to 0 when the extras are absent. Counts above
            // 2,147,483,647 are halved together until they fit, which keeps their ratio.
            while (total > Integer.MAX_VALUE || progress > Integer.MAX_VALUE) {
              // Example: a total of 3,000,000,000 and progress of 1,500,000,000 take one pass and
              // become 1,500,000,000 and 750,000,000.
              total >>= 1;
              progress >>= 1;
            }
            Notification notification =
                getNotificationBuilder().setContentText(name)
                    .setProgress((int)total, (int)progress, false)
                    .build();
            // Uses the same id as startForeground, so the foreground notification is updated in
            // place.
            notificationManager.notify(R.id.audio_download_notification,
                notification);
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (myCache || cache.isActive(url)) {
            // Besides the status change, no other broadcast is sent, and the URL leaves
            // pendingUrls only when shouldStop is true.
            cache.setStatus(url, CacheItemStatus.CANCELLED);

            boolean shouldStop = myCache || isPending(url);

            if (shouldStop) {
              if (pendingUrls != null) {
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              // scale back the active download counter, and stop foreground
              // service if zero
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.ERROR".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (myCache || cache.isActive(url)) {
            cache.setStatus(url, CacheItemStatus.ERROR);
            String errorMessage =
                intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ERROR_MESSAGE");
            // Sends the downloader's message with the URL if there is one, or the generic error
            // otherwise.
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorMessage(url, errorMessage);
            }
            else {
              broadcastError();
            }

            boolean shouldStop = myCache || isPending(url);

            if (shouldStop) {
              if (pendingUrls != null) {
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                  pendingUrls = null;
                }
              }
              // scale back the active download counter, and stop foreground
              // service if zero
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Handles what AudioCacheUpdater reports after recording a download into another cache file,
      // with the URL in KEY. SAVED fires autoplay and always broadcasts DOWNLOADED. The counter is
      // lowered only for a URL still pending.
      if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.KEY");
        if (url != null && url.length() > 0) {
          final String path =
              intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.PATH");
          boolean autoplay =
              intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pi = intent.getParcelableExtra(
                "com.solvira.aljinn.mp3offline.surahjinn.extra.AUTOPLAY_INTENT");
            if (pi != null) {
              try {
                pi.send();
              }
              catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          // Read before the URL is removed from the set.
          boolean shouldStop = isPending(url);

          if (shouldStop) {
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            // scale back the active download counter, and stop foreground
            // service if zero
            broadcastDownloaded(url, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(url, path);
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.KEY");
        if (url != null && url.length() > 0) {
          // Cancellations and errors from the updater only release the pending URL and counter;
          // clients get no broadcast.
          boolean shouldStop = isPending(url);

          if (shouldStop) {
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            // scale back the active download counter, and stop foreground
            // service if zero
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String url =
            intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.KEY");
        if (url != null && url.length() > 0) {
          boolean shouldStop = isPending(url);

          if (shouldStop) {
            if (pendingUrls != null) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            // scale back the active download counter, and stop foreground
            // service if zero
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrent();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  private void sendAudioCacheUpdaterIntent(String fromFilename, String fromUrl,
      String toPath, Intent fromIntent) {
    // Does nothing unless the cache filename, URL and path are all non-empty.
    if (fromFilename != null && fromFilename.length() > 0
        && fromUrl != null && fromUrl.length() > 0
        && toPath != null && toPath.length() > 0
    ) {
      Intent intent = new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.action.SET_DOWNLOADED",
          null, getApplicationContext(), AudioCacheUpdater.class);

      if (fromIntent != null) {
        // All extras of the downloader intent are copied first, including any autoplay flag and
        // PendingIntent. The three explicit extras written after them take precedence.
        intent.putExtras(fromIntent.getExtras());
      }
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUDIO_CACHE_FILENAME", fromFilename);
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.KEY", fromUrl);
      intent.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.PATH", toPath);
      // Addressed explicitly to AudioCacheUpdater with the SET_DOWNLOADED action, and started as a
      // foreground service on Android O and later.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * The maps hold this listener. Each status change marks activity for isSavePending, broadcasts
   * STATUS_CHANGE with the status name and URL, then calls the client listener if one is set.
   */
  private AudioCacheListener statusListener = new AudioCacheListener() {
    @Override public void onStatusChanged(String url, CacheItemStatus status) {
      lastActivityTime = System.currentTimeMillis();

      // internal broadcast
      Intent broadcast = new Intent();
      broadcast.setAction("com.solvira.aljinn.mp3offline.surahjinn.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.STATUS", status.name());
      broadcast.putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILE", url);
      broadcastManager.sendBroadcast(broadcast);

      if (clientListener != null) {
        clientListener.onStatusChanged(url, status);
      }
    }
  };
}
