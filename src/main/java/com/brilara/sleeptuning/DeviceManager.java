package com.brilara.sleeptuning;

import android.os.Handler;
import android.os.Looper;

import valnotix.sdk.core.AppSDK;

/**
 * Watches the headband: the battery poller (DispatchRunnable kind 20) runs on this handler and
 * reports each reading to the listener.
 */
public final class DeviceManager {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DeviceListener listener;

    /** True once the headband is connected through the SDK. */
    public static boolean isDeviceReady() {
        return AppSDK.getInstance().isConnected();
    }
}
