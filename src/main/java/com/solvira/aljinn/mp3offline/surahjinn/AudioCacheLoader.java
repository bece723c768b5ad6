/*
 * Loads a saved cache file on the worker thread. It resolves FILENAME to the app's private file
 * and parses it with read. It then registers the map through AudioCacheService.putCache and
 * broadcasts the outcome through AudioCacheSaver.answer, so the request's extras come back with
 * it. A request handled after onDestroy becomes CANCELLED before any file access. A file that ends
 * early fails as IOException and an unknown status name as IllegalArgumentException; both become
 * ERROR.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.app.IntentService;
import android.content.Intent;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private cache file named FILENAME into a new map, registers it with
 * AudioCacheService.putCache and answers LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * onDestroy writes this on the main thread while the worker thread reads it, hence volatile.
   */
  private volatile boolean stopped;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
    File file = getFileStreamPath(filename);
    if (stopped) {
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.CANCELLED"));
    }
    else if (!file.exists()) {
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }
    else {
      try {
        // putCache runs only after the whole file parsed, so a failed read never replaces a
        // registered map.
        AudioCacheService.putCache(filename, read(file));
        AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.LOADED"));
      }
      catch (IOException | IllegalArgumentException ex) {
        AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheLoader.broadcast.ERROR"));
      }
    }
  }

  /**
   * Reads a file that AudioCacheSaver.write wrote. A status name that is not known throws
   * IllegalArgumentException.
   */
  static AudioCacheMap read(File file) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      // Entries are put in file order, least recently used first, so the rebuilt map keeps the
      // saved access order.
      for (int count = in.readInt(); count > 0; count--) {
        String url = in.readUTF();
        map.put(url, new CacheItem(in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean(),
            CacheItemStatus.valueOf(in.readUTF())));
      }
    }
    finally {
      in.close();
    }
    return map;
  }
}
