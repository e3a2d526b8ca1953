/*
 * Asks Environment for the external storage state: a read-only mount counts as readable but not
 * writable, and any other state counts as neither.
 */
package com.evtedor.tamilsongs;

import android.os.Environment;

// Whether the shared external storage can be read and written
public class StorageState {

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
