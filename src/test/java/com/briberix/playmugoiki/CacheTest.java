/*
 * Exercises the audio cache under Robolectric: the index class's status, cached flag, file naming,
 * merge and JSON round trip; the saver and loader services that write an index to a file and merge
 * it into a running service's current index; and the downloader service against a local JDK
 * HttpServer. The download tests call startServer first, which also registers a local-broadcast
 * receiver that records each broadcast as a short string in events. tearDown stops the server and
 * unregisters the receiver only when a server was started. Asynchronous work is awaited by idling
 * the main looper in short sleep loops and then checking files or events.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache index's rules, the merge of the old cache file, and the downloader's refusals and cancel. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every intent extra key read or written here; a key is the prefix plus an
     * upper-case name, for example EXTRA + "TIMESTAMP".
     */
    private static final String EXTRA = "com.example.playmugoiki.extra.";
    /**
     * A and B serve only as index keys in the map tests; no request is ever sent to them.
     */
    private static final String A = "http://localhost/a.wav";
    private static final String B = "http://localhost/b.wav";

    /**
     * Supplies the files folder for expected paths and the context for LocalBroadcastManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** FileDownloader broadcasts as "ACTION" or "ACTION message". */
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps the part of the action after its last dot, so ".broadcast.ERROR" becomes "ERROR", and
     * appends the error extra when present. It also asserts that each broadcast names
     * audio_cache.dat as its index, so a broadcast tied to any other index throws from this
     * receiver while the looper is idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertEquals("audio_cache.dat", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            events.add(message != null ? action + " " + message : action);
        }
    };

    /**
     * Runs before every test, ahead of any receiver this class registers, so receivers left from
     * earlier tests are dropped first.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.dropLeftoverReceivers();
    }

    @After
    public void tearDown() {
        // Only the download tests set server, and only they registered the receiver, so both are
        // undone together; stop(0) closes without waiting for open exchanges.
        if (server != null) {
            server.stop(0);
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void mapRules() throws Exception {
        // Every index in these tests is built with null; statusListener is a public field that
        // setStatus reports to with the key and the new status.
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus(A, CacheItem.Status.QUEUED);
        // One status change gives exactly one notification.
        assertEquals(Arrays.asList(A + " QUEUED"), changes);

        assertFalse(map.isCached(A));
        map.setCached(A, true);
        assertTrue(map.isCached(A));
        assertFalse(map.isCached(B));

        // Two calls with the same URL give different names that still end in .wav, so the query
        // string is left out of the extension and a second copy never reuses the first name.
        String name = map.generateFilename("http://localhost/dir/a.wav?x=1");
        assertTrue(name.endsWith(".wav"));
        assertNotEquals(name, map.generateFilename("http://localhost/dir/a.wav?x=1"));
        map.setFilename(A, name);
        String dir = new File(app.getFilesDir(), "audio_cache").getAbsolutePath();
        // The path is the audio_cache folder under the app's files folder joined with the stored
        // file name.
        assertEquals(dir + "/" + name, map.getPath(A));
        // CacheSyncTask passes an item's file name rather than its key.
        assertEquals(dir + "/" + name, map.getPath(name));

        // The merge keeps the receiving map's entry for a key both maps hold (A keeps name, not
        // other.wav) and takes over keys only the other map has (B with DOWNLOADING).
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename(A, "other.wav");
        other.setStatus(B, CacheItem.Status.DOWNLOADING);
        map.mergeFrom(other);
        assertEquals(name, map.getItem(A).fileName);
        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus(B));

        // A JSON round trip keeps A's cached flag, file name and QUEUED status.
        AudioCacheMap copy = AudioCacheMap.fromJson(map.toJson());
        assertTrue(copy.isCached(A));
        assertEquals(name, copy.getItem(A).fileName);
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus(A));
        // No download outlives the app: it is queued again.
        assertEquals(CacheItem.Status.QUEUED, copy.getStatus(B));
    }

    @Test
    public void oldCacheFileIsMergedIntoCurrentAndDeleted() throws Exception {
        // The old index is first written to this file by AudioCacheSaver from a registered map;
        // the registration is then removed so that only the file still holds it.
        String oldFile = "Audio607989_cache.dat";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(A, "a.wav");
        old.setCached(A, true);
        AudioCacheService.registerCache(oldFile, old);
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(new Intent().putExtra(EXTRA + "FILENAME", oldFile));
        AudioCacheService.registerCache(oldFile, null);

        // The running service owns the current index audio_cache.dat, which already holds B, so
        // the merge must add A without losing B.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.currentFilename = "audio_cache.dat";
        service.cacheMap.setFilename(B, "b.wav");
        // The loader is told to merge the old file into the current index and delete it.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent()
                .putExtra(EXTRA + "FILENAME", oldFile).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        File file = app.getFileStreamPath(oldFile);
        // Gives posted work up to 500 rounds of 10 ms, about 5 s, idling the main looper each
        // time, until the old file is gone.
        for (int i = 0; i < 500 && file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The merge lands in the service's own map object rather than a new one; the old name is
        // then recorded as not found and has no registered map.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(service.cacheMap.isCached(A));
        assertEquals("b.wav", service.cacheMap.getItem(B).fileName);
        assertFalse(file.exists());
        assertTrue(AudioCacheService.isNotFound(service, oldFile));
        assertNull(AudioCacheService.getCacheMap(oldFile));
        // Destroying the service and clearing the registration keep this map from reaching later
        // tests.
        service.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void downloaderRefusesHtmlAndErrorStatus() throws Exception {
        startServer();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = new File(app.getFilesDir(), "audio_cache/x.wav");
        // Both requests run on the test thread through onHandleIntent with the same target: /page
        // answers text/html, which the request lists as unacceptable, and /missing answers 404.
        downloader.onHandleIntent(request("/page", target, 1));
        downloader.onHandleIntent(request("/missing", target, 1));
        shadowOf(Looper.getMainLooper()).idle();

        // Each request broadcasts DOWNLOADING first; the refused content type carries a message
        // and the 404 does not, and neither leaves the target or its .part file behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR The server sent text/html instead of audio",
                "DOWNLOADING", "ERROR"), events);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsOnlyOlderRequests() throws Exception {
        startServer();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = new File(app.getFilesDir(), "audio_cache/slow.wav");
        // onStartCommand returns before the download ends, so the test thread stays free; waiting
        // for PROGRESS makes sure bytes are flowing before any cancel is sent.
        downloader.onStartCommand(request("/slow", target, 1000), 0, 1);
        waitFor("PROGRESS");

        // A cancel stamped 999 is older than the request's 1000, and after 300 ms no CANCELLED has
        // arrived, so the download goes on.
        downloader.onStartCommand(cancel(999), 0, 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("CANCELLED"));

        // A cancel with the same timestamp, 1000, does stop it, and the partial download leaves no
        // target file.
        downloader.onStartCommand(cancel(1000), 0, 3);
        waitFor("CANCELLED");
        assertFalse(target.exists());
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // Content length 2 matches the two bytes written.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // 20 s of audio/wav in 1 KB pieces, unless the client goes away.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 1000 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception gone) {
                // the download was cancelled
            }
        });
        server.start();

        // The receiver hears the five downloader broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.example.playmugoiki.FileDownloader.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Needs startServer first, since server is null before it.
     */
    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A download request as AudioCacheService.download makes it. */
    private Intent request(String path, File target, long timestamp) {
        // OVERWRITE false and text/html as the only unacceptable type are what make /page refused;
        // TIMESTAMP is the value a cancel is compared with.
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(path))
                .putExtra(EXTRA + "TO_PATH", target.getAbsolutePath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "TIMESTAMP", timestamp)
                .putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * Names the download by its source URL, always /slow here, and by the timestamp compared with
     * the request's.
     */
    private Intent cancel(long timestamp) {
        return new Intent("com.example.playmugoiki.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/slow"))
                .putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each round so that local
     * broadcasts reach events; the failure message lists the events seen.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }
}
