/*
 * Keeps cache entries by URL in an access-ordered LinkedHashMap, so every get or put moves the
 * entry to the end and the first entry is the least recently used. Entries are immutable CacheItem
 * objects. Each setter reads the current entry, or CacheItem.empty for an unknown URL, builds a
 * copy with one field changed and stores it through put. put also trims the map to maxSize. Only
 * status changes reach statusListener; evictions with a file on disk reach deleteListener.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.net.Uri;
import android.os.Environment;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Past maxSize entries the least recently used
 * one is dropped, its file deleted and the deletion reported to deleteListener. Workers read and
 * write a map off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  AudioCacheListener statusListener;
  DeleteListener deleteListener;
  private final int maxSize;
  /**
   * The third argument, true, selects access order, which is what makes iteration run least
   * recently used first.
   */
  private final LinkedHashMap<String, CacheItem> items =
      new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
  }

  /**
   * Never returns null: an unknown URL yields a new empty entry. Reading an existing entry also
   * marks it recently used.
   */
  public synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return item != null ? item : CacheItem.empty();
  }

  public String getName(String url) {
    return getItem(url).name;
  }

  public String getPath(String url) {
    return getItem(url).path;
  }

  public boolean isCached(String url) {
    return getItem(url).available;
  }

  /**
   * An unknown URL reads as READY and so is not active.
   */
  public boolean isActive(String url) {
    CacheItemStatus status = getItem(url).status;
    return status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING;
  }

  public synchronized void setSize(String url, int size) {
    CacheItem i = getItem(url);
    put(url, new CacheItem(i.name, i.path, size, i.available, i.status));
  }

  public synchronized void setAvailable(String url, boolean available) {
    CacheItem i = getItem(url);
    put(url, new CacheItem(i.name, i.path, i.size, available, i.status));
  }

  public synchronized void setPath(String url, String path) {
    CacheItem i = getItem(url);
    // The name is the last element of the path, e.g. /x/track.mp3 gives track.mp3.
    put(url, new CacheItem(new File(path).getName(), path, i.size, i.available, i.status));
  }

  public synchronized void setStatus(String url, CacheItemStatus status) {
    // Goes through setSizeAndStatus so the status listener fires; setSize, setAvailable and
    // setPath never notify.
    setSizeAndStatus(url, getItem(url).size, status);
  }

  public synchronized void setSizeAndStatus(String url, int size, CacheItemStatus status) {
    CacheItem i = getItem(url);
    put(url, new CacheItem(i.name, i.path, size, i.available, status));
    // Called while the map's lock is held, on the caller's thread.
    if (statusListener != null) {
      statusListener.onStatusChanged(url, status);
    }
  }

  /**
   * A path in the cache folder named after the URL's file name; where a file already stands there,
   * a number is put before the extension: x.mp3, x-1.mp3, x-2.mp3.
   */
  public String createPath(String url) {
    // The query is not part of the last segment: .../dir/track.mp3?x=1 gives track.mp3.
    String name = Uri.parse(url).getLastPathSegment();
    if (name == null || name.length() == 0) {
      name = "audio";
    }
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a leading dot in the base, so .mp3 has no extension and its next path is
    // .mp3-1.
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    // Only files already on disk count, so two calls made before either file is written return the
    // same path.
    for (int n = 1; file.exists(); n++) {
      file = new File(getDirectory(), base + "-" + n + extension);
    }
    return file.getAbsolutePath();
  }

  /**
   * Puts the other map's entries into this one; on a URL that both hold, the other's entry wins.
   */
  public void mergeFrom(AudioCacheMap other) {
    // other.entries() is a copy made under other's lock; each put here may evict from this map.
    for (Map.Entry<String, CacheItem> entry : other.entries().entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * A copy of the entries, least recently used first.
   */
  synchronized Map<String, CacheItem> entries() {
    return new LinkedHashMap<String, CacheItem>(items);
  }

  synchronized void put(String url, CacheItem item) {
    items.put(url, item);
    while (items.size() > maxSize) {
      // The first entry in access order is the least recently used. Its file is deleted only when
      // its path is non-empty and exists. Only then is the listener told, with the result of the
      // delete.
      Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
      items.remove(eldest.getKey());
      File file = new File(eldest.getValue().path);
      if (eldest.getValue().path.length() > 0 && file.exists()) {
        boolean deleted = file.delete();
        if (deleteListener != null) {
          deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
        }
      }
    }
  }
}
