/*
 * Checks Playlist and its nested builder and loader on their own, with no service or screen. three
 * builds a three-track list in a chosen repeat and shuffle mode, and the tests walk its index with
 * moveNext and movePrevious. Other tests save a playlist to JSON and read it back, and expand an
 * M3U list served by a local HTTP server.
 */
package com.evtedor.tamilsongs;

import android.content.Context;

import com.evtedor.tamilsongs.Playlist.PlaylistBuilder;
import com.evtedor.tamilsongs.Playlist.PlaylistLoader;
import com.evtedor.tamilsongs.Playlist.RepeatMode;
import com.evtedor.tamilsongs.Playlist.ShuffleMode;
import com.evtedor.tamilsongs.Playlist.TriggerSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Titles A, B and C sit at indexes 0 to 2; the third entry is typed as a stream.
     */
    private static Playlist three(RepeatMode repeat, ShuffleMode shuffle) {
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(new String[]{"a.mp3", "b.mp3", "http://localhost:8765/"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"file", "file", "stream"}).build();
    }

    @Test
    public void movesFollowRepeatMode() {
        Playlist off = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // A new list's first manual move lands on 0. With repeat off, moving back from 0 fails,
        // and an automatic move past 2 fails and leaves the index at 2.
        assertTrue(off.moveNext(TriggerSource.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.movePrevious());
        off.setCurrentIndex(2);
        assertFalse(off.moveNext(TriggerSource.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = three(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Repeat-one holds the track only for automatic moves: index 1 stays 1, while a manual
        // move advances to 2.
        assertTrue(one.moveNext(TriggerSource.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveNext(TriggerSource.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = three(RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // Repeat-all wraps both ways: from 2 forward to 0, then from 0 back to 2.
        assertTrue(all.moveNext(TriggerSource.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.movePrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        for (int round = 0; round < 20; round++) {
            Playlist list = three(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
            // Shuffling with index 1 current is expected to put that track first, so two moves
            // visit the other two once each and a third wraps back to 1.
            list.setCurrentIndex(1);
            list.shuffle();
            Set<Integer> seen = new HashSet<>();
            seen.add(1);
            for (int i = 0; i < 2; i++) {
                list.moveNext(TriggerSource.MANUAL);
                assertTrue(seen.add(list.getCurrentIndex()));
            }
            int last = list.getCurrentIndex();
            list.moveNext(TriggerSource.MANUAL);
            assertEquals("wraps to the start of the shuffled order", 1, list.getCurrentIndex());
            list.movePrevious();
            assertEquals(last, list.getCurrentIndex());
            // Shuffle changes only the play order; get still returns tracks by list position.
            assertEquals("the list order stays", "B", list.get(1).title);
        }
        Playlist a = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL), b = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertTrue(a.sameOrder(b));
        b.shuffleMode = ShuffleMode.SHUFFLE;
        boolean differs = false;
        // A single shuffle can leave the order as it was, so up to 20 tries are allowed to see it
        // differ from a sequential copy.
        for (int i = 0; i < 20 && !differs; i++) {
            b.shuffle();
            differs = !a.sameOrder(b);
        }
        assertTrue(differs);
    }

    @Test
    public void savedPlaylistReadsBack() throws Exception {
        PlaylistBuilder builder = new PlaylistBuilder("id7", "Seven");
        builder.folder = "music";
        Playlist saved = builder.addTracks(new String[]{"a.mp3", "http://localhost:8765/"},
                new String[]{"A", "Live"}, new String[]{"d", "e"}, new String[]{"file", "stream"}).build();
        saved.get(0).artist = "Artist";
        // Taken before saving, it bounds the timestamp the loader reads back.
        long before = System.currentTimeMillis();
        new PlaylistLoader(saved).save(context, "p.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.getPlaylist(context);
        assertTrue(read.isIdentical(saved));
        assertEquals("Seven", read.name);
        assertEquals("music", read.folder);
        assertEquals("Artist", read.get(0).artist);
        assertTrue(read.get(1).trackType.isLiveStream());

        // A missing file makes load throw FileNotFoundException, whereas content of the wrong
        // shape is reported through isFailed.
        try {
            new PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json"))) {
            out.write("{\"tracks\": 5}".getBytes());
        }
        PlaylistLoader bad = new PlaylistLoader();
        bad.load(context, "bad.json");
        assertTrue(bad.isFailed());
    }

    @Test
    public void m3uEntriesBecomeTracks() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below to form the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/", exchange -> {
            // A titled song with a relative path, a titled entry with duration -1, a blank line,
            // and a bare absolute URL with no EXTINF line.
            byte[] body = ("#EXTM3U\n#EXTINF:215,Singer - Song\nsong.mp3\n\n"
                    + "#EXTINF:-1,Radio\nhttp://localhost:8765/\nhttp://localhost:1/x/other.mp3\n").getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/lists/a.m3u");
            // Any other path gets a 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/lists/";
        try {
            // The playlist entry is replaced by its three entries, so 1 + 3 gives 4 tracks.
            // Relative paths resolve against the list's URL, and titles come from EXTINF or else
            // the file name. Each entry takes the list's title as its description.
            Playlist list = new PlaylistBuilder("id", "n").addTracks(new String[]{"first.mp3", base + "a.m3u"},
                    new String[]{"First", "My list"}, new String[]{"", ""}, new String[]{"file", "playlist"}).build();
            assertEquals(4, list.size());
            assertEquals("First", list.get(0).title);
            assertEquals(base + "song.mp3", list.get(1).uri);
            assertEquals("Singer - Song", list.get(1).title);
            assertEquals("My list", list.get(1).description);
            assertFalse(list.get(1).trackType.isLiveStream());
            assertEquals("Radio", list.get(2).title);
            assertTrue(list.get(2).trackType.isLiveStream());
            assertEquals("other.mp3", list.get(3).title);

            // gone.m3u receives the 404 from the handler above.
            assertNull("an unreadable playlist file fails the build", new PlaylistBuilder("id", "n").addTracks(
                    new String[]{base + "gone.m3u"}, new String[]{"x"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
