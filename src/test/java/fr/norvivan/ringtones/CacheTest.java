/*
 * Tests AudioCacheService against a loopback HTTP server, with the FileDownloader, loader and
 * saver it starts. Commands go in either as start intents through send or as calls on the bound
 * CacheController. Results come back as local broadcasts, which the receiver collects in got in
 * arrival order. last and statuses read that list. The slow path holds a response open on the
 * release latch, so a download can be caught while it is DOWNLOADING. until polls real time for
 * work that runs off the main thread.
 */
package fr.norvivan.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService with FileDownloader, loader and saver, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EXTRA = "fr.norvivan.ringtones.extra.";
    /**
     * A 3000-byte body of zeros, also used to check the saved file's contents.
     */
    private static final byte[] TONE = new byte[3000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast, oldest first; last scans it from the end.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Holds slow responses after their first half; counted down in tearDown too, so no server
     * thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // *.html answers as text/html; /slow* sends half the body, then waits for release
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length for slow paths is 6000, twice TONE, while only 3000 bytes go out
            // before the wait.
            ex.sendResponseHeaders(200, slow ? 2 * TONE.length : TONE.length);
            OutputStream out = ex.getResponseBody();
            out.write(TONE);
            // Flushing lets the client receive the first half while the handler waits, so the item
            // can reach DOWNLOADING.
            out.flush();
            if (slow) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                out.write(TONE);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction("fr.norvivan.ringtones.AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in the filter, so broadcasts that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Released before stopping the server, so a handler blocked on the latch can end.
        release.countDown();
        server.stop(0);
    }

    private ServiceController<AudioCacheService> service() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    private static CacheController bind(ServiceController<AudioCacheService> service) {
        // The controller is taken from the local binder's serviceRef, as a bound client would get
        // it.
        return (CacheController) ((LocalBinder<?>) service.get().onBind(new Intent())).serviceRef.get();
    }

    private static void send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
        Intent intent = new Intent("fr.norvivan.ringtones.AudioCache.action." + action).putExtra(EXTRA + extra, value);
        // Delivers the intent with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle and 5 ms sleep, about five seconds of polling before
        // failing.
        for (int i = 0; i < 1000; i++) {
            Host.idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    private Intent last(String action) {
        // Idles first so that broadcasts posted to the main looper are in got.
        Host.idle();
        for (int i = got.size() - 1; i >= 0; i--) {
            // Matches on the suffix, so callers pass only the last part of the action.
            if (got.get(i).getAction().endsWith(".broadcast." + action)) {
                return got.get(i);
            }
        }
        return null;
    }

    private int statuses(String state) {
        int n = 0;
        for (Intent intent : got) {
            // Counts every broadcast whose STATUS extra equals state, across all actions.
            n += state.equals(intent.getStringExtra(EXTRA + "STATUS")) ? 1 : 0;
        }
        return n;
    }

    /** DOWNLOAD by intent, run the downloader it starts; returns the downloaded file. */
    private File download(ServiceController<AudioCacheService> service, String url) {
        send(service, "DOWNLOAD", "FROM_URI", url);
        // Runs the downloader that the DOWNLOAD command started; without a DOWNLOADED broadcast,
        // last returns null and this throws.
        Host.runStartedServices();
        return new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadPutsFileInCacheFolder() throws Exception {
        ServiceController<AudioCacheService> service = service();
        File file = download(service, base + "tone.mp3");
        assertEquals(new File(service.get().cacheMap.getCacheDir()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(bind(service).isCached(base + "tone.mp3"));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        ServiceController<AudioCacheService> service = service();
        File file = download(service, base + "tone.mp3");
        send(service, "DOWNLOAD", "FROM_URI", base + "tone.mp3");
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No further downloader was started for the cached URL.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A request that starts no download (A again) leaves the job count as it was: B is saved. */
    @Test
    public void downloadAfterCachedRequestIsSaved() throws Exception {
        ServiceController<AudioCacheService> service = service();
        // A file is selected before any download, so finished downloads are saved to
        // audio_cache.dat.
        service.get().selectFile("audio_cache.dat");
        Host.runStartedServices();
        download(service, base + "a.mp3");
        // This request starts no download, which must leave the job count as it was.
        send(service, "DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertNotNull(last("ALREADY_IN_CACHE"));
        download(service, base + "b.mp3");
        // Loading the file from disk shows that B was saved after the job count dropped back.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(base + "b.mp3"));
        // The service left the foreground once no job remained.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        ServiceController<AudioCacheService> service = service();
        send(service, "DOWNLOAD", "FROM_URI", base + "page.html");
        Host.runStartedServices();
        CacheItem item = bind(service).getCacheItem(base + "page.html");
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, item.state);
        // Neither the cache flag nor a local file is left for the rejected answer.
        assertFalse(item.cached || new File(item.localPath).exists());
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        final CacheController cache = bind(service());
        final String url = base + "slow.mp3";
        cache.downloadFile(url);
        // The downloader works on its own thread, as on a device
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The slow response's first half has arrived and the item is mid-download.
        until(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // The cancel command sent by cancelDownload arrives as the downloader's second start.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Released only after destroy, so the fetch ends after the service has already stopped.
        release.countDown();
        // CANCELLED from the cancel command, and not again when the fetch has stopped
        ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper").getThread().join();
        Host.idle();
        assertEquals(1, statuses("CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url) || new File(cache.getLocalPath(url)).exists());
    }

    /** A cancel for a queued download, not the running one, is not acted on and reports no error. */
    @Test
    public void cancelOfAnotherDownloadReportsNoError() throws Exception {
        final CacheController cache = bind(service());
        final String running = base + "slow.mp3", queued = base + "b.mp3", third = base + "c.mp3";
        cache.downloadFile(running);
        cache.downloadFile(queued);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The second download arrives as start id 2 while the slow one is still running.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        until(() -> cache.getCacheItem(running).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(queued);
        cache.downloadFile(third);
        // Delivers the cancel for the queued URL and then the third download, in that order.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        release.countDown();
        // the third download is handled after the cancel
        until(() -> cache.isCached(third));
        assertNull(last("ERROR"));
        // The queued download still completes, since the cancel was not acted on.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
    }

    /** Entries made before any cache file is selected are merged into the first file selected. */
    @Test
    public void firstSelectedFileKeepsEntriesInMemory() throws Exception {
        // Written to first.dat before any service exists, so the service can only learn of b from
        // the file.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setCacheFlag("http://x/b.mp3", true);
        saved.save(app, "first.dat");
        ServiceController<AudioCacheService> service = service();
        // This entry exists only in memory, since no file is selected yet.
        bind(service).setCacheFlag("http://x/a.mp3", true);
        service.get().selectFile("first.dat");
        Host.runStartedServices();
        assertTrue(bind(service).isCached("http://x/a.mp3") && bind(service).isCached("http://x/b.mp3"));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        ServiceController<AudioCacheService> service = service();
        final File file = download(service, base + "tone.mp3");
        send(service, "DELETE", "FROM_URI", base + "tone.mp3");
        until(() -> last("DELETED") != null);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || bind(service).isCached(base + "tone.mp3"));
    }

    @Test
    public void savedCacheLoadsInNewServiceInstance() {
        ServiceController<AudioCacheService> first = service();
        first.get().selectFile("saved.dat");
        Host.runStartedServices();
        bind(first).setCacheFlag("http://x/a.mp3", true);
        bind(first).setStatus("http://x/a.mp3", CacheItem.CacheState.DOWNLOADED);
        send(first, "SAVE_CACHE", "FILENAME", "saved.dat");
        Host.runStartedServices();
        assertNotNull(last("SAVED"));
        services.remove(first);
        first.destroy();
        // Clears the registration under this name, so the second instance must read the map from
        // disk.
        AudioCacheService.registerMap("saved.dat", null); // a new process knows no map

        ServiceController<AudioCacheService> second = service();
        send(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        Host.runStartedServices();
        // Selected after the load has run.
        second.get().selectFile("saved.dat");
        assertTrue(bind(second).isCached("http://x/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, bind(second).getCacheItem("http://x/a.mp3").state);
    }

    @Test
    public void mergeFileMergesAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCacheFlag("http://x/b.mp3", true);
        other.save(app, "other.dat");
        ServiceController<AudioCacheService> service = service();
        service.get().selectFile("main.dat");
        Host.runStartedServices();
        bind(service).setCacheFlag("http://x/a.mp3", true);
        service.get().mergeFile("other.dat");
        Host.runStartedServices();
        // Waits for other.dat to disappear, which shows the merge has finished.
        until(() -> !app.getFileStreamPath("other.dat").exists());
        // The LOADED broadcast names the merged file.
        assertEquals("other.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(bind(service).isCached("http://x/a.mp3") && bind(service).isCached("http://x/b.mp3"));
    }
}
