/*
 * Checks the app's resources against what the code expects of them. Format strings must take
 * exactly the values passed. Each screen's four playlist arrays must agree in length and name
 * assets that exist. AssetManager.open throws on a missing asset, so a broken entry fails the
 * test.
 */
package com.evtedor.tamilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Each string the code formats takes as many values as its getString calls pass, and shows them all. */
    @Test
    public void formattedStringsShowEveryValue() {
        Context context = RuntimeEnvironment.getApplication();
        // Each is formatted with one argument; "V1" must appear and no "%" may remain, which would
        // mark a placeholder left unfilled.
        int[] oneValue = {R.string.listening_to, R.string.metadata_peak_listeners, R.string.metadata_max_listeners,
                R.string.metadata_bitrate, R.string.unable_to_set_live_stream, R.string.unable_to_set_no_external_storage,
                R.string.about_dialog_title, R.string.about_dialog_app_version, R.string.about_dialog_developed_by,
                R.string.about_dialog_build_version, R.string.about_dialog_copyright, R.string.unable_to_delete_file};
        for (int id : oneValue) {
            String text = context.getString(id, "V1");
            assertTrue(text, text.contains("V1") && !text.contains("%"));
        }
        // The current-listeners string takes two numbers, so both 7 and 5 must appear.
        String listeners = context.getString(R.string.metadata_current_listeners, 7, 5);
        assertTrue(listeners, listeners.contains("7") && listeners.contains("5") && !listeners.contains("%"));
    }

    /** Both playlists: four arrays of one length, known types, and every asset file and .m3u entry present. */
    @Test
    public void playlistsNameTheirAssets() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Per screen: the files, titles, descriptions and types arrays, at the indexes read below.
        int[][] screens = {
                {R.array.Audio550368_track_files, R.array.Audio550368_track_titles, R.array.Audio550368_track_descriptions, R.array.Audio550368_track_types},
                {R.array.Audio550370_track_files, R.array.Audio550370_track_titles, R.array.Audio550370_track_descriptions, R.array.Audio550370_track_types}};
        for (int[] arrays : screens) {
            String[] files = res.getStringArray(arrays[0]);
            String[] types = res.getStringArray(arrays[3]);
            assertEquals(files.length, res.getStringArray(arrays[1]).length);
            assertEquals(files.length, res.getStringArray(arrays[2]).length);
            assertEquals(files.length, types.length);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                // Stream entries must be localhost URLs; they are checked only by text and never
                // opened.
                if (type == AudioItem.TrackType.STREAM) {
                    assertTrue(files[i], files[i].startsWith("http://localhost:"));
                } else if (type == AudioItem.TrackType.PLAYLIST) {
                    // A playlist entry is an .m3u asset; each non-empty line not starting with #
                    // names another asset, which must open.
                    BufferedReader m3u = new BufferedReader(new InputStreamReader(res.getAssets().open(files[i]), "UTF-8"));
                    for (String line; (line = m3u.readLine()) != null; )
                        if (line.length() > 0 && !line.startsWith("#"))
                            res.getAssets().open(line).close();
                    m3u.close();
                } else {
                    // Plain file entries must exist as assets.
                    res.getAssets().open(files[i]).close();
                }
            }
        }
        // The first screen's arrays must count as expandable, as the manager tests rely on.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio550368_track_types, R.array.Audio550368_track_files));
    }
}
