package com.zennolio.ekonomi.sabyan.el.oum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread about once a second, from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * Runs the action at once and then every second. Starting a running blinker starts it over,
     * so it never runs twice a second.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
