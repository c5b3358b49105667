/*
 * Deletes the given paths off the main thread, then gives the callback one flag on the main
 * thread: false if any existing file could not be deleted.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean successful);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted, and a failed delete does not stop the remaining
            // paths.
            if (file.exists() && !file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onDeleted(successful);
        }
    }
}
