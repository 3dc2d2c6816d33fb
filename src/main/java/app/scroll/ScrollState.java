/*
 * Mutable state bundle holding a main-looper Handler, an EegBandPowerAnalyzer, a sample list
 * presized to 300, and counters; one instance can be published in the static field.
 */
package app.scroll;

import android.os.Handler;
import android.os.Looper;

import app.dialog.DialogHolder;

import com.brilara.sleeptuning.EegBandPowerAnalyzer;

import java.util.ArrayList;

public final class ScrollState {
    public static volatile ScrollState instance;
    public final EegBandPowerAnalyzer tracker = new EegBandPowerAnalyzer();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean active;
    public DialogHolder callback;
    public long lastTime;
    public final ArrayList samples = new ArrayList(300);
    public int pendingCount;
    public int frameIndex;
    public int mode;

    /**
     * Clears the static reference only while it still points here, so resetting an older instance
     * leaves a newer published one in place.
     */
    public final void reset() {
        this.active = false;
        if (instance == this) {
            instance = null;
        }
    }
}
