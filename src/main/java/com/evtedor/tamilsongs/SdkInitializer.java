/*
 * init is a start-up hook that returns at once without touching the context.
 */
package com.evtedor.tamilsongs;

import android.content.Context;

// Sets up the third-party SDKs at application start. The only one the app uses, the ad service,
// is not rebuilt (AdHelper shows nothing), so there is nothing to set up.
public class SdkInitializer {

    public static void init(Context context) {
    }
}
