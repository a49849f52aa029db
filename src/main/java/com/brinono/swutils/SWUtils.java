/*
 * Wraps an SWBlock in a Runnable, then either posts it to the main looper or hands it to one
 * shared cached thread pool.
 */
package com.brinono.swutils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posting work to the main thread or to a background thread.
 */
public class SWUtils {

    public interface SWBlock {
        void run();
    }

    /**
     * A cached pool reuses idle threads and starts new ones when all are busy, so blocks can run
     * at the same time and finish in any order.
     */
    static final ExecutorService backgroundPool = Executors.newCachedThreadPool();

    public static void RunOnMainThread(final SWBlock block) {
        // The block is always posted, never run inline, so it runs after the main thread's current
        // work even when called from there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                block.run();
            }
        });
    }

    public static void RunOnBackgroundThread(final SWBlock block) {
        backgroundPool.execute(new Runnable() {
            @Override
            public void run() {
                block.run();
            }
        });
    }
}
