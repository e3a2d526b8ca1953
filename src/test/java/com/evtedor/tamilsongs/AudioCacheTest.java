/*
 * Robolectric tests for the audio cache. AudioCacheService is driven with action intents, and its
 * results arrive as local broadcasts collected in heard. Downloads come from a loopback HTTP
 * server that serves a 100,000-byte song, a 404 and an HTML page. setUp runs before each test: it
 * fills the song, starts the server on a free port, starts the app host and registers the result
 * receiver. await pumps until a named result arrives and then empties heard, so each wait sees
 * only later broadcasts. The tests cover download, delete and refusal; saving and reloading the
 * map; saves and switches that overlap; the sync with a bound screen; and merging two maps.
 */
package com.evtedor.tamilsongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for action names, result broadcast names and extra keys; a full name is the prefix
     * plus a suffix such as DOWNLOAD, DELETED or TO_PATH.
     */
    static final String ACTION = "com.evtedor.tamilsongs.AudioCache.action.";
    static final String BROADCAST = "com.evtedor.tamilsongs.AudioCache.broadcast.";
    static final String EXTRA = "com.evtedor.tamilsongs.extra.";
    /**
     * Shared by every test; setUp fills it with 7 so the bytes read back from a downloaded file
     * can be compared exactly.
     */
    static final byte[] SONG = new byte[100_000];

    HttpServer server;
    String base;
    final AtomicInteger songHits = new AtomicInteger();
    AppHost host;
    Context context;
    final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /song.mp3 gets the song bytes and is counted in songHits; every other path gets
            // a small HTML body. /page.html is sent as text/html with status 200, and /missing.mp3
            // as audio/mpeg with status 404, giving two different ways for a download to fail.
            byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes();
            if (path.equals("/song.mp3")) {
                songHits.incrementAndGet();
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sends a fixed Content-Length, so the client knows the full
            // size, 100,000 bytes for the song.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = AppHost.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The receiver hears all six results. An intent matches only if the filter holds every
        // category the intent carries, so DEFAULT is added for results that carry it.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts AudioCacheService with the prefixed action and one prefixed string extra. START is
     * sent with an X extra and an empty value only to fill this signature.
     */
    void send(String action, String extra, String value) {
        context.startService(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + extra, value));
    }

    /**
     * Pumps until a result with this suffix has been heard or the limit of 10000 runs out, then
     * takes the first match. get throws if none came. Clearing heard also drops any other results
     * collected, so a later wait can't be met by an old broadcast.
     */
    Intent await(String name) {
        host.pumpUntil(() -> heard.stream().anyMatch(i -> i.getAction().equals(BROADCAST + name)), 10000);
        Intent found = heard.stream().filter(i -> i.getAction().equals(BROADCAST + name)).findFirst().get();
        heard.clear();
        return found;
    }

    /**
     * Downloads must land in an audio folder under the cache directory; the tests compare file
     * parents against it and list it.
     */
    File cacheFolder() {
        return new File(context.getCacheDir(), "audio");
    }

    @Test
    public void downloadsKeepsDeletesAndRefusesThroughTheCacheService() throws Exception {
        // START plus a pump brings the service up, so host.service can return it before any
        // download is sent.
        send("START", "X", "");
        host.pump();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The notification as it stands when each progress report has been handled
        final List<Notification> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                shown.add(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, new IntentFilter("com.evtedor.tamilsongs.FileDownloader.broadcast.PROGRESS") {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});

        String url = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        Intent downloaded = await("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cacheFolder(), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(file.getPath(), cache.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // The last snapshot must show progress equal to its maximum, both 100,000, so the final
        // report covers the whole body.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second request for the same URL must be answered from the cache with the same path.
        // The server count stays at 1, and the service must not be in the foreground.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, songHits.get());
        assertTrue("no download runs, so no download notification", shadowOf(cache).isForegroundStopped());

        // The DELETED broadcast echoes the URL, and both the file and the cached state must be
        // gone.
        send("DELETE", "FROM_URI", url);
        assertEquals(url, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));

        // A 404 and a text/html reply must both end in ERROR and leave no file. Because the song
        // was deleted too, the audio folder is then empty.
        for (String bad : new String[]{base + "/missing.mp3", base + "/page.html"}) {
            send("DOWNLOAD", "FROM_URI", bad);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(bad).state);
            assertFalse(cache.isCached(bad));
        }
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void theCacheMapSurvivesARestartOfTheService() {
        send("START", "X", "");
        host.pump();
        // switchTo picks the named map the service works on, so the download is recorded in the
        // map that is later saved as audio_cache.dat.
        host.service(AudioCacheService.class).switchTo("audio_cache.dat");
        String url = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        await("SAVED");
        // The save goes to the app's private files under that name, which getFileStreamPath
        // locates.
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());

        // Stopping the service and pumping must destroy it, so host.service returns null.
        context.stopService(new Intent(context, AudioCacheService.class));
        host.pump();
        assertNull(host.service(AudioCacheService.class));
        // A new process starts with no maps in memory
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        send("START", "X", "");
        host.pump();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchTo("audio_cache.dat");
        // After the switch, the new service doesn't know the URL until LOAD_CACHE reads the file
        // back, and the loaded entry must keep the path from before the restart.
        assertFalse(cache.isCached(url));
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        await("LOADED");
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
    }

    @Test
    public void aChangeMadeDuringASaveIsSavedLaterAndAFileLoadedOnceSwitchedAwayCanBeLoadedAgain() {
        // Counts plain loads only, so just the first of them triggers the switch to b.dat.
        final AtomicInteger loads = new AtomicInteger();
        // Heard before the service's own receivers: a change while the save is in flight, and a
        // switch to b.dat while the first plain load of a.dat is
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                AudioCacheService cache = host.service(AudioCacheService.class);
                // After a 2 ms sleep, an item is set to QUEUED while the first save is still being
                // reported. The map then holds a change that this save did not include.
                if (intent.getAction().endsWith("SAVED")) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    cache.setItemStatus("changed during the save", CacheItem.CacheState.QUEUED);
                } else if (!intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false) && loads.getAndIncrement() == 0) {
                    cache.switchTo("b.dat");
                }
            }
        }, new IntentFilter("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.SAVED") {{
            addAction("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.LOADED");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        send("START", "X", "");
        host.pump();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchTo("a.dat");
        host.pump();
        send("SAVE_CACHE", "FILENAME", "a.dat");
        await("SAVED");
        // This save carries ONLY_IF_CHANGED and no FILENAME. Getting SAVED shows that the change
        // made during the first save still counts as unsaved.
        context.startService(new Intent(ACTION + "SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");

        // The first load is overtaken by the switch to b.dat. After switching back, a second load
        // of a.dat must still run and report a.dat, so the earlier load must not block loading the
        // same file again.
        cache.loadCache("a.dat");
        host.pumpUntil(() -> loads.get() == 1, 10000);
        cache.switchTo("a.dat");
        // Clearing heard keeps a LOADED from the first load from meeting the wait below.
        heard.clear();
        cache.loadCache("a.dat");
        assertEquals("a.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aStartedScreenBindsTheCacheServiceAndItsSyncMarksTheRows() throws Exception {
        // setup takes the screen to resumed. At least two adapter rows show that the playlist has
        // loaded and the service is bound.
        ActivityController<Audio550368> screen = Robolectric.buildActivity(Audio550368.class).setup();
        host.pumpUntil(() -> screen.get().recyclerView.getAdapter().getItemCount() >= 2, 10000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        PlaylistAdapter rows = (PlaylistAdapter) screen.get().recyclerView.getAdapter();
        String kept = rows.getItem(0).uri;
        String gone = rows.getItem(1).uri;
        // A downloaded file not yet counted as saved, and a saved one whose file is gone
        AudioCacheMap map = cache.cacheMap;
        cacheFolder().mkdirs();
        map.setPath(kept, map.createPath(kept));
        new FileOutputStream(map.getPath(kept)).close();
        map.setState(kept, CacheItem.CacheState.DOWNLOADED);
        map.setPath(gone, map.createPath(gone));
        map.setSaved(gone, true);

        // Stopping the screen must unbind and end the service. Restarting it binds a new one,
        // whose sync must mark kept saved because its file exists, and unmark gone because its
        // file doesn't.
        screen.pause().stop();
        host.pump();
        assertNull(host.service(AudioCacheService.class));
        screen.restart().resume();
        host.pumpUntil(() -> host.service(AudioCacheService.class) != null
                && host.service(AudioCacheService.class).getItem(kept).saved, 10000);
        assertFalse(host.service(AudioCacheService.class).getItem(gone).saved);
    }

    @Test
    public void theMapMergesWithoutLosingACachedFileAndDeletesTheOneItReplaces() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Records the key, whether the file still exists, and the success flag. The expected
        // single entry "c false true" means only c's old file was deleted, and the deletion
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + new File(path).exists() + " " + success);
            }
        });
        AudioCacheMap other = new AudioCacheMap(null);
        cacheFolder().mkdirs();
        // isCached needs both the downloaded flag and a path
        map.setSaved("a", true);
        assertFalse(map.isCached("a"));
        map.setPath("a", map.createPath("a"));
        assertTrue(map.isCached("a"));
        // createPath only supplies a name here; other's b gets a path but is never set saved, so
        // it isn't cached.
        other.setPath("b", map.createPath("b"));
        assertFalse(other.isCached("b"));

        // a: kept here over the other's uncached entry; b: new here; c: the other's cached file
        // replaces this one's, which is deleted
        other.setState("a", CacheItem.CacheState.QUEUED);
        map.setPath("c", map.createPath("c"));
        String oldC = map.getPath("c");
        new FileOutputStream(oldC).close();
        // The 2 ms sleep before other's c path is made lets that path differ from oldC, which the
        // assertion after the merge requires.
        Thread.sleep(2);
        other.setPath("c", other.createPath("c"));
        other.setSaved("c", true);
        map.merge(other);
        // pump runs any queued work before the deletion list is checked.
        host.pump();

        // a keeps its own cached entry over other's QUEUED one, b is copied in, and c takes
        // other's path while the old c file is deleted.
        assertTrue(map.isCached("a"));
        assertTrue(map.contains("b"));
        assertTrue(map.isCached("c"));
        assertNotEquals(oldC, map.getPath("c"));
        assertEquals(Arrays.asList("c false true"), deleted);
    }
}
