/*
 * Callback that AudioCacheMap.setSizeAndStatus calls with the URL and its new status.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;

public interface AudioCacheListener {
  void onStatusChanged(String url, CacheItemStatus status);
}
