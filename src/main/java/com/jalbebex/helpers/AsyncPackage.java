package com.jalbebex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread.
 */
public class AsyncPackage {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void doInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
