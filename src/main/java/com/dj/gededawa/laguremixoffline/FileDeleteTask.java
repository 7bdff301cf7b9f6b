/*
 * Takes one path through execute, deletes that file on the background thread, and reports the
 * result to the listener, if one was given, on the main thread.
 */
package com.dj.gededawa.laguremixoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onDone(boolean deleted);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        File file = new File(paths[0]);
        // A file that was already absent counts as deleted, so deleting a missing path still
        // reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) listener.onDone(deleted);
    }
}
