/*
 * Runs File.delete on a new thread and delivers the boolean result to the callback on the main
 * thread.
 */
package com.mivorio.dev413647.app941878;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it
 */
public class FileDeleteTask {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        // Bound to the main looper, so onComplete runs on the main thread whatever thread calls
        // execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // delete returns false both when the file is missing and when the deletion fails.
            final boolean success = new File(path).delete();
            main.post(() -> callback.onComplete(success));
        }, "FileDeleteTask").start();
    }
}
