/*
 * Repeats a step on the main looper by having one Runnable post itself again after each run;
 * start() and stop() both clear the pending run first, so repeated start() calls leave one cycle
 * queued.
 */
package com.evtedor.tamilsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the UI thread every half second, from start() until stop(). A second start()
 * restarts the cycle instead of running it twice.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            step.run();
            // Posted only after step returns, so the 500 ms gap runs from the end of one step to
            // the start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        handler.removeCallbacks(cycle);
        handler.post(cycle);
    }

    public void stop() {
        handler.removeCallbacks(cycle);
    }
}
