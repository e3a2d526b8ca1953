package com.evtedor.tamilsongs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppScratch2Test {
    @Test public void t() throws Exception {
        AppHost host = AppHost.start();
        Audio550368 s = host.launch(Audio550368.class);
        System.out.println("DBG reach " + s.isParentReachable() + " " + java.util.Arrays.toString(s.getParentClassNamesArray()) + " " + new android.content.Intent().setClassName(s, "com.evtedor.tamilsongs.Audio550370").resolveActivity(s.getPackageManager()));
        System.out.println("DBG title " + s.getSupportActionBar().getTitle() + " up=" + (s.getSupportActionBar().getDisplayOptions() & 4));
        RecyclerView r = s.findViewById(R.id.recycler);
        System.out.println("DBG rows " + r.getChildCount() + " " + r.getAdapter().getItemCount());
        for (int i = 0; i < r.getChildCount(); i++) {
            View row = r.getChildAt(i);
            System.out.println("DBG row " + ((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.description)).getText() + " np=" + row.findViewById(R.id.now_playing).getVisibility());
        }
        r.getChildAt(1).performClick();
        host.pump();
        System.out.println("DBG svc " + host.service(AudioService.class) + (host.service(AudioService.class) == null ? "" : " " + host.service(AudioService.class).getState()));
        for (int i = 0; i < r.getChildCount(); i++) System.out.println("DBG np " + r.getChildAt(i).findViewById(R.id.now_playing).getVisibility());
        boolean lc = r.getChildAt(0).performLongClick();
        host.pump();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DBG long " + lc + " dialog " + d);
        if (d instanceof android.app.AlertDialog) {
            android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
            System.out.println("DBG lv " + lv + " " + (lv == null ? "" : lv.getAdapter().getCount() + " " + lv.getAdapter().getItem(0)));
        }
        Audio550370 s2 = host.launch(Audio550370.class);
        RecyclerView r2 = s2.findViewById(R.id.recycler);
        System.out.println("DBG title2 " + s2.getSupportActionBar().getTitle() + " rows " + r2.getChildCount());
    }
}
