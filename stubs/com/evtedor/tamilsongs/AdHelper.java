// Stand-in for the ad service helper, which is not rebuilt: no ad is loaded or shown.
package com.evtedor.tamilsongs;

import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadAd(Context context, LinearLayout layout) {
    }

    public static void reset() {
    }
}
