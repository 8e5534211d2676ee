/*
 * Deletes the given paths on AsyncTask's background thread, then passes one combined result to the
 * callback on the main thread.
 */
package com.torvevio.koria2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback whether they were all deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFileDeleted(boolean fileDeleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A call with no paths reports false. Each null path or failed delete turns the result
        // false, but `&=` still evaluates every later path, so the rest are still deleted.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            deleted &= (path != null) && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFileDeleted(deleted);
        }
    }
}
