/*
 * Adapts the BLE SDK's ConnectListener. Each connect result is posted to the manager's mainHandler
 * as a ConnectResultRunnable carrying the manager, the result and the activity. The result is
 * therefore handled on the handler's thread, not inside the SDK callback.
 */
package com.brilara.sleeptuning;

import android.app.Activity;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;
import valnotix.sdk.core.bleDeviceSdk.sdklib.interfaces.ConnectListener;

public final class ConnectCallback implements ConnectListener {
    public final Activity activity;
    public final int mode;
    public final BleReconnectManager manager;

    public ConnectCallback(BleReconnectManager bleReconnectManager, Activity activity, int mode) {
        this.mode = mode;
        this.manager = bleReconnectManager;
        this.activity = activity;
    }

    @Override
    public final void onConnectResult(ConnectResultType connectResultType) {
        // Mode 0 posts runnable kind 1; any other mode posts kind 0.
        switch (this.mode) {
            case 0: {
                BleReconnectManager manager = this.manager;
                manager.mainHandler.post(new ConnectResultRunnable(manager, connectResultType, this.activity, 1));
                break;
            }
            default: {
                BleReconnectManager manager = this.manager;
                manager.mainHandler.post(new ConnectResultRunnable(manager, connectResultType, this.activity, 0));
                break;
            }
        }
    }
}
