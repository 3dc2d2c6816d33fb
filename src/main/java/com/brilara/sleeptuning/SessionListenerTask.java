/*
 * Passes a service event to the SleepSessionController behind a StatusCallbackListener by running
 * a SleepSessionRunnable on that controller's activity UI thread. Kind 0 passes 2 to it; any other
 * kind passes 0. Errors are logged under Neural_Service instead of being thrown back to whatever
 * ran this task.
 */
package com.brilara.sleeptuning;

import util.ErrorLogger;

public final class SessionListenerTask implements Runnable {
    public final int previousState;
    public final StatusCallbackListener listener;

    public SessionListenerTask(StatusCallbackListener statusCallbackListener, int state) {
        previousState = state;
        listener = statusCallbackListener;
    }

    @Override
    public final void run() {
        StatusCallbackListener listener = this.listener;
        switch (previousState) {
            case 0: {
                int mode = NeuralForegroundService.MODE_DEFAULT;
                try {
                    // A null owner or activity throws here and is caught like any other failure.
                    SleepSessionController sleepSessionController = listener.owner;
                    // When this already runs on the activity's UI thread, runOnUiThread runs the
                    // runnable at once, so its exceptions reach this catch; otherwise only the
                    // queuing is guarded.
                    sleepSessionController.activity.runOnUiThread(
                        new SleepSessionRunnable(sleepSessionController, 2));
                } catch (Exception e) {
                    ErrorLogger.logExceptionMessage(e,
                        new StringBuilder("stopAllAudioEngines: sessionAutoStopListener \u5f02\u5e38: "),
                        "Neural_Service");
                }
                return;
            }
            default: {
                int mode = NeuralForegroundService.MODE_DEFAULT;
                try {
                    SleepSessionController sleepSessionController = listener.owner;
                    sleepSessionController.activity.runOnUiThread(
                        new SleepSessionRunnable(sleepSessionController, 0));
                } catch (Exception e) {
                    ErrorLogger.logExceptionMessage(e,
                        new StringBuilder("sessionAlarmListener \u56de\u8c03\u5f02\u5e38: "),
                        "Neural_Service");
                }
                return;
            }
        }
    }
}
