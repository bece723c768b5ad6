/*
 * Saves a registered AudioCacheMap on a foreground worker thread and holds helpers the other
 * workers share. write lays out the binary format that AudioCacheLoader.read parses. notification
 * builds the foreground notification, and answer sends a result back with the request's extras.
 * onHandleIntent looks up the map by FILENAME and answers CANCELLED once onDestroy has run. A
 * missing map is thrown as IOException, so it takes the same ERROR path as a failed write.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and answers
 * SAVED, ERROR (no such map, or the file cannot be written) or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean stopped;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // started through startForegroundService
    startForeground(R.id.audio_save_notification, notification(this));
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FILENAME");
    // Looked up before the stopped check, but a cancelled request never touches the file.
    AudioCacheMap map = AudioCacheService.getCache(filename);
    if (stopped) {
      answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.CANCELLED"));
      return;
    }
    try {
      if (map == null) {
        throw new IOException("No cache registered under " + filename);
      }
      write(getFileStreamPath(filename), map);
      answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.SAVED"));
    }
    catch (IOException ex) {
      answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.AudioCacheSaver.broadcast.ERROR"));
    }
  }

  /**
   * A cache file: the number of entries, then each entry's URL, name, path, size, available flag
   * and status, least recently used first. AudioCacheLoader.read reads it back.
   */
  static void write(File file, AudioCacheMap map) throws IOException {
    DataOutputStream out =
        new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      // A copy taken under the map's lock, so the count written always matches the entries that
      // follow, even if other threads change the map meanwhile.
      Map<String, CacheItem> entries = map.entries();
      out.writeInt(entries.size());
      for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.name);
        // writeUTF holds at most 65535 encoded bytes; a longer string throws
        // UTFDataFormatException, an IOException, and ends in ERROR.
        out.writeUTF(item.path);
        out.writeInt(item.size);
        out.writeBoolean(item.available);
        // Stored by enum name, so renaming or removing a CacheItemStatus constant makes older
        // files fail in read with IllegalArgumentException.
        out.writeUTF(item.status.name());
      }
    }
    finally {
      out.close();
    }
  }

  /**
   * The notification of a worker started through startForegroundService, on the channel that
   * AudioCacheService creates.
   */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOngoing(true)
        .build();
  }

  /**
   * Sends a worker's answer to AudioCacheService, carrying the request's extras.
   */
  static void answer(Context context, Intent request, Intent broadcast) {
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies every extra of the request, so FILENAME, FROM_URI and the rest come back with the
    // answer.
    broadcast.putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }
}
