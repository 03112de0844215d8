/*
 * Runs AudioCacheService in Robolectric against a local HTTP server with three paths. One is a
 * 50000-byte audio file that records the request's Accept header, one is a short HTML page, and
 * one is a slow trickle of the same audio. runUntil hands started intents to one controller per
 * service class and runs the main looper, polling every 5 ms for up to 10 seconds while downloads
 * go on in other threads. Broadcasts arrive through a LocalBroadcastManager receiver registered
 * for seven events. The tests assert on the broadcasts' order and extras, on the files in the
 * cache directory and on the saved cache files.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennolio.ekonomi.sabyan.el.oum.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This is the prefix on which the tests name all of the service's actions, broadcasts and
     * extras.
     */
    private static final String P = "com.zennolio.ekonomi.sabyan.el.oum.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every later intent and bind reach the one instance; tearDown
     * destroys each.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every caught broadcast, in arrival order; broadcast(event) returns the first of a kind.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The bytes are all zero; at 100 bytes a write, the slow path needs 500 writes, about 10
     * seconds at 20 ms each.
     */
    private final byte[] tone = new byte[50000];
    /**
     * Counted down once the first chunk of the slow path is flushed, so the cancel test can wait
     * for a transfer under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Counted down in tearDown to end the trickle; await returning true stops its loop.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written on a server thread each time the audio path is asked for.
     */
    private String accept;
    private HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String base;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            answer(ex, "audio/wav", tone);
        });
        server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", "<p>".getBytes()));
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, tone.length);
            // A trickle of 100 bytes every 20 ms until the test ends.
            try (OutputStream out = ex.getResponseBody()) {
                // The first chunk goes without waiting, and each later one waits 20 ms unless
                // slowRelease is already down, which ends the loop. A client that hangs up makes
                // write throw, and shutdownNow interrupts the wait; either one ends the handler.
                for (int sent = 0; sent < tone.length && !slowRelease.await(sent == 0 ? 0 : 20, TimeUnit.MILLISECONDS); sent += 100) {
                    out.write(tone, sent, 100);
                    out.flush();
                    slowStarted.countDown();
                }
            } catch (InterruptedException | IOException e) {
            }
        });
        // Threads of its own: a download cancelled before its answer is asked for again.
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // One filter covers the seven events, each named on P plus AudioCache.broadcast.
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The registry is static: forget the maps of earlier tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio470227_cache.dat", null);
    }

    /** LocalBroadcastManager is a process-wide singleton: leave no receiver to later tests. */
    @After
    public void tearDown() {
        // The trickle is released first so its handler leaves its loop; then the server stops
        // without delay and the pool's threads are interrupted.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
        services.values().forEach(ServiceController::destroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is given up front, so the client gets the whole body as one fixed-length
        // answer.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts AudioCacheService with an action, as the screens' fallback intents do. */
    private void start(String action, String uri) {
        // An explicit intent with the action and no data; the URI travels in the FROM_URI extra.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    /** The service of that class, created once as Android does. */
    private ServiceController<? extends Service> service(String className) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            // Created with no intent; commands come later, through startCommand in runUntil.
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() throws Exception {
        Service service = service(AudioCacheService.class.getName()).get();
        // The binder is cast to ServiceBinder to read the service from its serviceReference.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
    }

    /** Runs the started services, the worker threads and the main looper until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // done is checked before each pass. A pass fails once 10 seconds are gone, hands every
        // started intent to its service with a rising start id, runs the main looper, and then
        // sleeps 5 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                service(next.getComponent().getClassName()).withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent broadcast(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Starts a download, waits for its DOWNLOADED broadcast, and returns the path that broadcast
     * reports.
     */
    private String download(String uri) throws Exception {
        start("DOWNLOAD", uri);
        runUntil(() -> broadcast("DOWNLOADED") != null);
        return broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadSavesTheFileThenFindsItInTheCache() throws Exception {
        String uri = base + "/tone.wav";
        String path = download(uri);
        // The first broadcast of a download announces it, before the file is done.
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", broadcasts.get(0).getAction());
        // The request asked for any audio type.
        assertEquals("audio/*", accept);
        // Downloads go into the directory of AudioCacheMap.EMPTY, byte for byte.
        assertEquals(AudioCacheMap.EMPTY.getDirectory(), new File(path).getParent());
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        AudioCacheService service = bind();
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getPath(uri));

        // The same URI asked for again is answered from the cache with the same path, and the
        // service leaves the foreground.
        start("DOWNLOAD", uri);
        runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        String uri = base + "/page";
        // /page is text/html, not audio, so the download reports ERROR with the URI and a message
        // and marks the entry ERROR.
        start("DOWNLOAD", uri);
        runUntil(() -> broadcast("ERROR") != null);
        assertEquals(uri, broadcast("ERROR").getStringExtra(P + "extra.FILE"));
        assertNotNull(broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        AudioCacheService service = bind();
        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        // No part of the page is left in the cache directory.
        assertEquals(0, new File(AudioCacheMap.EMPTY.getDirectory()).list().length);
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        String uri = base + "/slow.wav";
        start("DOWNLOAD", uri);
        // Waits for a first chunk and the DOWNLOADING broadcast, so the cancel falls mid-transfer.
        runUntil(() -> slowStarted.getCount() == 0 && broadcast("DOWNLOADING") != null);
        AudioCacheService service = bind();
        service.cancelDownload(uri);
        runUntil(() -> service.getItem(uri).state == CacheState.CANCELLED);
        // The cancelled download ends with no DOWNLOADED broadcast and no partial file.
        assertNull(broadcast("DOWNLOADED"));
        assertEquals(0, new File(AudioCacheMap.EMPTY.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/tone.wav";
        String path = download(uri);
        // DELETE reports the path it removed.
        start("DELETE", uri);
        runUntil(() -> broadcast("DELETED") != null);
        assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(bind().isDownloaded(uri));
    }

    @Test
    public void offlineDownloadAndDeleteDoNothing() throws Exception {
        String uri = base + "/tone.wav";
        String path = download(uri);
        AudioCacheService service = bind();
        // With no active network the service counts as offline: download and deleteCache return
        // false, nothing is cached, the file stays and no service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/other.wav", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.deleteCache(uri));
        assertFalse(service.isCached(base + "/other.wav"));
        assertTrue(new File(path).exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savedCacheFileIsReadAgain() throws Exception {
        AudioCacheService service = bind();
        // Recorded before any cache file is chosen: the first choice keeps it.
        service.setDownloaded("u1", true);
        service.updateStatus("u1", CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        runUntil(() -> broadcast("ERROR") != null);  // no file yet
        // SAVE_CACHE writes the current map, with u1, to audio_cache.dat.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runUntil(() -> broadcast("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // As in a new process: a new service, an empty registry.
        services.remove(AudioCacheService.class.getName()).destroy();
        shadowOf(app).clearStartedServices();
        // Clearing the registry makes the second service read u1 back from the file, both its
        // downloaded flag and its QUEUED state.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService second = bind();
        second.setCurrentFile("audio_cache.dat");
        runUntil(() -> broadcast("LOADED") != null);
        assertTrue(second.isDownloaded("u1"));
        assertEquals(CacheState.QUEUED, second.getItem("u1").state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        String uri = base + "/tone.wav";
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        runUntil(() -> broadcast("ERROR") != null);  // no file yet
        // The download starts under audio_cache.dat, and the current file changes before it ends.
        service.downloadFile(uri);
        service.setCurrentFile("Audio470227_cache.dat");
        runUntil(() -> broadcast("DOWNLOADED") != null && broadcast("SAVED") != null);
        // The finished download is marked not in the now-current map but in audio_cache.dat, which
        // is saved with its path.
        assertFalse(service.isDownloaded(uri));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"), saved.getPath(uri));
    }

    @Test
    public void mergeLoadMergesTheSecondFileThenDeletesIt() throws Exception {
        // A map with u2 downloaded is saved as the second cache file before the service starts.
        File second = app.getFileStreamPath("Audio470227_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("u2", true);
        old.save(second);
        AudioCacheService service = bind();
        service.setCurrentFile("audio_cache.dat");
        service.updateStatus("u1", CacheState.READY);
        // Merging loads u2 into the current map, keeps u1's READY state, names the merged file in
        // LOADED and deletes that file.
        service.startMergeLoad("Audio470227_cache.dat");
        runUntil(() -> broadcast("LOADED") != null && !second.exists());
        assertEquals("Audio470227_cache.dat", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isDownloaded("u2"));
        assertEquals(CacheState.READY, service.getItem("u1").state);
        // Merged once: a second request starts no load.
        service.startMergeLoad("Audio470227_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
