/*
 * Updates a cache file that is not the one the service has loaded, on a foreground worker. It uses
 * the map registered for AUDIO_CACHE_FILENAME if there is one, otherwise reads the file, or starts
 * an empty map when none exists. It then puts the finished entry, writes the whole map back and
 * answers through AudioCacheSaver.answer.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.app.IntentService;
import android.content.Intent;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one: the entry KEY is
 * marked available and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME. Answers SAVED,
 * ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
  /**
   * onDestroy sets this on the main thread while onHandleIntent reads it on the worker, hence
   * volatile.
   */
  private volatile boolean stopped;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // started through startForegroundService
    startForeground(R.id.audio_save_notification, AudioCacheSaver.notification(this));
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (stopped) {
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.CANCELLED"));
      return;
    }
    String filename =
        intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.KEY");
    String path = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.PATH");
    File file = getFileStreamPath(filename);
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        // No file yet means there are no entries to keep, so a fresh map of the default size is
        // written.
        map = file.exists() ? AudioCacheLoader.read(file)
            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      }
      // put, not the setters: the map's status listener belongs to the main thread
      map.put(key, new CacheItem(new File(path).getName(), path, map.getItem(key).size, true,
          CacheItemStatus.DOWNLOADED));
      // The entry keeps the size already stored, or 0 for a new URL. The whole file is then
      // rewritten from the map. An unreadable file or unknown status ends in ERROR before anything
      // is written.
      AudioCacheSaver.write(file, map);
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.SAVED"));
    }
    catch (IOException | IllegalArgumentException ex) {
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheUpdater.broadcast.ERROR"));
    }
  }
}
