/*
 * Static check of external storage state; only MEDIA_MOUNTED counts, so read-only or removed
 * storage gives false.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.os.Environment;

public final class StorageChecker {
  private StorageChecker() {
  }

  /**
   * External storage, where the cache folder lies, is mounted and writable.
   */
  public static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
