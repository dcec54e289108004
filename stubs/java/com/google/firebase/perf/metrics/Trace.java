// Stand-in for Firebase Performance: a named timing, written to the log when it stops.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long start = -1;
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        if (start < 0) start = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (start < 0 || stopped) return;
        stopped = true;
        Log.d("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
