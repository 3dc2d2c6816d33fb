package com.brilara.sleeptuning;

import android.util.Log;

/**
 * Runs a connect retry later for BleReconnectManager.connectToMac: kind 1 when no device name was
 * saved yet, kind 2 after a direct connect threw, kind 3 after a direct connect failed.
 */
public final class RunnableDelegate implements Runnable {
    public final Runnable delegate;
    public final int kind;

    public RunnableDelegate(Runnable delegate, int kind) {
        this.delegate = delegate;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.d("Aika_BCI_Sub", "connect retry kind=" + kind);
        if (delegate != null) {
            delegate.run();
        }
    }
}
