/*
 * Runs File.delete on the AsyncTask background thread for the first path passed to execute and
 * reports whether it succeeded.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and hands the outcome to the callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface FileDeleteCallback {
    void onResult(boolean deleted);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only paths[0] is used; a missing file makes delete return false.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (callback != null) {
      callback.onResult(deleted);
    }
  }
}
