package com.briberix.playmugoiki;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True when every path given was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = (paths.length > 0);
        for ( String path : paths ) {
            result &= (path != null && new File(path).delete());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if ( callback != null ) {
            callback.onComplete(result);
        }
    }
}
