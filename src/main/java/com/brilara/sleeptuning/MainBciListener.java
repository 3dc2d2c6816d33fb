package com.brilara.sleeptuning;

import android.content.Context;

import app.billing.DispatchRunnable;
import app.handlers.SwitchRunnable;
import app.task.TaskRunnable;

/**
 * The main screen's view of the headband and of the session it runs: connection states become
 * the status text and colours (SwitchRunnable kind 16), and the session controller reports the
 * running mode and recording through it.
 */
public class MainBciListener implements BciSubscriber {
    public final MainActivity activity;
    public volatile boolean active = false;
    public volatile boolean recording = false;

    public MainBciListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(String state) {
        this.activity.runOnUiThread(new SwitchRunnable(16, this.activity, state));
    }

    @Override
    public void onConnectionFailed() {
        stopConnectingTimer();
        this.activity.runOnUiThread(new SwitchRunnable(16, this.activity, "TAP_TO_RETRY"));
    }

    @Override
    public void onRetryLimitReached() {
        onConnectionFailed();
    }

    private void stopConnectingTimer() {
        DispatchRunnable timer = this.activity.pendingRunnable;
        if (timer != null) {
            this.activity.mainHandler.removeCallbacks(timer);
            this.activity.pendingRunnable = null;
        }
    }

    /**
     * Stores the running mode ("idle" when none) and whether a session is active, so the rest of
     * the app (morning page, chat button) knows a session runs.
     */
    public void saveModeState(String mode, boolean active) {
        this.active = active;
        BrilaRaApplication.sleepActive = active;
        this.activity.getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).edit()
                .putString("current_mode", mode == null ? "idle" : mode)
                .putBoolean("session_active", active)
                .apply();
    }

    /** A recording started (with a note on screen) or ended. */
    public void setRecording(boolean recording) {
        boolean started = recording && !this.recording;
        this.recording = recording;
        if (started) {
            this.activity.runOnUiThread(new TaskRunnable(this, 17));
        }
    }

    /** The session's recording has been closed; nothing runs any more. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.recording = false;
        }
    }
}
