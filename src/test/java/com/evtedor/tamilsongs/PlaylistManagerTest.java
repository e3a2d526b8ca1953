/*
 * Checks the two playlist manager services, one per screen, through the broadcasts they send and
 * the playlists they hold. listen registers a receiver for one manager's prefix. It records each
 * broadcast as its action name plus any status extra, so a test can compare the whole sequence at
 * once. Some tests launch a screen and let it drive its manager. Others start a manager directly
 * with an action intent and extras through start, then pump the host. The managers' static
 * playlist setters persist between calls, so tests set them before relying on them.
 */
package com.evtedor.tamilsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefixes of each manager; start compares by reference against these
     * constants to pick the service class, so callers pass the constants themselves.
     */
    private static final String M68 = "com.evtedor.tamilsongs.Audio550368.PlaylistManager.";
    private static final String M70 = "com.evtedor.tamilsongs.Audio550370.PlaylistManager.";
    /**
     * Prefix of every extra key, shared by both managers.
     */
    private static final String EXTRA = "com.evtedor.tamilsongs.PlaylistManager.extra.";
    private static final String STATUS = EXTRA + "STATUS";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** Records each manager broadcast as "ACTION" or "ACTION:STATUS". */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(STATUS);
                // Cuts the prefix plus the 10 characters of "broadcast.", so PLAYLIST_NOT_LOADED
                // with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED:NOT_FOUND".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    /** The title of each row as the list's adapter draws it. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight from the adapter rather than laid out, so
            // every item is read whatever the screen size.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Closes the screen (its onStop saves the playlist). */
    private void close(AppHost host, Audio550368 screen) {
        screen.finish();
        // heard is cleared so the next launch's broadcasts are compared alone.
        host.top();
        heard.clear();
    }

    @Test
    public void expandablePlaylistLoadsExpandsAndSaves() throws Exception {
        AppHost host = AppHost.start();
        listen(M68);
        // The screen's playlist file in app storage; it is checked after the first save and later
        // edited to age it.
        File saved = new File(context.getFilesDir(), "Audio550368_playlist.json");
        List<String> expanded = Arrays.asList("Song One", "Song Two", "Hit One", "Hit Two");

        Audio550368 screen = host.launch(Audio550368.class);
        // Loading, expanding and saving are awaited by pumping the host until the save is heard,
        // for at most 5000 ms.
        host.pumpUntil(() -> heard.contains("PLAYLIST_SAVED"), 5000);
        // With no saved file the load reports NOT_FOUND, so the resource playlist is expanded and
        // then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(expanded, rows(screen.recyclerView));
        assertTrue(saved.isFile());

        close(host, screen);
        screen = host.launch(Audio550368.class);
        host.pumpUntil(() -> heard.contains("PLAYLIST_SAVED"), 5000);
        // The file saved by the previous launch is read back, so no expansion happens, though a
        // save still follows.
        assertEquals("a fresh file is loaded", "PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(expanded, rows(screen.recyclerView));

        close(host, screen);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdating the timestamp by 25 hours (90,000,000 ms) is expected to make the next launch
        // reject the file as STALE, expand again and save a newer timestamp.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        screen = host.launch(Audio550368.class);
        host.pumpUntil(() -> heard.contains("PLAYLIST_SAVED"), 5000);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(expanded, rows(screen.recyclerView));
        assertTrue(new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
                .getLong("timestamp") > json.getLong("timestamp"));

        heard.clear();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        // The refresh item, found only on the expandable screen, is expected to expand and save
        // with no load first.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        host.pumpUntil(() -> heard.contains("PLAYLIST_SAVED"), 5000);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(expanded, rows(screen.recyclerView));
    }

    @Test
    public void nonExpandablePlaylistShowsTheArrays() {
        AppHost host = AppHost.start();
        listen(M70);
        Audio550370 screen = host.launch(Audio550370.class);
        assertEquals(Arrays.asList("Radio News", "Radio Weather", "Tamil Radio Live"), rows(screen.recyclerView));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The plain screen shows its arrays directly, and its manager sends nothing.
        assertTrue(heard.isEmpty());
    }

    private void start(AppHost host, String prefix, String action, Intent extras) {
        Class<?> manager = prefix == M68 ? Audio550368_PlaylistManager.class : Audio550370_PlaylistManager.class;
        context.startService(new Intent(prefix + "action." + action, null, context, manager).putExtras(extras));
        host.pump();
    }

    @Test
    public void errorBroadcastsCarryTheStatus() throws Exception {
        AppHost host = AppHost.start();
        // Both managers start with no playlist, so SAVE and EXPAND have nothing to work on, and
        // the bare intents give LOAD no file name.
        Audio550368_PlaylistManager.setCurrentPlaylist(null);
        Audio550370_PlaylistManager.setLoadedPlaylist(null);
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (String prefix : new String[]{M68, M70}) {
            heard.clear();
            listen(prefix);
            for (String action : new String[]{"LOAD", "SAVE", "EXPAND"})
                start(host, prefix, action, new Intent());
            // A file that is not JSON makes the load report not-loaded with ERROR_LOADING instead
            // of a plain error.
            start(host, prefix, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals(prefix, Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING",
                    "PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
            // After every failure neither manager may be left in its loading state.
            assertFalse(prefix, prefix == M68 ? Audio550368_PlaylistManager.isLoading(RuntimeEnvironment.getApplication())
                    : Audio550370_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
        }
    }

    private static Intent expand(String filename) {
        // Extras for an EXPAND action: the target file, a flag to save afterwards, and the ids of
        // the four resource arrays describing the tracks.
        return new Intent().putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio550368_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio550368_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio550368_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio550368_track_types);
    }

    @Test
    public void anExpandHandsTheExpandedPlaylistToThePlaybackService() {
        AppHost host = AppHost.start();
        context.startService(new Intent(context, AudioService.class));
        host.pump();
        AudioService service = host.service(AudioService.class);
        for (String prefix : new String[]{M68, M70}) {
            // An empty playlist is given to both managers and the service as a base; the
            // four-track result must then be the very object the service plays.
            Playlist base = new Playlist.PlaylistBuilder("list", "list").build();
            Audio550368_PlaylistManager.setCurrentPlaylist(base);
            Audio550370_PlaylistManager.setLoadedPlaylist(base);
            service.setPlaylist(base);
            start(host, prefix, "EXPAND", expand(""));
            Playlist expanded = prefix == M68 ? Audio550368_PlaylistManager.getCurrentPlaylist()
                    : Audio550370_PlaylistManager.getLoadedPlaylist();
            assertEquals(prefix, 4, expanded.size());
            assertSame(prefix, expanded, service.getPlaylist());
        }
    }

    @Test
    public void secondManagerExpandsSavesAndLoads() {
        AppHost host = AppHost.start();
        listen(M70);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio550370/list";
        Playlist base = builder.build();
        Audio550370_PlaylistManager.setLoadedPlaylist(base);
        start(host, M70, "EXPAND", expand("m70.json"));
        // Clearing the held playlist makes the LOAD below read m70.json instead of reusing the one
        // in memory.
        Audio550370_PlaylistManager.setLoadedPlaylist(null);
        start(host, M70, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "m70.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = Audio550370_PlaylistManager.getLoadedPlaylist();
        // The loaded list must match the base as isSame judges it, keep its name and hold the
        // expanded tracks, the fourth being hits_two.ogg.
        assertTrue(loaded.isSame(base));
        assertEquals("Audio550370/list", loaded.name);
        assertEquals("hits_two.ogg", loaded.getUri(3));
    }
}
