/*
 * Robolectric tests that drive the app through its screens. Each test starts the application with
 * AppHost.start and launches an activity. It then acts on views or the toolbar menu, runs queued
 * work with host.pump or moves to the newly started activity with host.follow, and asserts on the
 * result. The private helpers read a row's text, check whether the action bar shows Up, press the
 * toolbar's image button, choose a toolbar item by id, and measure an AspectRatioImageView against
 * a fixed 600 by 400 drawable. The tests share no fields; the runner gives each one a fresh
 * application.
 */
package com.evtedor.tamilsongs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartWritesTheInstallDateOnceAndCountsEachLaunch() {
        // The first start must leave a nonzero install date and a launch count of exactly 1 in the
        // rating preferences.
        AppHost.start();
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        assertNotEquals(0L, rate.getLong("android_rate_install_date", 0L));
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // Writing the known value 42 lets the second onCreate show that it keeps an existing date
        // instead of writing a new one, while the launch count still rises to 2. commit writes
        // synchronously, so the value is in place before onCreate reads it.
        rate.edit().putLong("android_rate_install_date", 42L).commit();
        app.onCreate();  // the next start
        assertEquals(42L, rate.getLong("android_rate_install_date", 0L));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    /**
     * Reads the text of the view with the given id under parent. The cast throws if that view is
     * not a TextView, and a missing id ends in a NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * True when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options, which is
     * what shows the Up arrow. The screen must have a support action bar, or this throws.
     */
    private static boolean upShown(AppCompatActivity screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void playerScreensShowTitleAndRowsATapPlaysALongPressOpensTheTrackMenu() {
        AppHost host = AppHost.start();
        Audio550368 screen = host.launch(Audio550368.class);
        assertEquals("Tamil Songs", screen.getSupportActionBar().getTitle());
        // activity_000_classes names only this screen: no parent to go up to
        assertFalse(upShown(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio550368_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio550368_track_descriptions);
        // Row 1 is compared with index 1 of both string arrays, so the adapter must bind titles
        // and descriptions in array order.
        assertEquals(titles[1], text(rows.getChildAt(1), R.id.title));
        assertEquals(descriptions[1], text(rows.getChildAt(1), R.id.description));

        // A tap only queues work. pump lets AudioService reach Playing and the rows rebind, after
        // which only row 1 shows the now-playing marker.
        rows.getChildAt(1).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.now_playing).getVisibility());

        // performLongClick returns true only if a handler consumed the press. The track menu then
        // shows as an AlertDialog whose first list entry is the track-info string.
        assertTrue(rows.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());

        Audio550370 radio = host.launch(Audio550370.class);
        assertEquals("Tamil Radio", radio.getSupportActionBar().getTitle());
        // its parent, Audio550368, is another screen of the app
        assertTrue(upShown(radio));
        String[] radioTitles = radio.getResources().getStringArray(R.array.Audio550370_track_titles);
        assertEquals(radioTitles[0], text(((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0), R.id.title));

        // Up opens the parent, bringing the open one to the front
        pressUp(radio);
        // peekNextStartedActivity leaves the intent queued rather than taking it. follow must then
        // return the very same Audio550368 instance, not a new one, and the radio screen must be
        // finishing.
        assertEquals(Audio550368.class.getName(), shadowOf(radio).peekNextStartedActivity().getComponent().getClassName());
        assertSame(screen, host.follow());
        assertTrue(radio.isFinishing());
    }

    /**
     * Clicks every ImageButton among the toolbar's direct children, which relies on the navigation
     * button being the only one; any other image button there would be clicked too.
     */
    private static void pressUp(AppCompatActivity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();  // the up arrow
    }

    @Test
    public void shareSendsThePlayingTrackFromTheMenuAndTheChosenRowFromItsMenu() {
        AppHost host = AppHost.start();
        Audio550368 screen = host.launch(Audio550368.class);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.getChildAt(1).performClick();
        host.pump();
        // With row 1 playing, the toolbar's share item must start an ACTION_SEND whose text names
        // the second track.
        choose(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song Two", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Building row 0's context menu by hand and passing its share item to
        // onContextItemSelected skips the long press. The text must name the first track even
        // though row 1 is still playing, so this share follows the chosen row rather than the
        // playing one.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share)))
                screen.onContextItemSelected(menu.getItem(i));
        assertEquals("Listening to Song One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsPlaying() {
        // Nothing has been played on this screen, so going to the current track can only show the
        // no_current_track toast.
        Audio550370 radio = AppHost.start().launch(Audio550370.class);
        choose(radio, R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs a toolbar item's action by id as if it were tapped, with flags 0. If no item has that
     * id, performIdentifierAction returns false, and the callers don't check it.
     */
    private static void choose(AppCompatActivity screen, int itemId) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    @Test
    public void aboutOpensFromTheMenuWithItsLinesAndUpClosesIt() {
        AppHost host = AppHost.start();
        choose(host.launch(Audio550368.class), R.id.menu_about);
        // The about screen is checked before any setting has changed, when the analytics notice is
        // still visible.
        AndromoAboutActivity about = (AndromoAboutActivity) host.follow();
        assertEquals("About Tamil Songs", about.getSupportActionBar().getTitle());
        View content = about.findViewById(android.R.id.content);
        assertEquals("Version 1.0", text(content, R.id.app_version));
        assertEquals("Developed by Example Studio", text(content, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(content, R.id.build_version));
        assertEquals("Copyright © 2019", text(content, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        assertTrue(upShown(about));
        // Up on the about screen is checked only by the activity finishing.
        pressUp(about);
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsOpenFromTheMenuAndAChangedSettingIsApplied() {
        AppHost host = AppHost.start();
        Audio550368 screen = host.launch(Audio550368.class);
        // Settings open as a fragment in this activity's content view rather than as a new
        // activity, so pump is needed before findFragmentById can return it.
        choose(screen, R.id.menu_settings);
        host.pump();
        AndromoPreferencesFragment settings =
                (AndromoPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Toggling the first preference must reach a newly opened about screen, which then hides
        // the notice with GONE rather than INVISIBLE.
        settings.getListView().getChildAt(0).performClick();  // the usage statistics checkbox
        host.pump();

        choose(screen, R.id.menu_about);
        AndromoAboutActivity about = (AndromoAboutActivity) host.follow();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    /**
     * Builds the view with aspectFit set to the given flag string, gives it a 600 by 400 drawable,
     * measures it, and returns {width, height}.
     */
    private static int[] measure(String fit, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit).build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesToItsDrawablePerItsAttributes() {
        // Worked cases for the 3:2 drawable. fitWidth at an exact width of 300 gives height
        // 300*400/600 = 200. fitHeight at an exact height of 200 gives width 200*600/400 = 300.
        // With both flags and an exact 300 by 300 square, the width stays 300 and the height drops
        // to 200, keeping the ratio even against an EXACTLY height.
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        assertEquals(200, measure("fitWidth", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost)[1]);
        assertEquals(300, measure("fitHeight", atMost, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))[0]);
        int square = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int[] both = measure("fitWidth|fitHeight", square, square);
        assertEquals(300, both[0]);
        assertEquals(200, both[1]);
    }
}
