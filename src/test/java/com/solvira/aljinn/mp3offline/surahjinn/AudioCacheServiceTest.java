/*
 * Robolectric tests that run the audio cache end to end. Each test starts AudioCacheService, then
 * plays the system's part: it takes started worker intents from the shadow application and runs
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater synchronously against a
 * local HTTP server. Results are checked through a LocalBroadcastManager receiver that records the
 * service's broadcasts, through the bound AudioCacheApi, and through files on disk. Workers run
 * only when a test calls run, so each test decides exactly when a download, load or save happens
 * relative to calls on the service.
 */
package com.solvira.aljinn.mp3offline.surahjinn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solvira.aljinn.mp3offline.surahjinn.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Common prefix of every action and extra name used below.
   */
  private static final String P = "com.solvira.aljinn.mp3offline.surahjinn.";
  /**
   * Shared by all tests; started once in startServer.
   */
  private static HttpServer server;
  private static String base;

  private Application app;
  /**
   * Every service a test started, so tearDown can destroy them.
   */
  private final List<ServiceController<AudioCacheService>> services =
      new ArrayList<ServiceController<AudioCacheService>>();
  /**
   * Every local broadcast the recorder caught, in arrival order; sent(action, extra, value)
   * filters it.
   */
  private final List<Intent> sent = new ArrayList<Intent>();
  /**
   * Intents taken from the shadow application but not yet claimed. They are kept because
   * getNextStartedService returns each intent only once.
   */
  private final List<Intent> startedIntents = new ArrayList<Intent>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      sent.add(intent);
    }
  };

  /** Serves the path's own bytes as audio; /page.html as text/html; a 404 for /missing.mp3. */
  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The body is the request path itself, so a downloaded file holds, e.g., /dl/first.mp3.
      byte[] body = path.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // Only paths starting with /missing get 404; the length is the exact body length.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // StorageChecker.isAvailable reads this state, so every test starts with storage mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    IntentFilter filter = new IntentFilter();
    // Only these service actions and the two worker ERROR actions are recorded; other worker
    // answers are not seen by the recorder.
    for (String action : new String[] {"STATUS_CHANGE", "DELETED", "DOWNLOADING", "DOWNLOADED",
        "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    filter.addAction(P + "AudioCacheSaver.broadcast.ERROR");
    filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
    // Needed because an intent carrying CATEGORY_DEFAULT, as answer adds, matches only a filter
    // that lists that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    for (ServiceController<AudioCacheService> controller : services) {
      // Tests such as deleteRemovesCachedFileAndRefusesUncachedUrl destroy their own service; the
      // null check keeps those from being destroyed again here.
      if (controller.get().cache != null) {
        controller.destroy();
      }
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }

  private ServiceController<AudioCacheService> start() {
    // create runs onCreate, and startCommand(0, 1) delivers START with start id 1, which is why
    // later onStartCommand calls use ids 2 and 3.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(
        AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create();
    services.add(controller);
    return controller.startCommand(0, 1);
  }

  @SuppressWarnings("unchecked")
  private static AudioCacheApi bind(ServiceController<AudioCacheService> controller) {
    // The cast assumes onBind returns a LocalBinder; the intent passed carries nothing.
    return ((LocalBinder<AudioCacheApi>)controller.get().onBind(new Intent())).getService();
  }

  private static void idle() {
    // Runs every pending main-looper task, such as local broadcast deliveries and AsyncTask
    // results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
    // time so background results get delivered. The final assert fails the test on timeout.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The first intent started for the worker and not yet taken, or null. */
  private Intent started(Class<?> worker) {
    // Drains the shadow's queue into startedIntents first, so intents for other workers stay
    // available to later calls.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      startedIntents.add(i);
    }
    for (Intent i : startedIntents) {
      if (i.getComponent().getClassName().equals(worker.getName())) {
        // The loop returns right after the removal, so iteration never continues over the changed
        // list.
        startedIntents.remove(i);
        return i;
      }
    }
    return null;
  }

  /** Does the host's part: hands the next intent started for the worker to it. */
  @SuppressWarnings("unchecked")
  private Intent run(Class<? extends IntentService> worker) {
    Intent intent = started(worker);
    assertNotNull(worker.getSimpleName() + " started", intent);
    // handleIntent runs onHandleIntent on the test thread; idle then delivers the worker's answers
    // to the service.
    Robolectric.buildIntentService(worker, intent).create().handleIntent();
    idle();
    return intent;
  }

  private List<Intent> sent(String action, String extra, String value) {
    List<Intent> found = new ArrayList<Intent>();
    for (Intent i : sent) {
      // Matches the full action name and, when extra is given, compares that string extra to
      // value; a null extra matches every intent with the action.
      if (i.getAction().equals(P + action)
          && (extra == null || value.equals(i.getStringExtra(P + "extra." + extra)))) {
        found.add(i);
      }
    }
    return found;
  }

  private static File file(String path) throws Exception {
    File file = new File(path);
    file.getParentFile().mkdirs();
    // Three bytes, so the file exists with known content.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return file;
  }

  private PendingIntent autoplay(String action) {
    return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
  }

  private boolean broadcastSent(String action) {
    // Checks the shadow application's broadcasts rather than the local ones in sent, since a
    // PendingIntent broadcast goes through the application.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        return true;
      }
    }
    return false;
  }

  // Build and start

  @Test
  public void boundClientSetsStatusesAndReadsThemBack() {
    AudioCacheApi api = bind(start());
    List<String> heard = new ArrayList<String>();
    // The listener records calls in order, so the list comparison below also checks order.
    api.setAudioCacheListener((url, status) -> heard.add(url + " " + status));

    api.setItemStatus("http://h/bound1.mp3", CacheItemStatus.QUEUED);
    api.setItemSizeAndStatus("http://h/bound2.mp3", 7, CacheItemStatus.ERROR);
    idle();

    // Each status change is broadcast with the URL in FILE and also handed to the listener.
    assertEquals(1, sent("AudioCache.broadcast.STATUS_CHANGE", "FILE", "http://h/bound1.mp3").size());
    assertEquals("ERROR", sent("AudioCache.broadcast.STATUS_CHANGE", "FILE", "http://h/bound2.mp3")
        .get(0).getStringExtra(P + "extra.STATUS"));
    assertEquals(List.of("http://h/bound1.mp3 QUEUED", "http://h/bound2.mp3 ERROR"), heard);
    assertEquals(CacheItemStatus.QUEUED, api.getCacheItem("http://h/bound1.mp3").status);
    assertEquals(7, api.getCacheItem("http://h/bound2.mp3").size);
    // QUEUED counts as active; ERROR does not.
    assertTrue(api.isItemActive("http://h/bound1.mp3"));
    assertFalse(api.isItemActive("http://h/bound2.mp3"));
  }

  @Test
  public void deleteRemovesCachedFileAndRefusesUncachedUrl() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheApi api = bind(controller);
    String url = "http://h/delete.mp3";
    File file = file(api.getCacheDirectory() + "/delete.mp3");
    // setPath exists on the map, not on the api, so the test reaches the service's cache field.
    controller.get().cache.setPath(url, file.getPath());
    api.setItemAvailable(url, true);

    assertTrue(api.deleteCache(url));
    // Deletion finishes later, so the test polls for DELETED instead of checking at once.
    waitFor(() -> !sent("AudioCache.broadcast.DELETED", "FROM_URI", url).isEmpty());

    assertFalse(file.exists());
    assertFalse(api.isItemCached(url));
    assertEquals(CacheItemStatus.READY, api.getCacheItem(url).status);
    // A second delete fails because the entry is no longer cached; a URL never seen fails too.
    assertFalse(api.deleteCache(url));
    assertFalse(api.deleteCache("http://h/never.mp3"));

    String late = "http://h/delete-late.mp3";
    controller.get().cache.setPath(late, file(api.getCacheDirectory() + "/late.mp3").getPath());
    api.setItemAvailable(late, true);
    assertTrue(api.deleteCache(late));
    // A delete started just before the service is destroyed must still finish and report DELETED.
    controller.destroy();
    waitFor(() -> !sent("AudioCache.broadcast.DELETED", "FROM_URI", late).isEmpty());
  }

  @Test
  public void mapPastItsSizeDropsLeastRecentlyUsedEntryAndItsFile() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheApi api = bind(controller);
    File oldest = file(api.getCacheDirectory() + "/oldest.mp3");
    controller.get().cache.setPath("http://h/oldest.mp3", oldest.getPath());
    // Counting from 1 with oldest already present fills the map to exactly defaultCacheSize
    // entries, so nothing is evicted yet.
    for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
      api.setItemStatus("http://h/fill" + i, CacheItemStatus.READY);
    }
    assertTrue(oldest.exists());

    // One more entry pushes the map past its size; oldest is least recently used, so it and its
    // file go.
    api.setItemStatus("http://h/one-more", CacheItemStatus.READY);
    idle();

    assertFalse(oldest.exists());
    // The evicted URL now reads as an empty entry, hence the empty path.
    assertEquals("", api.getItemPath("http://h/oldest.mp3"));
    assertEquals(oldest.getPath(), sent("AudioCache.broadcast.DELETED", "FROM_URI",
        "http://h/oldest.mp3").get(0).getStringExtra(P + "extra.TO_PATH"));
  }

  @Test
  public void mapRulesForRecentUseAndNewPaths() throws Exception {
    List<String> deleted = new ArrayList<String>();
    // Size 2 makes eviction easy to trigger; the listener records evicted keys.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
    String path = map.createPath(base + "/dir/track.mp3?x=1");
    assertEquals(new File(map.getDirectory(), "track.mp3").getPath(), path);
    map.setPath("a", file(path).getPath());
    // track.mp3 now exists, so the next path for that name gets the suffix -1.
    assertEquals(new File(map.getDirectory(), "track-1.mp3").getPath(), map.createPath(base + "/track.mp3"));
    assertEquals("track.mp3", map.getName("a"));

    map.setStatus("b", CacheItemStatus.READY);
    // Reading a makes it recently used, so adding c evicts b instead. b's path is empty, so no
    // file is deleted and the listener stays silent.
    map.isCached("a");
    map.setStatus("c", CacheItemStatus.READY);
    assertEquals(path, map.getPath("a"));
    assertEquals("", map.getPath("b"));
    assertTrue(deleted.isEmpty());

    AudioCacheMap other = new AudioCacheMap(2, null);
    other.setStatus("c", CacheItemStatus.ERROR);
    // On the shared key c, the other map's ERROR replaces READY.
    map.mergeFrom(other);
    assertEquals(CacheItemStatus.ERROR, map.getItem("c").status);
  }

  // Downloads

  @Test
  public void downloadsTwoUrlsIntoTheCacheFolder() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheService service = controller.get();
    String first = base + "/dl/first.mp3";
    String second = base + "/dl/second.mp3";
    Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
    // Two DOWNLOAD requests queue two FileDownloader runs; only the first asks for autoplay.
    service.onStartCommand(new Intent(download).putExtra(P + "extra.FROM_URI", first)
        .putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay("test.PLAY_FIRST")), 0, 2);
    service.onStartCommand(new Intent(download).putExtra(P + "extra.FROM_URI", second), 0, 3);
    // While downloads are pending the service runs in the foreground with the download
    // notification.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

    run(FileDownloader.class);
    // Autoplay fires when the first download ends, but the foreground stays until the second one
    // finishes.
    assertTrue(broadcastSent("test.PLAY_FIRST"));
    assertFalse(shadowOf(service).isForegroundStopped());
    run(FileDownloader.class);
    assertTrue(shadowOf(service).isForegroundStopped());

    for (String url : new String[] {first, second}) {
      File file = new File(service.getItemPath(url));
      assertEquals(service.getCacheDirectory(), file.getParent());
      // The server echoes the path, so each file holds its own URL path.
      assertEquals(url.substring(base.length()), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(url).status);
      assertTrue(service.isItemCached(url));
      assertEquals(1, sent("AudioCache.broadcast.DOWNLOADING", "FROM_URI", url).size());
      assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).size());
    }
  }

  @Test
  public void downloadOfCachedUrlAnswersAlreadyInCacheWithNoForeground() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheService service = controller.get();
    String url = base + "/dl/cached.mp3";
    File file = file(service.getCacheDirectory() + "/cached.mp3");
    service.cache.setPath(url, file.getPath());
    // The entry is made to look downloaded and present on disk before the request.
    service.setItemSizeAndStatus(url, 3, CacheItemStatus.DOWNLOADED);
    service.setItemAvailable(url, true);

    // queueDownload still returns true, but the service answers ALREADY_IN_CACHE, resets the
    // status to READY, and starts neither a downloader nor the foreground.
    assertTrue(service.queueDownload(url));
    idle();

    assertEquals(1, sent("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", url).size());
    assertEquals(CacheItemStatus.READY, service.getCacheItem(url).status);
    assertNull(started(FileDownloader.class));
    assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
  }

  @Test
  public void htmlPageAndMissingFileEndInError() throws Exception {
    AudioCacheService service = start().get();
    // One URL fails on content type, the other on the 404 status; each must leave no file, an
    // ERROR status and no foreground.
    for (String url : new String[] {base + "/dl/page.html", base + "/missing.mp3"}) {
      assertTrue(service.queueDownload(url));
      String path = service.getItemPath(url);
      run(FileDownloader.class);

      assertEquals(CacheItemStatus.ERROR, service.getCacheItem(url).status);
      assertFalse(new File(path).exists());
      assertTrue(shadowOf(service).isForegroundStopped());
    }
    // Errors arrive in request order, with FILE holding the URL and ERROR_MESSAGE the downloader's
    // reason.
    List<Intent> errors = sent("AudioCache.broadcast.ERROR", null, null);
    assertEquals(2, errors.size());
    assertEquals(base + "/dl/page.html", errors.get(0).getStringExtra(P + "extra.FILE"));
    assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
  }

  @Test
  public void progressBeyondIntRangeKeepsBarInProportion() {
    AudioCacheService service = start().get();
    service.setItemStatus("http://h/big.mp3", CacheItemStatus.DOWNLOADING);
    // A PROGRESS answer is sent directly: 1.5 billion of 3 billion bytes, both beyond the int
    // range.
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent(P + "FileDownloader.broadcast.PROGRESS")
            .putExtra(P + "extra.FROM_URI", "http://h/big.mp3")
            .putExtra(P + "extra.TO_PATH", "/x/big.mp3")
            .putExtra(P + "extra.PROGRESS_BYTES", 1_500_000_000L)
            .putExtra(P + "extra.TOTAL_BYTES", 3_000_000_000L));
    idle();

    Notification notification = shadowOf((NotificationManager)app.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    int max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
    // Whatever scale the service picks for the notification, max must be positive and progress
    // exactly half of it.
    assertTrue(max > 0);
    assertEquals(max / 2, notification.extras.getInt(Notification.EXTRA_PROGRESS));
  }

  // Saving and loading

  @Test
  public void savedCacheComesBackInNewService() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheService service = controller.get();
    AudioCacheApi api = bind(controller);
    // No file named saved exists yet; the test expects the load to end in one ERROR broadcast.
    service.switchCache("saved", false);
    run(AudioCacheLoader.class);
    assertEquals(1, sent("AudioCache.broadcast.ERROR", null, null).size());

    api.setItemStatus("http://h/s1.mp3", CacheItemStatus.DOWNLOADED);
    service.cache.setPath("http://h/s1.mp3", "/x/s1.mp3");
    api.setItemStatus("http://h/s2.mp3", CacheItemStatus.CANCELLED);
    service.cache.setPath("http://h/s2.mp3", "/x/s2.mp3");
    // SAVE_CACHE starts AudioCacheSaver for the current file, saved.
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
    run(AudioCacheSaver.class);
    assertTrue(app.getFileStreamPath("saved").exists());
    assertEquals(1, sent("AudioCache.broadcast.SAVED", "FILENAME", "saved").size());
    controller.destroy();

    // Clears the static registry, so the new service must load from disk instead of reusing the
    // map still registered.
    AudioCacheService.putCache("saved", null);
    AudioCacheService again = start().get();
    again.switchCache("saved", true);
    run(AudioCacheLoader.class);
    assertEquals(1, sent("AudioCache.broadcast.LOADED", "FILENAME", "saved").size());
    // Statuses and paths survive the round trip through write and read.
    assertEquals(CacheItemStatus.DOWNLOADED, again.getCacheItem("http://h/s1.mp3").status);
    assertEquals("/x/s1.mp3", again.getItemPath("http://h/s1.mp3"));
    assertEquals(CacheItemStatus.CANCELLED, again.getCacheItem("http://h/s2.mp3").status);
    assertEquals("/x/s2.mp3", again.getItemPath("http://h/s2.mp3"));
  }

  @Test
  public void savesOnStopOnlyAfterChange() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheService service = controller.get();
    service.switchCache("stop", false);
    run(AudioCacheLoader.class);
    service.setItemStatus("http://h/stop1.mp3", CacheItemStatus.READY);
    // A plain SAVE_CACHE saves whether or not anything changed.
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
    run(AudioCacheSaver.class);

    Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
        .putExtra(P + "extra.ONLY_IF_CHANGED", true);
    // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
    service.onStartCommand(onlyIfChanged, 0, 3);
    assertNull(started(AudioCacheSaver.class));

    // The pause keeps the change below apart in time from the last save.
    Thread.sleep(5);
    service.setItemStatus("http://h/stop2.mp3", CacheItemStatus.READY);
    // Destroying the service with an unsaved change starts a save of the current file.
    controller.destroy();
    assertEquals("stop", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
  }

  @Test
  public void loadOfFileBeingSavedWaitsForTheSave() {
    AudioCacheService service = start().get();
    service.switchCache("queued", false);
    run(AudioCacheLoader.class);
    service.setItemStatus("http://h/q.mp3", CacheItemStatus.READY);
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
    // Taken but not run, so the save is still pending.
    Intent save = started(AudioCacheSaver.class);

    service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
        .putExtra(P + "extra.FILENAME", "queued"), 0, 3);
    // A load of a file whose save is pending is held back.
    assertNull(started(AudioCacheLoader.class));

    // Once the save's answer arrives, the held load is started.
    Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
    idle();
    assertEquals("queued", started(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
  }

  @Test
  public void mergeLoadJoinsOldFileIntoCurrentAndDeletesIt() throws Exception {
    AudioCacheService service = start().get();
    service.switchCache("old", false);
    run(AudioCacheLoader.class);
    service.setItemStatus("http://h/old.mp3", CacheItemStatus.DOWNLOADED);
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
    run(AudioCacheSaver.class);
    service.switchCache("current", false);
    run(AudioCacheLoader.class);
    service.setItemStatus("http://h/current.mp3", CacheItemStatus.ERROR);
    // Unregisters old so the merge load must read it from disk.
    AudioCacheService.putCache("old", null);

    // With MERGE_AND_DELETE, the test expects the loaded entries to join the current map and the
    // file to be removed.
    Intent merge = new Intent(app, AudioCacheLoader.class)
        .putExtra(P + "extra.FILENAME", "old").putExtra(P + "extra.MERGE_AND_DELETE", true);
    Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
    idle();

    AudioCacheMap current = AudioCacheService.getCache("current");
    assertEquals(CacheItemStatus.DOWNLOADED, current.getItem("http://h/old.mp3").status);
    assertEquals(CacheItemStatus.ERROR, current.getItem("http://h/current.mp3").status);
    assertNull(AudioCacheService.getCache("old"));
    // The file is removed later, so the test polls.
    waitFor(() -> !app.getFileStreamPath("old").exists());
    assertTrue(AudioCacheService.isNotFound(app, "old"));

    // Counted first, to show that a merge load of a missing file adds no ERROR.
    int errors = sent("AudioCache.broadcast.ERROR", null, null).size();
    merge.putExtra(P + "extra.FILENAME", "gone");
    Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
    idle();
    assertTrue(AudioCacheService.isNotFound(app, "gone"));
    assertEquals(errors, sent("AudioCache.broadcast.ERROR", null, null).size());
  }

  @Test
  public void workersAnswerErrorForMissingMapAndUnreadableFile() throws Exception {
    // No map is registered under this name, so the saver takes the missing-map path.
    Robolectric.buildIntentService(AudioCacheSaver.class, new Intent()
        .putExtra(P + "extra.FILENAME", "unregistered")).create().handleIntent();
    // Bytes that read cannot parse, so the loader answers ERROR.
    try (OutputStream out = new FileOutputStream(app.getFileStreamPath("broken"))) {
      out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x'});
    }
    Robolectric.buildIntentService(AudioCacheLoader.class, new Intent()
        .putExtra(P + "extra.FILENAME", "broken")).create().handleIntent();
    idle();

    assertEquals(1, sent("AudioCacheSaver.broadcast.ERROR", "FILENAME", "unregistered").size());
    assertEquals(1, sent("AudioCacheLoader.broadcast.ERROR", "FILENAME", "broken").size());
  }

  // Recording a download into another cache file

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    ServiceController<AudioCacheService> controller = start();
    AudioCacheService service = controller.get();
    AudioCacheApi api = bind(controller);
    String url = base + "/upd/late.mp3";
    service.switchCache("ua", false);
    run(AudioCacheLoader.class);
    // The download is requested while ua is the current file.
    assertTrue(api.download(url, false, true, autoplay("test.PLAY_LATE")));
    String path = api.getItemPath(url);
    // Switching to ub before the downloader runs leaves the finished download belonging to a file
    // that is no longer current.
    service.switchCache("ub", false);
    run(AudioCacheLoader.class);

    run(FileDownloader.class);
    // No DOWNLOADED yet, since the result first goes to AudioCacheUpdater.
    assertTrue(sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).isEmpty());
    run(AudioCacheUpdater.class);

    // Reads ua straight from disk to show the updater wrote the entry there.
    CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("ua")).getItem(url);
    assertEquals(CacheItemStatus.DOWNLOADED, item.status);
    assertTrue(item.available);
    assertEquals(path, item.path);
    // After the updater's answer the service sends DOWNLOADED and the autoplay intent, then leaves
    // the foreground.
    assertEquals(1, sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).size());
    assertTrue(broadcastSent("test.PLAY_LATE"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
