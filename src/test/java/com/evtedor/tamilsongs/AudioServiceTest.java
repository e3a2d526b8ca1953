/*
 * Drives the playback service through its screens and checks four things: the service's state, the
 * broadcasts it sends, the screen's text views and its foreground notification. Each test first
 * calls start. It starts the app host, launches a screen, takes the running AudioService and
 * registers a receiver that records every broadcast into heard. Touches go through tap and click,
 * which both pump the host afterwards so queued work and broadcasts are handled before the
 * asserts. Simulated time moves only through the tests' host.advance calls.
 */
package com.evtedor.tamilsongs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Set by start; tap, click and the time checks use it, so start must run first in every test.
     */
    private AppHost host;
    /**
     * The running service found by start, read directly for its state, playlist and position.
     */
    private AudioService service;
    /** The service's broadcasts, as "STATE_CHANGED Playing", "TRACK_CHANGED", "POSITION_CHANGED 5000" ... */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void tappingARowPlaysItPausingBlinksTheTimePlayResumesAndStopResets() throws Exception {
        Audio550368 screen = start(Audio550368.class);
        tap(screen, 0);
        // Tapping a row is expected to announce the new track first, then pass through Preparing
        // before Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertEquals("Song One", text(screen, R.id.track_title));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song One", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The foreground notification is expected to carry four control actions; the second one is
        // used below.
        assertEquals(4, shown.actions.length);

        // Three simulated seconds into a 0:10 track should show 0:03, and the seek bar, which
        // counts milliseconds, should be at 3000 or beyond.
        host.advance(3000);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = screen.findViewById(R.id.time_current);
        // Visibility is sampled before and after half a second; while paused the current time is
        // expected to blink, so the two values differ.
        int blink = time.getVisibility();
        host.advance(500);
        assertTrue(blink != time.getVisibility());
        // A further four seconds paused must not move the shown position off 0:03.
        host.advance(4000);
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming should end the blink with the view visible, and two more seconds bring the time
        // from 0:03 to 0:05.
        assertEquals(View.VISIBLE, time.getVisibility());
        host.advance(2000);
        assertEquals("0:05", text(screen, R.id.time_current));

        // The notification's second control pauses, and then plays
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        // The pending intent takes effect only once the host is pumped, so the state is read after
        // it.
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        // Stopping should also remove the notification, leaving none posted.
        assertEquals(0, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowRepeatAndShuffle() {
        Audio550368 screen = start(Audio550368.class);
        // The same Playlist object the service plays from; the test reads and moves its index
        // directly.
        Playlist list = service.getPlaylist();
        int last = list.size() - 1;
        tap(screen, 0);
        click(screen, R.id.next);
        assertEquals("Song Two", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Song One", text(screen, R.id.track_title));

        click(screen, R.id.indicator_repeat);   // repeat one
        // heard is cleared so the first broadcast after the track ends can be checked alone; with
        // repeat-one, index 0 is restarted and announced as a track change.
        heard.clear();
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("TRACK_CHANGED", heard.get(0));

        click(screen, R.id.indicator_repeat);   // repeat all: past the last track comes the first
        // Starting from the last row, the end of that track should wrap to index 0 and keep
        // playing.
        tap(screen, last);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        click(screen, R.id.indicator_shuffle);
        // Under shuffle the next track is random. Each round therefore asks the playlist for its
        // next index and puts the old index back. It then lets the track end and checks that the
        // service moved to that same index and shows its title.
        for (int i = 0; i < last; i++) {
            int from = list.getCurrentIndex();
            list.moveNext(Playlist.TriggerSource.AUTOMATIC);
            int next = list.getCurrentIndex();
            list.setCurrentIndex(from);
            host.advance(AppHost.TRACK_MILLIS);
            assertEquals(next, list.getCurrentIndex());
            assertEquals(list.get(next).title, text(screen, R.id.track_title));
        }

        // The manager's hook: a reloaded copy of the playlist replaces it and keeps the track
        int playing = list.getCurrentIndex();
        // A fresh playlist is rebuilt from the four resource arrays under the old name;
        // onPlaylistLoaded is expected to swap it in without stopping playback or losing the
        // current index.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen).fromResources(screen,
                R.array.Audio550368_track_files, R.array.Audio550368_track_titles,
                R.array.Audio550368_track_descriptions, R.array.Audio550368_track_types);
        builder.name = list.name;
        list = builder.build();
        AudioService.onPlaylistLoaded(list);
        host.pump();
        assertSame(list, service.getPlaylist());
        assertEquals(playing, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);   // repeat off: the last track ends playback
        tap(screen, last);
        host.advance(AppHost.TRACK_MILLIS);
        // With repeat off, ending the last track is expected to stop playback and reset the title
        // to the no-track text.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksAndAMissingFileShowsTheError() {
        Audio550370 screen = start(Audio550370.class);
        tap(screen, 1);
        assertEquals("Radio Weather", text(screen, R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek bar's own listener is called in the order a real drag gives: start touch, a
        // user progress change, stop touch.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(6000);
        drag.onProgressChanged(bar, 6000, true);
        drag.onStopTrackingTouch(bar);
        host.pump();
        // The receiver records the seek as "POSITION_CHANGED 6000"; the position read back may run
        // slightly past 6000 but stays below 7000.
        assertTrue(heard.contains("POSITION_CHANGED 6000"));
        assertTrue(service.getPosition() >= 6000 && service.getPosition() < 7000);
        assertEquals("0:06", text(screen, R.id.time_current));

        // Pointing the first track at a file that does not exist makes the next tap fail; the
        // service is expected to stop and show the error in the title view.
        service.getPlaylist().get(0).uri = "missing.ogg";
        tap(screen, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Radio News", text(screen, R.id.track_title));
    }

    private <T extends Activity> T start(Class<T> type) {
        host = AppHost.start();
        T screen = host.launch(type);
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction("com.evtedor.tamilsongs.broadcast." + action);
        // An intent carrying a category only matches a filter that lists it, so the default
        // category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra wins; otherwise the seek position is appended, with -1 as its
                // fallback; any other broadcast gets no suffix.
                String extra = intent.hasExtra("com.evtedor.tamilsongs.extra.STATE")
                        ? " " + intent.getStringExtra("com.evtedor.tamilsongs.extra.STATE")
                        : intent.hasExtra("com.evtedor.tamilsongs.extra.SEEK_POSITION")
                        ? " " + intent.getIntExtra("com.evtedor.tamilsongs.extra.SEEK_POSITION", -1) : "";
                // "com.evtedor.tamilsongs.broadcast." is 33 characters long, so the substring
                // leaves only the action name, e.g. "TRACK_CHANGED".
                heard.add(intent.getAction().substring(33) + extra);
            }
        }, filter);
        return screen;
    }

    private void tap(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no view holders until it is measured and laid out, so it gets a
        // fixed 480 by 1600 size first; without that, findViewHolderForAdapterPosition returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
