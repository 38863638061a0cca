/*
 * Drives AudioCacheService the way the activities do, running every background service step by
 * hand on the test thread. startCache binds a service to a cache file and runs the
 * AudioCacheLoader it starts. Requests are then sent as DOWNLOAD or DELETE intents, and each
 * FileDownloader, AudioCacheUpdater or AudioCacheSaver intent it starts is fished out with next()
 * and handled directly. A local HttpServer serves files from stubs/radio. Two latches hold back
 * /slow.wav so a cancel can land mid-transfer. Local broadcasts are recorded in order, and idle()
 * delivers them.
 */
package net.mivorio.dev260045.app790948;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache driven as the activities drive it: bound (switchFile), then DOWNLOAD / DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every action and extra name; actions() strips it so assertions read as
     * short names.
     */
    private static final String X = "net.mivorio.dev260045.app790948.";
    /**
     * Name of the registry file the service is switched to; it is also reloaded from disk in
     * downloadEndingAfterASwitchGoesToItsOwnFile.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records every matching local broadcast in delivery order; tests read the first or last one,
     * so clearing at the right time matters.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the server thread once /slow.wav is requested, letting the test know the
     * download is in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.wav reply until the test counts it down; the server gives up waiting after
     * 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Makes AsyncTasks run immediately on the calling thread, so work the service hands to
        // them finishes before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"})
            filter.addAction(X + action);
        // The default category is added so that broadcasts carrying it still pass the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService.putCacheMap(CACHE_FILE, null); // the registry is static: start each test empty
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves stubs/radio; /slow.wav sends 3 MiB once the test releases it. */
    private void serve(HttpExchange exchange) throws IOException {
        // The request path is mapped straight under stubs/radio, e.g. /track1.wav reads
        // stubs/radio/track1.wav.
        String path = exchange.getRequestURI().getPath();
        File file = new File("stubs/radio" + path);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/slow.wav")) {
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // 3 << 20 is 3,145,728 bytes, large enough that the transfer is still running when
                // the cancel arrives.
                exchange.sendResponseHeaders(200, 3 << 20);
                out.write(new byte[3 << 20]);
            } else if (file.isFile()) {
                // Only paths ending in .html are served as text/html; everything else is labelled
                // audio/wav.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
                exchange.sendResponseHeaders(200, file.length());
                out.write(Files.readAllBytes(file.toPath()));
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client hung up (a cancelled download)
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, which is where queued local broadcasts and
        // other posted work are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent started for cls (others started meanwhile are passed over). */
    private Intent next(Class<?> cls) {
        // getNextStartedService consumes the queue, so intents for other classes skipped here are
        // gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(X.length()));
        return actions;
    }

    /** A new service that an activity has bound (switchFile), with its loader run. */
    private AudioCacheService startCache() {
        // The service is created but not bound; switchFile is called directly, as a bound activity
        // would.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchFile(CACHE_FILE);
        // The loader intent that switchFile starts is handled synchronously here instead of on a
        // worker thread.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        // Broadcasts from loading are dropped so each test sees only those caused by its own
        // steps.
        broadcasts.clear();
        return cache;
    }

    private static Intent request(String action, String uri) {
        // An explicit intent to AudioCacheService whose action names the request and whose extra
        // carries the URI.
        return new Intent(X + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class).putExtra(X + "extra.FROM_URI", uri);
    }

    /** Sends DOWNLOAD and runs the FileDownloader job it queues. */
    private void download(AudioCacheService cache, Intent request) {
        // DOWNLOAD only queues a FileDownloader intent; the transfer happens when that intent is
        // handled on the next lines.
        cache.onStartCommand(request, 0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onHandleIntent(next(FileDownloader.class));
        // Destroying the downloader and then idling lets its results and broadcasts reach the
        // cache before the test looks.
        downloader.destroy();
        idle();
    }

    @Test
    public void downloadsAutoplaysAndDeletes() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track1.wav";
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioCacheService.class);
        download(cache, request("DOWNLOAD", uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)));

        File file = new File(cache.getFilePath(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/track1.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The first recorded broadcast carries progress and total bytes equal to the file size,
        // i.e. a progress report of a complete transfer.
        assertEquals(file.length(), broadcasts.get(0).getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), broadcasts.get(0).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(play.getAction(), next(AudioCacheService.class).getAction());
        // a file already on disk is not fetched again, and the service leaves the foreground
        cache.onStartCommand(request("DOWNLOAD", uri), 0, 2);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // DELETE removes the file but keeps the item in the registry, back in the READY state.
        cache.onStartCommand(request("DELETE", uri), 0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertTrue(actions().contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track2.wav";
        // A download without autoplay; its completion is what queues the AudioCacheSaver run
        // below.
        download(cache, request("DOWNLOAD", uri));
        String path = cache.getFilePath(uri);
        // the last finished download saves the cache
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        idle();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        // The first service is destroyed before the registry is reset, so only the saved file can
        // feed the new one.
        cache.onDestroy();

        AudioCacheService.putCacheMap(CACHE_FILE, null); // as in a new process
        AudioCacheService restarted = startCache();
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(uri).state);
    }

    @Test
    public void downloadEndingAfterASwitchGoesToItsOwnFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/track1.wav";
        // The request is queued while the service still points at CACHE_FILE.
        cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        // Switching before the downloader runs means the finished download must be recorded in
        // CACHE_FILE, not in other.dat.
        cache.switchFile("other.dat");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next(FileDownloader.class));
        idle();
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next(AudioCacheUpdater.class));
        idle();

        // The live service now shows other.dat, which never had this URI; reloading CACHE_FILE
        // from disk proves the update went there.
        assertFalse(cache.hasItem(uri));
        assertTrue(AudioCacheMap.load(app, CACHE_FILE).isCached(uri));
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void missingFileAndHtmlReplyAreErrors() {
        AudioCacheService cache = startCache();
        // /missing.wav gets a 404, and the .html path is served as text/html; both must end in
        // ERROR with no file left behind.
        for (String name : Arrays.asList("/missing.wav", "/7.html")) {
            String uri = base + name;
            download(cache, request("DOWNLOAD", uri));
            assertEquals(name, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(name, cache.isCached(uri));
            assertFalse(name, new File(cache.getFilePath(uri)).exists());
        }
        // The last broadcast comes from the .html case and names the rejected content type.
        assertEquals("Unacceptable content-type.", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "extra.FILE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService cache = startCache();
        String uri = base + "/slow.wav";
        cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Going through onStartCommand lets FileDownloader handle the intent on its own worker
        // thread, so the test thread stays free to cancel.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1); // runs on its worker thread
        // Waiting for the server to see the request makes sure the download has begun before it is
        // cancelled.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);

        // cancelDownload starts a second FileDownloader intent, which is delivered to the same
        // running instance below.
        cache.cancelDownload(uri);
        Intent cancel = next(FileDownloader.class);
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.destroy(); // it stopped itself; the system destroys it
        // Releasing the server lets the blocked transfer fail or finish so that the worker thread
        // can stop.
        release.countDown();
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling each time so broadcasts from
        // the worker get delivered.
        for (int i = 0; i < 1000 && Collections.frequency(actions(), "FileDownloader.broadcast.CANCELLED") < 2; i++) {
            Thread.sleep(10);
            idle();
        }

        // once at the request, once when the transfer stopped
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.CANCELLED"), actions());
        // the queued cancel request is not run as a download of its own
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(cancel);
        // Delivers whatever that handling posted before the final state is checked.
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }
}
