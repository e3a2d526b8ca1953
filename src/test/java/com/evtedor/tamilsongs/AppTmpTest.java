package com.evtedor.tamilsongs;

import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class AppTmpTest {

    @Test
    public void appStartWritesTheInstallDateOnceAndCountsEachLaunch() {
        AppHost.start();
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        assertNotEquals(0L, rate.getLong("android_rate_install_date", 0L));
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        rate.edit().putLong("android_rate_install_date", 42L).commit();
        app.onCreate();  // the next start
        assertEquals(42L, rate.getLong("android_rate_install_date", 0L));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aboutShowsItsLines() {
        AppHost host = AppHost.start();
        AndromoAboutActivity about = host.launch(AndromoAboutActivity.class);
        assertEquals("About Tamil Songs", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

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
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        assertEquals(200, measure("fitWidth", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost)[1]);
        assertEquals(300, measure("fitHeight", atMost, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))[0]);
        int[] both = measure("fitWidth|fitHeight", MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, both[0]);
        assertEquals(200, both[1]);
    }
}
