package com.brilara.sleeptuning;

import android.app.Activity;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;

/**
 * Result of the SDK's reconnect (BleReconnectManager.tryNativeReconnect), handled on the main
 * thread by ConnectResultRunnable: mode 1 as a native reconnect result (runnable mode 0), mode 0 as
 * a plain connect attempt.
 */
public final class NativeReconnectCallback implements ConnectListener {
    public final BleReconnectManager manager;
    public final Activity activity;
    public final int mode;

    public NativeReconnectCallback(BleReconnectManager manager, Activity activity, int mode) {
        this.manager = manager;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onConnectResult(ConnectResultType result) {
        manager.mainHandler.post(new ConnectResultRunnable(manager, result, activity, mode == 0 ? 1 : 0));
    }
}
