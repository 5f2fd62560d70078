/*
 * Repeats a task on the main thread through a runnable that posts itself again after each run;
 * start begins the chain and stop ends it.
 */
package cloud.torviria.alroqiacharia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The repost comes after the task, so the 500 ms gap runs from the end of each
                // run. When stop removes this pending post, the loop ends.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Any pending post is dropped before the immediate post, so start also works as a restart.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
