/*
 * Repeats a task on the main looper with one Runnable that reschedules itself. start posts it
 * after one period, each run calls the task and reposts only while running is true, and stop
 * clears the flag and drops any pending post.
 */
package com.solrivo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped. Starting it again while it runs
 * does not add a second schedule.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            if (running) {
                // Removing any queued tick first keeps at most one pending. If the task calls
                // stop, running is already false here, so nothing is reposted.
                handler.removeCallbacks(this);
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
