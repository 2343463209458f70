/*
 * Exercises the audio cache service against a local HTTP server that is started on a free loopback
 * port before each test and stopped after it. Each test sends action intents through command, runs
 * the downloader, saver or loader work the service starts, and then checks the service's status
 * queries, the files on disk and the broadcasts recorded on the application. The two latches let
 * cancelStopsADownloadUnderWay hold the slow endpoint mid-response until a cancel has been sent. A
 * fresh service is built for every test, so cache state carries over only through files a test
 * saves itself.
 */
package com.galrimex.ya.syahidan.sholawat;

import static com.galrimex.ya.syahidan.sholawat.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The audio cache: AudioCacheService with its downloader, saver, loader and deleter, and the
 * audio screen's binding.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The suffixes passed to command are appended to these prefixes, so they must match the action
     * and extra names the service reads.
     */
    private static final String ACTION = "com.galrimex.ya.syahidan.sholawat.AudioCache.action.";
    private static final String EXTRA = "com.galrimex.ya.syahidan.sholawat.extra.";

    private HttpServer server;
    /**
     * Counted down by the slow endpoint once its first 20000 bytes are flushed, which tells the
     * test the download is under way before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Released by the test after the cancel is sent; until then the slow endpoint keeps its
     * response open.
     */
    private final CountDownLatch goOn = new CountDownLatch(1);
    private AudioCacheService service;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url reads it back, so tests never depend on
        // a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client learns the size only by
            // reading to the end.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Served under an .mp3 path but typed as HTML, so the path alone can't tell the
            // downloader the body isn't audio.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20000]);
            // Flushing pushes the first half to the client before the handler blocks, so the
            // download has started by the time requested is released.
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                goOn.await();
                exchange.getResponseBody().write(new byte[20000]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        // Only create is run; commands reach the service later through direct onStartCommand
        // calls.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        // Start id 1 is used for every command, and idle runs before returning so the results are
        // in place when the caller asserts.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        idle();
    }

    private static boolean broadcast(String action) {
        // Scans every broadcast sent so far, not just the latest, so a test expecting a later
        // broadcast of the same kind must clear the list first.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (("com.galrimex.ya.syahidan.sholawat.AudioCache.broadcast." + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadKeepsTheTrackAndDeleteRemovesIt() throws Exception {
        String track = url("/track.mp3");
        command("DOWNLOAD", "FROM_URI", track);
        handleNext(FileDownloader.class);
        File file = new File(service.getPath(track));
        assertTrue(service.isCached(track));
        // 20000 is exactly the byte count the /track.mp3 handler writes, so a truncated or padded
        // file fails here.
        assertEquals(20000, file.length());
        assertEquals(new File(service.getDirectory()), file.getParentFile());
        assertTrue(broadcast("DOWNLOADED"));

        command("DELETE", "FROM_URI", track);
        // Deletion completes asynchronously, so this polls up to 200 times with 10 ms sleeps,
        // about two seconds, idling each round before the assertion.
        for (int i = 0; i < 200 && !broadcast("DELETED"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(broadcast("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(track));

        // A deletion that ends after the service is destroyed still removes the file.
        command("DOWNLOAD", "FROM_URI", track);
        handleNext(FileDownloader.class);
        // Cleared so the DELETED broadcast left over from the first deletion can't end the loop
        // below early.
        shadowOf(app()).clearBroadcastIntents();
        command("DELETE", "FROM_URI", track);
        service.onDestroy();
        for (int i = 0; i < 200 && !broadcast("DELETED"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(broadcast("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndOfflineNothingIsQueued() {
        command("DOWNLOAD", "FROM_URI", url("/page.mp3"));
        handleNext(FileDownloader.class);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url("/page.mp3")));
        assertTrue(broadcast("ERROR"));

        // With no active network the device counts as offline; the download that follows must
        // neither start a FileDownloader nor leave the URL tracked.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        command("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        assertNull(nextStart(FileDownloader.class));
        assertFalse(service.isTracked(url("/track.mp3")));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        String slow = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", slow);
        // The downloader intent is taken without being run, so the test can run onHandleIntent on
        // its own thread and cancel while it is blocked.
        Intent download = nextStart(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // Reached by reflection and made accessible so it can be called from the worker thread.
        Method work = FileDownloader.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                work.invoke(downloader, download);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Blocks until the slow endpoint has flushed its first half, so the cancel arrives
        // mid-download.
        requested.await();
        // The cancel goes to the same downloader instance, with start id 2, while its first intent
        // is still being handled.
        downloader.onStartCommand(new Intent("com.galrimex.ya.syahidan.sholawat.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", slow), 0, 2);
        // Releasing the endpoint only after the cancel lets the server finish or fail its second
        // write, so the worker's read can end.
        goOn.countDown();
        // Waits for onHandleIntent to return, so the status and file checks see its final state.
        worker.join();
        idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getPath(slow)).exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        String track = url("/track.mp3");
        command("DOWNLOAD", "FROM_URI", track);
        handleNext(FileDownloader.class);
        // SAVE_CACHE and LOAD_CACHE are sent back to back; the loader is expected to start only
        // after the saver has run.
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertNull(nextStart(AudioCacheLoader.class)); // waits for the save
        handleNext(AudioCacheSaver.class);
        assertTrue(broadcast("SAVED"));
        // The loader receives the same file name that the save used.
        assertEquals("test_cache.dat", nextStart(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));

        // A new service instance starts empty and only knows the track after loading the file
        // saved above.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        handleNext(AudioCacheLoader.class);
        assertTrue(broadcast("LOADED"));
        assertTrue(service.isCached(track));
        assertTrue(new File(service.getPath(track)).exists());
    }

    @Test
    public void aDownloadIsKeptFromTheFirstStartToTheNext() throws Exception {
        String track = url("/track.mp3");
        // Starting the screen queues a loader, which is run before the download so the later save
        // covers the downloaded track.
        ActivityController<Audio281937> controller = startAudioScreen();
        handleNext(AudioCacheLoader.class);
        cacheService.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", track), 0, 1);
        handleNext(FileDownloader.class);
        // Tearing down the screen and then the service queues a saver; running it writes the cache
        // that the next start loads.
        controller.pause().stop().destroy();
        cacheService.onDestroy();
        handleNext(AudioCacheSaver.class);

        startAudioScreen();
        handleNext(AudioCacheLoader.class);
        assertTrue(cacheService.isTracked(track));
        assertTrue(cacheService.isCached(track));
        assertTrue(new File(cacheService.getPath(track)).exists());

        // A file that is there but can't be read is still an error.
        assertTrue(app().getFileStreamPath("unreadable.dat").mkdirs());
        handle(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "unreadable.dat"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier broadcasts from the screen don't affect
        // the result.
        assertEquals("com.galrimex.ya.syahidan.sholawat.AudioCacheLoader.broadcast.ERROR", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void audioScreenLoadsItsCacheAndClearsEntriesWhoseFileIsGone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One entry is marked cached with no file written for it by the test, and the map is saved
        // under the screen's own cache file name.
        AudioCacheMap saved = new AudioCacheMap();
        saved.allocatePath("sholawat_1.wav");
        saved.setCached("sholawat_1.wav", true);
        handle(AudioCacheSaver.class, new Intent().putExtra(EXTRA + "AUDIO_CACHE", saved)
                .putExtra(EXTRA + "FILENAME", "Audio281937_cache.dat"));

        ActivityController<Audio281937> controller = AudioListTest.startWithPlaylist();
        // The screen's first start asks the loader for exactly the file saved above.
        assertEquals("Audio281937_cache.dat", nextStart(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        handle(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "Audio281937_cache.dat"));
        assertTrue(cacheService.isCached("sholawat_1.wav"));

        // After the stop and restart, the loop polls for up to about two seconds for the entry
        // whose file is gone to be cleared.
        controller.pause().stop().start().resume();
        idle();
        for (int i = 0; i < 200 && cacheService.isCached("sholawat_1.wav"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(cacheService.isCached("sholawat_1.wav"));
    }
}
