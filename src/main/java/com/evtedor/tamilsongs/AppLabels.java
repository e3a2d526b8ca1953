/*
 * Reads the application's launcher label: its string resource id when the manifest names one, and
 * the label text, taken from that resource or else from the package manager.
 */
package com.evtedor.tamilsongs;

import android.content.Context;

// The application's label, as shown in the launcher
public class AppLabels {

    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label resource labelRes, or the application's label as the package manager reports it
     * when labelRes is 0.
     */
    public static CharSequence getLabel(Context context, int labelRes) {
        if (labelRes != 0)
            return context.getString(labelRes);
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
