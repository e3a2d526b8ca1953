/*
 * Checks, under Robolectric, that the song screen's context-menu entries copy a track into the
 * public sound folders, record it as a media row and make it the default ringtone, notification or
 * alarm sound, and that refusals and unreadable tracks leave nothing set. setUp grants both write
 * permissions, collects every local broadcast carrying one of the service's two result actions
 * into sent, and starts a fresh AppHost. Each test then launches screens through that host, drives
 * them with choose, and checks the copied files, AppHost.MediaStoreStandIn.rows, the broadcasts
 * and RingtoneManager's defaults. The refusal tests use assertNothingSet, which needs all three to
 * be empty.
 */
package com.evtedor.tamilsongs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The service's action and extra names are this prefix plus a suffix, as the filter and
     * intents below build them; a name changed on the service side must be changed here too.
     */
    private static final String PREFIX = "com.evtedor.tamilsongs.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received with either action, in arrival order; tests consume it with
     * remove(0), so a missing or extra broadcast shows up as a wrong action or an
     * IndexOutOfBoundsException.
     */
    private final List<Intent> sent = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        // Granted before any screen launches, so each test starts from the permitted case; the
        // refusal test revokes storage itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered on the application's LocalBroadcastManager, so only broadcasts sent through
        // that same instance reach sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { sent.add(intent); }
        }, filter);
        host = AppHost.start();
    }

    /** Long-presses the row and picks the entry with that title; null if the menu lacks it. */
    private MenuItem choose(Activity screen, int row, int title) {
        // Building the row's context menu into a ContextMenuBuilder yields the entries a long
        // press would show, without touch events.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The title is compared with the screen's own string resource, and the first equal
            // entry is the one selected.
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                // Pumped before returning, so the work the selection started has had its turn when
                // the caller asserts.
                host.pump();
                return menu.getItem(i);
            }
        }
        // Null instead of a failure lets a test assert that an entry is not offered at all, as the
        // phone-type check does.
        return null;
    }

    /**
     * A refusal must leave no media row, no result broadcast and no default ringtone; the ringtone
     * check relies on nothing having set one earlier in the same test.
     */
    private void assertNothingSet() {
        assertTrue(AppHost.MediaStoreStandIn.rows.isEmpty());
        assertTrue(sent.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachEntryCopiesTheAssetTrackAndMakesItTheDefaultSoundOfItsType() throws Exception {
        Activity screen = host.launch(Audio550368.class);
        byte[] song;
        // The asset's bytes are the expected content of every copy, so a truncated or altered copy
        // fails the array comparison.
        try (InputStream in = app.getAssets().open("song_one.ogg")) {
            song = in.readAllBytes();
        }
        // Each entry holds the menu title, the RingtoneManager type it must change, the public
        // directory the copy lands in, and the one MediaStore flag that must be true; e.g. the
        // notification entry expects the file under DIRECTORY_NOTIFICATIONS with IS_NOTIFICATION
        // true and IS_RINGTONE and IS_ALARM false.
        Object[][] entries = {
                {R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
        for (Object[] entry : entries) {
            // Row 0 is picked every time, so all three copies are of the same song and carry the
            // same file name.
            assertNotNull(choose(screen, 0, (Integer) entry[0]));
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) entry[2]), "song_one.ogg");
            assertArrayEquals(song, Files.readAllBytes(copy.toPath()));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) entry[1]);
            // The default's uri is resolved to its row, so the checks below prove the default
            // points at this copy and not merely at some row.
            ContentValues row = AppHost.MediaStoreStandIn.row(uri);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Song One", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Only the entry's own flag may be true: getAsBoolean must equal kind.equals(entry[3])
            // for each of the three kinds.
            for (String kind : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM})
                assertEquals(kind.equals(entry[3]), row.getAsBoolean(kind));
            // One RINGTONE_SET broadcast per entry; removing it leaves the queue empty for the
            // next entry.
            assertEquals(PREFIX + "RINGTONE_SET", sent.remove(0).getAction());
        }
        // Three rows after three entries: each choice adds its own row instead of reusing the
        // previous one.
        assertEquals(3, AppHost.MediaStoreStandIn.rows.size());
    }

    @Test
    public void theScreensRefuseWithoutStorageOnALiveStreamWithoutAPhoneOrPermission() {
        // Row 2 of Audio550370 is expected to be a live stream, refused with a toast that names
        // the sound kind.
        Activity radio = host.launch(Audio550370.class);
        choose(radio, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With storage removed, the refusal comes before any copy is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity songs = host.launch(Audio550368.class);
        choose(songs, 0, R.string.audio_context_menu_ringtone);
        assertEquals(songs.getString(R.string.unable_to_set_no_external_storage, songs.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the ringtone entry is not offered at all, so choose returns null.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        assertNull(choose(songs, 0, R.string.audio_context_menu_ringtone));

        // Refused: nothing is set, and a late grant finds no pending request to finish.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(songs, 0, R.string.audio_context_menu_alarm_sound);
        // The prompt is expected under request code 3, which both results below reuse.
        assertEquals(3, shadowOf(songs).getLastRequestedPermission().requestCode);
        // -1 and 0 are PackageManager's denied and granted values: a denial first, then a late
        // grant.
        songs.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        songs.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.pump();
        assertNothingSet();
        // assertNothingSet checks only the ringtone type, so the alarm default is checked on its
        // own.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAsAnErrorAndNothingIsSet() {
        // The service is started directly, without a screen, for a FILE item whose file it cannot
        // read and with an empty folder extra.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        host.pump();
        // The first broadcast must be ERROR, and its message must contain the file name.
        Intent error = sent.remove(0);
        assertEquals(PREFIX + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE").contains("missing.ogg"));
        assertNothingSet();
    }
}
