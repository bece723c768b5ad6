/*
 * Declares what a bound client can do with the audio cache. It can read entries by URL and update
 * their size, availability and status. It can also listen for status changes, and start, queue or
 * delete downloads.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.app.PendingIntent;

/**
 * The public instance methods of AudioCacheService, which a bound client reaches through
 * LocalBinder.
 */
public interface AudioCacheApi {
  String getCacheDirectory();

  CacheItem getCacheItem(String key);

  String getItemName(String url);

  String getItemPath(String url);

  void setItemSize(String url, int size);

  boolean isItemCached(String url);

  boolean isItemActive(String url);

  void setItemAvailable(String url, boolean available);

  void setItemStatus(String url, CacheItem.CacheItemStatus status);

  void setItemSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status);

  void setAudioCacheListener(AudioCacheListener listener);

  boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean queueDownload(String url);

  /**
   * Per the tests, returns false for a URL whose entry is not cached, including one never seen.
   */
  boolean deleteCache(String key);
}
