/*
 * Robolectric tests of AudioCacheService against an HttpServer on a free loopback port. Each test
 * either launches Audio75010 on a saved four-item playlist and picks context-menu items, or sends
 * intents straight to the service. It waits with runUntil, then checks the recorded broadcasts,
 * the cache's flags and the files on disk. The server records the last Accept header and fails
 * every request with 500 once failAll is set.
 */
package com.garvevik.bell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import com.garvevik.bell.host.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache against a loopback server: /slow waits after its first chunk, /page is html, /fail a 500. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * B is the prefix of the cache's action and broadcast names, and X the prefix of their extra
     * keys.
     */
    private static final String B = "com.garvevik.bell.AudioCache.", X = "com.garvevik.bell.extra.";
    private final AppHost host = new AppHost();
    /**
     * Every response body writes these bytes, and /slow writes them twice; a download must equal
     * them byte for byte.
     */
    private final byte[] body = new byte[4096];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Both fields are volatile because server threads and the test thread share them.
     */
    private volatile String accept;
    private volatile boolean failAll;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String p = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 500 still sends the body. A length of 0 makes HttpServer send a chunked reply of
            // open length, which lets /slow send a second chunk later.
            ex.sendResponseHeaders(p.startsWith("/fail") || failAll ? 500 : 200, p.startsWith("/slow") ? 0 : body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
                if (p.startsWith("/slow")) {
                    o.flush();
                    // Holds the reply for up to 10 seconds. If the client has gone, the write
                    // throws and the empty catch ends the handler.
                    release.await(10, TimeUnit.SECONDS);
                    o.write(body);
                }
            } catch (Exception e) { }
        });
        // A cached pool keeps a held /slow reply from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // Frees any /slow handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
    }

    /** Launches on a saved playlist of four remote items, which the screen loads and shows. */
    private Audio75010 launch() throws Exception {
        String items = "";
        // The items land as rows 0 to 3 in the order bell, slow, page, fail. substring(1) drops
        // the leading comma, and the single quotes become JSON double quotes.
        for (String p : new String[] {"bell", "slow", "page", "fail"}) {
            items += ",{'uri':'" + uri(p) + "','title':'" + p + "','trackType':'FILE'}";
        }
        Files.write(host.app.getFileStreamPath("Audio75010_playlist.json").toPath(),
                    ("{'source':'Audio75010/p','advanceMode':'MANUAL','shuffleMode':'SEQUENTIAL','repeatMode':'OFF',"
                     + "'currentIndex':-1,'progress':0,'items':[" + items.substring(1) + "]}").replace('\'', '"').getBytes());
        final Audio75010 a = host.launch();
        host.runUntil(() -> a.audioCacheService != null && count("PLAYLIST_SAVED") > 0);
        return a;
    }

    private void select(Audio75010 a, int group, int row) {
        // A throwaway menu item carries a group, which picks the action, and an id, which is the
        // row. The tests use 11 for download while unbound, 12 for download, 13 for cancel, 18 for
        // restart and 19 for delete.
        a.onContextItemSelected(new PopupMenu(a, a.getListView()).getMenu().add(group, row, 0, "x"));
    }

    private int count(String action) {
        int n = 0;
        // Iterates over a copy, since broadcasts may be added while it runs. Matching on the end
        // of the action lets short suffixes count.
        for (Intent i : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            n += i.getAction().endsWith(action) ? 1 : 0;
        }
        return n;
    }

    /** The cache's broadcasts naming a uri or file, with status and autoplay. */
    private String events(String about) {
        String s = "";
        for (Intent i : new ArrayList<>(shadowOf(host.app).getBroadcastIntents())) {
            // Matches on the printed extras bundle, so a uri or a file name can pick out
            // broadcasts.
            if (i.getAction().startsWith(B) && ("" + i.getExtras()).contains(about)) {
                // Removes B and the ten characters of "broadcast.". Example: a STATUS_CHANGE
                // broadcast with STATUS "QUEUED" adds "STATUS_CHANGE QUEUED, ".
                s += i.getAction().substring(B.length() + 10) + (i.hasExtra(X + "STATUS") ? " " + i.getStringExtra(X + "STATUS") : "")
                     + (i.hasExtra(X + "AUTOPLAY") ? " " + i.getBooleanExtra(X + "AUTOPLAY", false) : "") + ", ";
            }
        }
        return s;
    }

    private void cache(String action, String extra, String value) {
        host.app.startService(new Intent(B + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value));
    }

    @Test
    public void downloadSavesTheFileAnswersAlreadyInCacheAndFetchesAGoneFileAgain() throws Exception {
        final Audio75010 a = launch();
        final AudioCacheService s = a.audioCacheService;
        final String bell = uri("bell");
        // With the field null the screen takes its unbound path; s keeps the service for the
        // checks.
        a.audioCacheService = null; // unbound: the screen sends the DOWNLOAD intent
        select(a, 11, 0);
        host.runUntil(() -> s.isCached(bell));
        // The final " true" or " false" is the AUTOPLAY extra. Group 11 gives true and group 12
        // gives false.
        final String fetched = "STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED";
        assertEquals(fetched + " true, ", events(bell));
        assertEquals("audio/*", accept);
        final File file = new File(s.getPath(bell));
        assertEquals(new File(s.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        a.audioCacheService = s;
        assertTrue(a.isCached(bell));

        shadowOf(host.app).clearBroadcastIntents();
        select(a, 12, 0);
        // A cached item answers READY and ALREADY_IN_CACHE without a new download.
        assertEquals("STATUS_CHANGE READY, ALREADY_IN_CACHE false, ", events(bell));

        // The file is removed without the cache knowing; the next request fetches it again.
        assertTrue(file.delete());
        shadowOf(host.app).clearBroadcastIntents();
        select(a, 12, 0);
        host.runUntil(() -> s.isCached(bell));
        assertEquals(fetched + " false, ", events(bell));
    }

    @Test
    public void htmlAnswerServerErrorAndFailedRefetchEndInErrorAndAreNotCached() throws Exception {
        final Audio75010 a = launch();
        final AudioCacheService s = a.audioCacheService;
        for (String u : new String[] {uri("page"), uri("fail")}) {
            select(a, 12, a.playlist.indexOfUri(u));
            host.runUntil(() -> s.getStatus(u) == CacheStatus.ERROR);
            // Both uris go to ERROR straight after QUEUED, with no DOWNLOADING step.
            assertEquals("STATUS_CHANGE QUEUED, STATUS_CHANGE ERROR, ERROR, ", events(u));
            // Takes the latest ERROR broadcast, which is this uri's because the loop handles one
            // uri at a time.
            final Intent error = new ArrayList<>(shadowOf(host.app).getBroadcastIntents()).stream()
                .filter(i -> (B + "broadcast.ERROR").equals(i.getAction())).reduce((x, y) -> y).get();
            assertEquals(u, error.getStringExtra(X + "FILE"));
            assertNotNull(error.getStringExtra(X + "ERROR_MESSAGE"));
            assertFalse(s.isCached(u) || a.isCached(u) || new File(s.getTempPath(u)).exists());
        }

        // a cached file gone from disk whose new download fails is no longer cached
        final String bell = uri("bell");
        select(a, 12, 0);
        host.runUntil(() -> s.isCached(bell));
        assertTrue(new File(s.getPath(bell)).delete());
        // From here on, every request gets a 500.
        failAll = true;
        select(a, 12, 0);
        host.runUntil(() -> s.getStatus(bell) == CacheStatus.ERROR);
        assertFalse(s.isCached(bell));
    }

    @Test
    public void cancelStopsADownloadInProgressAndLeavesNoFile() throws Exception {
        final Audio75010 a = launch();
        final AudioCacheService s = a.audioCacheService;
        final String slow = uri("slow");
        select(a, 12, 1);
        // The first chunk has arrived and the server is holding the rest.
        host.runUntil(() -> s.getStatus(slow) == CacheStatus.DOWNLOADING);
        select(a, 13, 1);
        // The cancel is handled while the reply is still held; release then lets the handler go
        // on.
        host.pump();
        release.countDown();
        host.runUntil(() -> s.getStatus(slow) == CacheStatus.CANCELLED);
        assertFalse(s.isCached(slow) || new File(s.getPath(slow)).exists() || new File(s.getTempPath(slow)).exists());
    }

    @Test
    public void restartResetsProgressAndDeleteRemovesTheFileAndFlag() throws Exception {
        final Audio75010 a = launch();
        final AudioCacheService s = a.audioCacheService;
        final String bell = uri("bell");
        select(a, 12, 0);
        host.runUntil(() -> s.isCached(bell));
        // Gives the item some progress, so the restart has something to reset to 0.
        s.setProgress(bell, 4200);
        select(a, 18, 0);
        assertEquals(0, s.getItem(bell).getProgress());

        select(a, 19, 0);
        host.runUntil(() -> events(bell).contains("DELETED"));
        assertFalse(s.isCached(bell) || a.isCached(bell) || new File(s.getPath(bell)).exists());
    }

    @Test
    public void cacheIsSavedBeforeAnotherLoadAndOnDestroyAndSurvivesARestart() throws Exception {
        final String bell = uri("bell"), tone = uri("tone");
        // Gets the service from the host alone, with no screen bound to it.
        final AudioCacheService s = host.service(AudioCacheService.class);
        cache("LOAD_CACHE", "FILENAME", "c.dat");
        host.runUntil(() -> count(".AudioCache.broadcast.LOADED") == 1);
        cache("DOWNLOAD", "FROM_URI", bell);
        host.runUntil(() -> s.isCached(bell));
        cache("SAVE_CACHE", "FILENAME", "c.dat");
        // Parses the saved file itself to show that bell was written to c.dat.
        host.runUntil(() -> count("Saver.broadcast.SAVED") == 1);
        assertTrue(AudioCacheMap.fromJson(new String(Files.readAllBytes(host.app.getFileStreamPath("c.dat").toPath()))).isCached(bell));

        shadowOf(host.app).clearBroadcastIntents();
        cache("LOAD_CACHE", "FILENAME", "b.dat");
        host.runUntil(() -> count(".AudioCache.broadcast.LOADED") == 1);
        // Loading another file first saves the current one, so the c.dat save is reported before
        // the b.dat load.
        assertEquals("SAVED, LOADED, ", events("c.dat") + events("b.dat"));
        // b.dat starts without c.dat's items.
        assertFalse(s.hasItem(bell));
        cache("DOWNLOAD", "FROM_URI", tone);
        host.runUntil(() -> s.isCached(tone));

        host.destroy(AudioCacheService.class);
        // Destroying the service writes b.dat, which is the second save.
        host.runUntil(() -> count("Saver.broadcast.SAVED") == 2);
        cache("LOAD_CACHE", "FILENAME", "b.dat");
        host.runUntil(() -> count(".AudioCache.broadcast.LOADED") == 2);
        // tone is read back from b.dat after the destroy.
        assertTrue(host.service(AudioCacheService.class).isCached(tone));
    }
}
