package net.mivorio.dev260045.app790948;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(), to make the time
 * label blink while playback is paused.
 */
public class Blinker {

    /**
     * The first tick comes one full period after start(), not at once.
     */
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;
    private boolean running;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Each tick posts the next one, so the loop runs until stop() removes the pending
                // post.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    /** Starts ticking; a running blinker goes on as it was. */
    public void start() {
        // The guard keeps a second loop from being posted, which would double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the one pending post ends the loop, and start() may then post it again.
        handler.removeCallbacks(loop);
    }
}
