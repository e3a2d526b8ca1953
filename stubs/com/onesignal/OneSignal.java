// Stand-in for the OneSignal push-notification service (the library and the services it needs are
// not served here). It only records the set-up AndromoApplication makes; nothing is registered or
// sent.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    /** The configuration passed to init(), or null before set-up. */
    static Builder initialized;
    /** The last subscription state set; true until set otherwise. */
    static boolean subscribed = true;

    /** How a notification that arrives while the app is in focus is shown. */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    /** The set-up builder. */
    public static class Builder {
        OSInFocusDisplayOption displayOption;
        boolean unsubscribeWhenNotificationsAreDisabled;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenNotificationsAreDisabled = unsubscribe;
            return this;
        }

        /**
         * Only stores the builder; OneSignal's init() starts the SDK and registers for push.
         */
        public void init() {
            initialized = this;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Called by PreferencesHandler for the notifications setting. */
    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }
}
