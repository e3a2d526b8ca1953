// Stand-in for the OneSignal push-notification service (not served under this name). It only
// records the set-up AndromoApplication makes; nothing is registered or sent.
package com.onesignal;

import android.content.Context;

public class ai {

    private static a_2 current;
    /** The configuration passed to a(a_2), or null before set-up. */
    static a_2 initialized;
    /** The last subscription state set; true until set otherwise. */
    static boolean subscribed = true;

    /** In-focus display options. */
    public static class k {
        public static final int c = 2;
    }

    /** The set-up builder. */
    public static class a_2 {
        /** Unsubscribe when notifications are disabled. */
        public boolean f;
        /** Carry the display option over. */
        public boolean h;
        /** In-focus display option. */
        public int i;
    }

    public static a_2 b(Context context) {
        return c();
    }

    public static a_2 c() {
        if (current == null)
            current = new a_2();
        return current;
    }

    public static void a(a_2 config) {
        initialized = config;
    }

    /** Called by PreferencesHandler for the notifications setting. */
    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }
}
