package com.brilara.sleeptuning;

import android.app.Activity;
import android.util.Log;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;

/**
 * Result of a direct connect (BleReconnectManager.connectToMac). The result is handled on the main
 * thread like any connect attempt (ConnectResultRunnable); a failure that was not cut short by the
 * watchdog or by a newer attempt runs the caller's retry after the current backoff.
 */
public final class DirectConnectCallback implements ConnectListener {
    public final BleReconnectManager manager;
    public final long attemptStart;
    public final Activity activity;
    public final Runnable retry;
    public final String mac;

    public DirectConnectCallback(BleReconnectManager manager, long attemptStart, Activity activity, Runnable retry, String mac) {
        this.manager = manager;
        this.attemptStart = attemptStart;
        this.activity = activity;
        this.retry = retry;
        this.mac = mac;
    }

    @Override
    public void onConnectResult(ConnectResultType result) {
        Log.d("Aika_BCI_Sub", "direct connect " + result + " after " + (System.currentTimeMillis() - attemptStart) + "ms mac=" + mac);
        manager.mainHandler.post(new ConnectResultRunnable(manager, result, activity, 1));
        if (result != ConnectResultType.SUCCESS && result != ConnectResultType.INTERRUPT
                && retry != null && !manager.timeoutFired) {
            manager.mainHandler.postDelayed(new RunnableDelegate(retry, 3), Math.max(1000L, manager.backoffDelay));
        }
    }
}
