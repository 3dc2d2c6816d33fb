/*
 * Applies the result of a BLE connection attempt to the shared fields of a BleReconnectManager,
 * and ignores it unless auto reconnect is on and has not been aborted. Mode 0 handles results of
 * the SDK's own reconnect, and any other mode handles a direct connection attempt. Both branches
 * handle success the same way: counters and backoff are reset, a reconnect schedule is started if
 * none is pending, "STABLE" is posted, and the listener and the saved device are updated. On
 * failure the branches differ in how the failure is counted and whether the backoff grows.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.util.Log;

import valnotix.sdk.core.AppSDK;
import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.ConnectResultType;

import app.billing.DispatchRunnable;

/** 在主线程处理 BLE 连接结果 */
public final class ConnectResultRunnable implements Runnable {
    /**
     * Picks the branch: 0 for a result of the SDK's native reconnect, any other value for a direct
     * connection attempt.
     */
    public final int _mode;
    public final BleReconnectManager manager;
    public final ConnectResultType result;
    public final Activity activity;

    public ConnectResultRunnable(BleReconnectManager manager, ConnectResultType result, Activity activity, int mode) {
        this._mode = mode;
        this.manager = manager;
        this.result = result;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (_mode) {
            case 0:
                // When auto reconnect is off or has been aborted, the result changes no manager
                // state.
                if (manager.autoReconnect && !manager.reconnectAborted) {
                    if (result == ConnectResultType.SUCCESS) {
                        manager.connecting = true;
                        manager.manualConnect = false;
                        manager.pendingStart = false;
                        manager.cancelTimeout();
                        // Clearing both counters and setting the backoff back to its 1000 ms base
                        // means the next failure starts counting from zero.
                        if (manager.failureCount > 0) manager.failureCount = 0;
                        if (manager.retryCount > 0) manager.retryCount = 0;
                        manager.backoffDelay = 1000L;
                        manager.nativeAttempts = 0;
                        // Guarded by reconnectScheduled, so a success that arrives while a
                        // schedule is pending does not call scheduleReconnect a second time.
                        if (!manager.reconnectScheduled) {
                            manager.scheduleReconnect(activity);
                        }
                        manager.postStatus("STABLE");
                        BciListener listener = manager.connectionListener;
                        if (listener != null) listener.onConnected();
                        // Two seconds after connecting, a DispatchRunnable (mode 20) runs on the main
                        // handler.
                        manager.mainHandler.postDelayed(new DispatchRunnable(manager, 20), 2000L);
                        // The device is saved only after a success, so a failed address is never
                        // stored as the last device here.
                        manager.saveLastDevice(manager.targetMac, manager.deviceName);
                    } else {
                        // The logged count is nativeAttempts + 1, read before the increment, so
                        // the first failure shows "1/3". The "/3" is only text, and this method
                        // enforces no limit.
                        Log.w("Aika_BCI_Sub", "SDK 原生重连失败: " + result + " (nativeFails=" + (manager.nativeAttempts + 1) + "/3)");
                        manager.nativeAttempts++;
                        // A native failure always counts as a failure and always grows the
                        // backoff, unlike the direct-connect branch below.
                        manager.recordFailure(true);
                        manager.increaseBackoff();
                    }
                } else {
                    String.valueOf(result);
                }
                break;
            default:
                if (manager.autoReconnect && !manager.reconnectAborted) {
                    if (result == ConnectResultType.SUCCESS) {
                        // Only this branch clears lastFailureSilent on success, which resets the
                        // rule that decides how the next failure is counted.
                        manager.lastFailureSilent = false;
                        manager.connecting = true;
                        manager.manualConnect = false;
                        manager.pendingStart = false;
                        manager.cancelTimeout();
                        if (manager.failureCount > 0) manager.failureCount = 0;
                        if (manager.retryCount > 0) manager.retryCount = 0;
                        manager.backoffDelay = 1000L;
                        manager.nativeAttempts = 0;
                        if (!manager.reconnectScheduled) {
                            Activity act = activity;
                            manager.scheduleReconnect(act);
                        }
                        manager.postStatus("STABLE");
                        BciListener listener = manager.connectionListener;
                        if (listener != null) listener.onConnected();
                        manager.mainHandler.postDelayed(new DispatchRunnable(manager, 20), 2000L);
                        manager.saveLastDevice(manager.targetMac, manager.deviceName);
                    } else {
                        // retryCount is logged as it stands and is not incremented in this method.
                        Log.w("Aika_BCI_Sub", "BLE 连接失败: " + result + " (attempt " + manager.retryCount + "/5)");
                        BleReconnectManager.checkBondState(manager.targetMac);
                        // Exceptions from closeDevice are swallowed, so the failure bookkeeping
                        // below still runs.
                        try { AppSDK.getInstance().closeDevice(); } catch (Exception ignored) {}
                        // A failure counts only if this was a manual connect or the previous
                        // failure was silent. For example, an automatic attempt with
                        // lastFailureSilent false calls recordFailure(false) and leaves the
                        // backoff unchanged.
                        boolean countFailure = manager.manualConnect || manager.lastFailureSilent;
                        manager.recordFailure(countFailure);
                        if (manager.manualConnect) manager.increaseBackoff();
                        // Cleared after use, so a later automatic failure is not treated as
                        // manual.
                        manager.manualConnect = false;
                    }
                } else {
                    String.valueOf(result);
                }
                break;
        }
    }
}
