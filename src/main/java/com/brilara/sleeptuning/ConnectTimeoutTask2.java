package com.brilara.sleeptuning;

import android.util.Log;

import valnotix.sdk.core.AppSDK;

/**
 * Watchdog of one direct connect attempt (BleReconnectManager.connectToMac): if the attempt is still
 * the current one and the headband is not connected when it fires, the attempt is given up: the SDK
 * connection is closed, the failure counted and the backoff widened, and timeoutFired stops the
 * attempt's own retries.
 */
public final class ConnectTimeoutTask2 implements Runnable {
    public final BleReconnectManager manager;
    public final long attemptStart;
    public final String mac;

    public ConnectTimeoutTask2(BleReconnectManager manager, long attemptStart, String mac) {
        this.manager = manager;
        this.attemptStart = attemptStart;
        this.mac = mac;
    }

    @Override
    public void run() {
        if (manager.connectTimeoutTask != this) {
            return;
        }
        manager.connectTimeoutTask = null;
        if (BleReconnectManager.isConnected2()) {
            return;
        }
        manager.timeoutFired = true;
        Log.w("Aika_BCI_Sub", "直连超时 " + (System.currentTimeMillis() - attemptStart) + "ms mac=" + mac);
        try {
            AppSDK.getInstance().closeDevice();
        } catch (Exception ignored) {
        }
        manager.recordFailure(manager.lastFailureSilent);
        manager.increaseBackoff();
    }
}
