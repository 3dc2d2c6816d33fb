/*
 * Holds a fixed 4096-float sample array with write position, count and last-timestamp fields, plus
 * a HandlerThread started in the constructor whose looper backs handler, so posted work runs off
 * the main thread.
 */
package com.brilara.sleeptuning;

import android.os.Handler;
import android.os.HandlerThread;

public final class VitalSignsSampler {

    // ── Sample buffer ─────────────────────────────────────────────────────────
    private static final int    BUFFER_SIZE  = 4096;
    public final float[]        samples      = new float[BUFFER_SIZE];
    public int                  writeIndex   = 0;
    public int                  count         = 0;
    public long                 lastTimestamp = 0L;

    // ── Background thread ─────────────────────────────────────────────────────
    public final HandlerThread thread  = new HandlerThread("AikaVitalSigns");
    public final Handler       handler;
    public ServiceStateListener listener;

    public VitalSignsSampler() {
        // The thread must start first, because getLooper waits for a running thread to prepare its
        // looper.
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
