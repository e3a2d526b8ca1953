/*
 * Runs File.delete() on the AsyncTask background thread and passes its boolean to the callback
 * from onPostExecute on the UI thread.
 */
package com.evtedor.tamilsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread, then reports on the UI thread whether it
 * was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete() returns false when nothing was removed, for
        // example when the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
