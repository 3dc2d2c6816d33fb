package com.brilara.sleeptuning;

import android.content.Intent;
import android.view.View;

import app.billing.DispatchRunnable;

/**
 * Taps on the main screen, by kind: 0 the session button (ends the running programme, otherwise
 * opens the programme panel), 1 the screen itself (clears the tap hint), 2 the upgrade overlay's
 * upgrade button, 3 its dismiss text, 4 the headband indicator (connects the headband).
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                SleepSessionController controller = activity.tuningController;
                if (controller != null && controller.activeProgram != null) {
                    controller.endActive();
                } else {
                    activity.sleepPanel.rebuildList();
                }
                return;
            }
            case 1:
                new BleConnectCallback(activity, 1).run();
                return;
            case 2:
                activity.hideOverlay();
                activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                return;
            case 3:
                activity.hideOverlay();
                return;
            default: {
                BleReconnectManager manager = activity.bleConnector;
                if (BleReconnectManager.isConnected2()) {
                    manager.postStatus("STABLE");
                    return;
                }
                // A fresh manual attempt: its own 40 s window and a "connecting Ns" counter that
                // runs until the connection is stable or fails.
                manager.connectStartTime = System.currentTimeMillis();
                manager.timeoutFired = false;
                manager.retryCount = 0;
                if (activity.pendingRunnable == null) {
                    activity.tickCount = 0;
                    activity.pendingRunnable = new DispatchRunnable(activity, 23);
                    activity.mainHandler.postDelayed(activity.pendingRunnable, 1000L);
                }
                manager.startReconnect(activity);
                return;
            }
        }
    }
}
