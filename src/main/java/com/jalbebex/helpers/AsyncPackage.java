package com.jalbebex.helpers;

import android.app.Activity;
import android.support.v4.app.Fragment;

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

    /**
     * Runs the work on the UI thread while the fragment still shows its view.
     */
    public static void runOnUiThread(final Fragment fragment, final Runnable runnable) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded() && fragment.getView() != null) {
                        runnable.run();
                    }
                }
            });
        }
    }
}
