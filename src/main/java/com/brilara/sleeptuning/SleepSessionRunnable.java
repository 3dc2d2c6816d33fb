/*
 * Performs one of three actions on a SleepSessionController, chosen by the action code, and
 * touches views, so it runs on the main thread. Action 0 shows a non-cancelable timeout dialog
 * whose confirm button goes to DialogClickListener. Action 1 ends a completed session: it releases
 * the player, clears the end time and program, drops queued UI callbacks and resets the service.
 * Any other action performs a fuller stop that also releases the countdown timer, clears both
 * handlers, resets the seek bar and labels, and stores the idle state and stops recording through
 * the session manager.
 */
package com.brilara.sleeptuning;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

public final class SleepSessionRunnable implements java.lang.Runnable {

    public final SleepSessionController session;
    public final int action;

    public SleepSessionRunnable(SleepSessionController session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                SleepSessionController self = this.session;
                try {
                    // Because the dialog is not cancelable, back presses and outside taps do not
                    // close it.
                    android.app.Dialog dialog = new android.app.AlertDialog.Builder(self.activity)
                            .setTitle(R.string.sleep_music_session_timeout_title)
                            .setMessage(R.string.sleep_music_session_timeout_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.sleep_music_session_confirm,
                                    new DialogClickListener(self, 0))
                            .create();
                    // getWindow() can return null. The flags are added before show() so they apply
                    // when the window first appears.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().addFlags(0x00280080);
                    }
                    dialog.show();
                } catch (Exception e) {
                    // A failure to build or show the dialog is logged and not rethrown.
                    Log.e("Aika_Sleep", "onSessionAlarmFired 弹窗失败", e);
                }
                return;
            }
            case 1: {
                SleepSessionController self = this.session;
                self.endTime = 0L;
                Toast.makeText(self.activity, R.string.sleep_music_session_complete,
                        Toast.LENGTH_LONG).show();
                // The busy marker is released together with the player, and only when a player
                // exists.
                if (self.mediaPlayer != null) {
                    AnalyticsLogger.releaseBusy();
                    self.mediaPlayer.release();
                    self.mediaPlayer = null;
                }
                // refreshUi runs after the player reference is cleared, so it sees the stopped
                // state.
                self.refreshUi();
                self.activeProgram = null;
                // A null token removes every pending callback and message on uiHandler.
                self.uiHandler.removeCallbacksAndMessages(null);
                if (self.endTimeLabel != null) {
                    self.endTimeLabel.setVisibility(View.GONE);
                }
                self.resetService();
                return;
            }
            default: {
                SleepSessionController self = this.session;
                try {
                    if (self.stopButton != null) {
                        self.stopButton.setActive(false);
                    }
                    if (self.countdownTimer != null) {
                        self.countdownTimer.release();
                        self.countdownTimer = null;
                    }
                    if (self.mediaPlayer != null) {
                        AnalyticsLogger.releaseBusy();
                        self.mediaPlayer.release();
                        self.mediaPlayer = null;
                    }
                    self.refreshUi();
                } catch (Exception ex) {
                    // If cleanup throws partway, both references are still nulled. The handler
                    // clearing and state resets below run either way because they sit outside the
                    // try.
                    Log.e("Aika_Sleep", "onServiceAutoStop 音频清理异常", ex);
                    self.countdownTimer = null;
                    self.mediaPlayer = null;
                }
                self.uiHandler.removeCallbacksAndMessages(null);
                self.timerHandler.removeCallbacksAndMessages(null);
                if (self.seekBar != null) {
                    self.seekBar.setProgress(0);
                }
                if (self.elapsedLabel != null) {
                    self.elapsedLabel.setText("00:00");
                }
                if (self.endTimeLabel != null) {
                    self.endTimeLabel.setVisibility(View.GONE);
                }
                self.endTime = 0L;
                self.activeProgram = null;
                // Action 1 leaves running and loopEnabled untouched, while this path clears both.
                self.running = false;
                self.loopEnabled = false;
                Toast.makeText(self.activity, R.string.sleep_music_session_complete,
                        Toast.LENGTH_LONG).show();
                MainBciListener mgr = self.sessionManager;
                mgr.saveModeState("idle", false);
                mgr.setRecording(false);
            }
        }
    }
}
