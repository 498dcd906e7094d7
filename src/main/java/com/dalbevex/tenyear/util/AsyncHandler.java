/*
 * Posts tasks to one lazily started HandlerThread, so tasks run in the order posted and never at
 * the same time.
 */
package com.dalbevex.tenyear.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work off the UI thread, one task after another, on a single background thread.
 */
public class AsyncHandler {

    private static Handler handler;

    /**
     * Queues the task on the background thread, which is started on first use.
     */
    public static synchronized void post(Runnable runnable) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("AsyncHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(runnable);
    }
}
