// Stand-in for the rate-prompt library's preference helper (the library is not served under
// this name): the android_rate_pref_file preferences, read and written for real.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public class e {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    /** The editor of the rate-prompt preferences. */
    public static SharedPreferences.Editor a(Context context) {
        return prefs(context).edit();
    }

    /** The stored launch count. */
    public static int c(Context context) {
        return prefs(context).getInt("android_rate_launch_times", 0);
    }
}
