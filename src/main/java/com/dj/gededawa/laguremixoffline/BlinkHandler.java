/*
 * Wraps a step in a Runnable that repeats every 500 ms on a Handler: the caller sets running and
 * posts runnable to start the chain, and clears running to end it.
 */
package com.dj.gededawa.laguremixoffline;

import android.os.Handler;

/**
 * Runs a step every interval while running is set: the step reposts itself after each run.
 */
final class BlinkHandler {

    final Handler handler = new Handler();
    final int interval = 500;   // milliseconds
    final Runnable runnable;
    boolean running;

    BlinkHandler(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Checked after the step, so the step itself can clear running and stop the
                // repeat.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
