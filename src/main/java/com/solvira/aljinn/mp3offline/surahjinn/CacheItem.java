/*
 * Immutable value for one cached URL: file name, path, size, whether the file is available, and
 * download status.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

/**
 * One cache entry. An entry is never changed: AudioCacheMap replaces it, so a client may keep the
 * one it read.
 */
public class CacheItem {

  /**
   * AudioCacheMap.isActive treats QUEUED and DOWNLOADING as active; the others are at rest.
   */
  public enum CacheItemStatus {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public final String name;
  public final String path;
  public final int size;
  public final boolean available;
  public final CacheItemStatus status;

  public CacheItem(String name, String path, int size, boolean available,
      CacheItemStatus status) {
    this.name = name;
    this.path = path;
    this.size = size;
    this.available = available;
    this.status = status;
  }

  /**
   * The entry of a URL that the map does not hold.
   */
  public static CacheItem empty() {
    // A new object on every call.
    return new CacheItem("", "", 0, false, CacheItemStatus.READY);
  }
}
