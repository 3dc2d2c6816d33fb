package com.brilara.sleeptuning;

/**
 * A pending connection watchdog of BleReconnectManager (pendingTimeout, cancelled by
 * cancelWatchdog): when it fires and the headband is still not connected, the failure is counted
 * and reported.
 */
public final class WatchdogTask implements Runnable {
    public final BleReconnectManager manager;

    public WatchdogTask(BleReconnectManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.pendingTimeout == this) {
            manager.pendingTimeout = null;
        }
        if (!BleReconnectManager.isConnected2()) {
            manager.recordFailure(false);
        }
    }
}
