/*
 * Runs the given task every 500 ms from start until stop, on the looper of the thread that built
 * the controller; each tick reposts itself.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.os.Handler;

/**
 * Runs a task twice a second while started, on the main thread.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task calls stop itself, the repost below still happens, and this check ends
            // the chain one tick later.
            if (!running) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
