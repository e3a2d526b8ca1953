// Stand-in for the rate-prompt library's configuration singleton (the library is not served
// under this name). It holds the settings AndromoApplication writes; no prompt is ever shown.
package a.a.a;

import android.content.Context;

public class a_2 {

    private static a_2 instance;

    /** The application context. */
    public Context a_5;
    /** The prompt's dialog options. */
    public final Options b_3 = new Options();
    /** Days after install before the prompt. */
    public int c;
    /** Launches before the prompt. */
    public int d;
    /** Days between reminders. */
    public int e_3;

    public static class Options {
        /** The prompt's message string resource. */
        public int g_3;
    }

    public static a_2 a(Context context) {
        if (instance == null)
            instance = new a_2();
        instance.a_5 = context.getApplicationContext();
        return instance;
    }
}
