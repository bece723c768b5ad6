/*
 * Downloads one URL per request on the worker thread, streaming the body into the target file in 8
 * KiB chunks. It refuses before connecting when the file exists and OVERWRITE is false. After
 * connecting, it refuses a non-2xx status or a content type listed in UNACCEPTABLE_MIME_TYPES, and
 * no file is opened in those cases. Every answer goes through AudioCacheSaver.answer, so the
 * service gets the request's extras back. The stopped flag from onDestroy is checked between
 * chunks.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and answers AudioCacheService with DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED, each carrying the request's extras. A
 * partial file is removed on ERROR and CANCELLED.
 */
public class FileDownloader extends IntentService {
  /**
   * Volatile so the worker thread sees onDestroy's write while the loop runs.
   */
  private volatile boolean stopped;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String url = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.FROM_URI");
    File file = new File(intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TO_PATH"));
    if (file.exists()
        && !intent.getBooleanExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.OVERWRITE", false)) {
      error(intent, "File already exists: " + file);
      return;
    }
    HttpURLConnection connection = null;
    OutputStream out = null;
    try {
      // A malformed URL throws MalformedURLException, an IOException, and reaches the catch with
      // out still null.
      connection = (HttpURLConnection)new URL(url).openConnection();
      String accept = intent.getStringExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // getResponseCode sends the request; any status outside 200 to 299 becomes an ERROR whose
      // message holds the code, such as HTTP 404.
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) {
        error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        return;
      }
      String type = connection.getContentType();
      ArrayList<String> badTypes = intent.getStringArrayListExtra(
          "com.solvira.aljinn.mp3offline.surahjinn.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any parameters is compared, lowercased: text/html;
      // charset=utf-8 becomes text/html, so list entries must be lowercase.
      if (type != null && badTypes != null
          && badTypes.contains(type.split(";")[0].trim().toLowerCase())) {
        error(intent, "Unacceptable content type " + type + ": " + url);
        return;
      }
      // An unknown length of -1 becomes 0. Kept as long so sizes past the int range report
      // correctly.
      long total = Math.max(0, connection.getContentLengthLong());

      file.getParentFile().mkdirs();
      InputStream in = connection.getInputStream();
      out = new FileOutputStream(file);
      // Sent only once the output file is open, so a rejected request never produces DOWNLOADING.
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADING"));
      byte[] buffer = new byte[8192];
      long bytes = 0;
      long lastProgressTime = 0;
      for (int count; (count = in.read(buffer)) >= 0; ) {
        // Checked after each read returns, so cancelling waits for the current read. The stream is
        // closed before the partial file is deleted.
        if (stopped) {
          out.close();
          file.delete();
          AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.CANCELLED"));
          return;
        }
        out.write(buffer, 0, count);
        bytes += count;
        // at most two PROGRESS answers a second
        long now = SystemClock.uptimeMillis();
        // PROGRESS carries bytes so far and the total, both long. The last chunk may go
        // unreported, since DOWNLOADED follows.
        if (now - lastProgressTime >= 500) {
          lastProgressTime = now;
          AudioCacheSaver.answer(this, intent,
              new Intent("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.PROGRESS")
                  .putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.PROGRESS_BYTES", bytes)
                  .putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.TOTAL_BYTES", total));
        }
      }
      out.close();
      AudioCacheSaver.answer(this, intent, new Intent("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.DOWNLOADED"));
    }
    catch (IOException ex) {
      // out is set only once the file was created, so a failure before that leaves an existing
      // file untouched.
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException closeEx) {
        }
        file.delete();
      }
      error(intent, "Download failed: " + url + ": " + ex);
    }
    finally {
      // Runs on every path, including the early error returns.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Every failure ends here, with the reason in ERROR_MESSAGE.
   */
  private void error(Intent request, String message) {
    AudioCacheSaver.answer(this, request,
        new Intent("com.solvira.aljinn.mp3offline.surahjinn.FileDownloader.broadcast.ERROR")
            .putExtra("com.solvira.aljinn.mp3offline.surahjinn.extra.ERROR_MESSAGE", message));
  }
}
