/*
 * Checks the Track info context-menu entry on both list screens: each selection first shows a
 * progress dialog, then an info dialog with the track's title, description and tags or, for a live
 * stream, the statistics from the server's status page. serve starts a local HTTP server that
 * counts requests in asked and can keep them waiting on the hold latch; stop releases the latch
 * before stopping the server. trackInfo opens the lookup, infoDialog pumps the host until the
 * progress dialog is replaced, and text reads one dialog field, null when hidden. The last test
 * calls RemoteTrackInfoTask.parse directly.
 */
package com.evtedor.tamilsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * As the stream test reads it: 12 and 9 fill the current-listeners text, 40 is the peak, 100
     * the maximum, 128 the bitrate, and everything after the sixth comma is the title, its comma
     * included, so the title is "Vaa Vaa, Live".
     */
    private static final String PAGE = "<html><body>12,1,40,100,9,128,Vaa Vaa, Live</body></html>";

    private HttpServer server;
    /**
     * Requests that reached the handler, counted before any hold, so a test can tell that a lookup
     * reached the server.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * A zero count lets requests through at once; a test that swaps in a count of one keeps each
     * request waiting until countDown. Volatile because the server's threads read a field the test
     * thread replaces.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /** A SHOUTcast-style server: the status page for browsers, the stream for other clients. */
    private String serve(int port) throws Exception {
        // Port 0 picks a free port; passing an earlier port reopens the same address, which the
        // down-server test uses to bring the server back.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/7.html", ex -> {
            asked.incrementAndGet();
            try {
                // An interrupted wait restores the interrupt flag and still answers.
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only a User-Agent starting with Mozilla gets the status page; others get the
            // stream's ICY status line, and a missing header becomes "null" through String.valueOf
            // and so counts as not a browser.
            boolean browser = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
            byte[] body = (browser ? PAGE : "ICY 200 OK").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only paths under /7.html are answered; the lookup is expected to append that path to
        // this root uri.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Released first, so a handler still waiting on hold returns and the server can stop.
        hold.countDown();
        if (server != null) server.stop(0);
    }

    private static AudioItem track(Activity screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Long-presses the row and picks "Track info"; the progress dialog shows. */
    private static void trackInfo(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // The item is looked up by an id equal to the row position, and the title check confirms
        // it is the Track info entry.
        MenuItem item = menu.findItem(row);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle());
        screen.onContextItemSelected(item);
        // The progress dialog must show at once on selection, before any pumping.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Dialog infoDialog(AppHost host) {
        // Pumps until the latest dialog is no longer the progress dialog, with 5000 as pumpUntil's
        // limit.
        host.pumpUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the dialog left that field out, not
        // that it shows empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTitleDescriptionAndTags() {
        // Every asset file descriptor maps to the key "asset", so the metadata added under that
        // key applies to row 0's asset on both screens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilaiyaraaja");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Thalapathi");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1991");
        // Reading this uri throws, which the second half uses for a track whose tags cannot be
        // read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost/unreadable.ogg"),
                new IllegalArgumentException());
        AppHost host = AppHost.start();
        for (Class<? extends Activity> type : new Class[]{Audio550368.class, Audio550370.class}) {
            Activity screen = host.launch(type);
            AudioItem song = track(screen, 0);
            trackInfo(screen, 0);
            Dialog dialog = infoDialog(host);
            assertEquals(song.title, text(dialog, R.id.title_text));
            assertEquals(song.description, text(dialog, R.id.description_text));
            assertEquals("Ilaiyaraaja", text(dialog, R.id.artist_text));
            assertEquals("Thalapathi", text(dialog, R.id.album_text));
            assertEquals("1991", text(dialog, R.id.year_text));
            // A file track has no server statistics, so that field must be hidden.
            assertNull(text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
            // a remote file the reader can't read: the dialog without tags
            track(screen, 1).uri = "http://localhost/unreadable.ogg";
            trackInfo(screen, 1);
            dialog = infoDialog(host);
            assertEquals(track(screen, 1).description, text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.year_text));
            dialog.dismiss();
        }
    }

    /** Makes the screen's first row the live stream at the uri (Audio550368's data has none). */
    private static Activity streamScreen(AppHost host, Class<? extends Activity> type, String uri) {
        Activity screen = host.launch(type);
        AudioItem stream = track(screen, 0);
        stream.uri = uri;
        stream.trackType = AudioItem.TrackType.STREAM;
        return screen;
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics() throws Exception {
        String uri = serve(0);
        AppHost host = AppHost.start();
        for (Class<? extends Activity> type : new Class[]{Audio550368.class, Audio550370.class}) {
            Activity screen = streamScreen(host, type, uri);
            trackInfo(screen, 0);
            Dialog dialog = infoDialog(host);
            // The dialog joins its lines with the platform separator, so the expected text is
            // built with it.
            String nl = System.getProperty("line.separator");
            // The stream's own title, a blank line, then the title from the status page.
            assertEquals(track(screen, 0).title + nl + nl + "Vaa Vaa, Live", text(dialog, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + nl
                    + screen.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + screen.getString(R.string.metadata_peak_listeners, 40) + nl
                    + screen.getString(R.string.metadata_max_listeners, 100) + nl
                    + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }
    }

    @Test
    public void aDownServerShowsTheFailureAndIsNotAskedAgain() throws Exception {
        String uri = serve(0);
        // The port is kept and the server stopped, so the lookup finds nothing listening and
        // serve(port) can later reopen the same address.
        int port = server.getAddress().getPort();
        server.stop(0);
        AppHost host = AppHost.start();
        for (Class<? extends Activity> type : new Class[]{Audio550368.class, Audio550370.class}) {
            // Reset so the pumpUntil below waits for this screen's toast, not the previous loop's.
            ShadowToast.reset();
            Activity screen = streamScreen(host, type, uri);
            trackInfo(screen, 0);
            host.pumpUntil(() -> ShadowToast.getLatestToast() != null, 5000);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // the progress dialog is removed and no info dialog shows
            assertNull(shadowOf(screen).getDialogById(3));
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // the server is back, but this stream is not asked again: the dialog without statistics
            serve(port);
            trackInfo(screen, 0);
            Dialog dialog = infoDialog(host);
            assertEquals(track(screen, 0).title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            // Still 0: the failed first try reached no handler because nothing listened, and the
            // second selection did not ask the server at all.
            assertEquals(0, asked.get());
            dialog.dismiss();
            // Stopped so the next screen's loop again starts with no server on the port.
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A count of one holds every request in the handler until the test counts it down.
        hold = new CountDownLatch(1);
        String uri = serve(0);
        AppHost host = AppHost.start();
        for (Class<? extends Activity> type : new Class[]{Audio550368.class, Audio550370.class}) {
            Activity screen = streamScreen(host, type, uri);
            // The counter is shared across loops, so the value before selecting lets the pump
            // below wait for this screen's own request.
            int before = asked.get();
            trackInfo(screen, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            host.pumpUntil(() -> asked.get() > before, 5000);
            // Cancelled while the request is still held, so the lookup is in flight; only then is
            // the response released.
            progress.cancel();
            hold.countDown();
            host.advance(1000);
            // After time passes with the answer available, the progress dialog must still be the
            // latest dialog and hidden: the cancelled lookup showed no info dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
            // A new held latch for the next screen, because the old one is already at zero.
            hold = new CountDownLatch(1);
        }
    }

    @Test
    public void malformedStatusPagesAreRefusedAndAnEmptyTitleIsNot() {
        // Six numbers followed by a trailing comma give an empty title, not a refusal; upper-case
        // tags, a leading space and a trailing newline are accepted.
        assertEquals("", RemoteTrackInfoTask.parse("<HTML><BODY> 0,0,3,50,0,64,</BODY></HTML>\n").getTitle());
        // Six numbers without the seventh, title field are refused.
        assertNull(RemoteTrackInfoTask.parse("<html><body>12,1,40,100,9,128</body></html>"));
        // One non-numeric count refuses the whole page.
        assertNull(RemoteTrackInfoTask.parse("<html><body>12,1,40,x,9,128,Song</body></html>"));
        // The stream's status line, with no page body, is refused.
        assertNull(RemoteTrackInfoTask.parse("ICY 200 OK"));
    }
}
