package com.zennolio.ekonomi.sabyan.el.oum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background, then tells the listener on the main thread
 * whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean ok);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onResult(ok);
    }
}
