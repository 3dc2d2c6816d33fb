package com.brilara.sleeptuning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Kind 0 listens on the main screen for the neural service's ACTION_SESSION_AUTO_STOP (a timed
 * session ended while no session controller was listening) and resets the session views.
 */
public final class ActionBroadcastReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public ActionBroadcastReceiver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !NeuralForegroundService.ACTION_SESSION_AUTO_STOP.equals(intent.getAction())) {
            return;
        }
        SleepSessionController controller = this.activity.tuningController;
        if (controller != null && (controller.running || controller.activeProgram != null)) {
            this.activity.runOnUiThread(new SleepSessionRunnable(controller, 2));
        }
    }
}
