/*
 * Refreshes a SleepSessionController's progress bar and elapsed-time label once a second. The
 * action code picks one of three modes. Each run reads the controller's public fields, updates
 * whichever views are non-null, and re-posts the same instance on the controller's uiHandler after
 * 1000 ms. The loop lasts until a mode's stop check returns early or the handler's queue is
 * cleared. startAudio and startSession clear uiHandler before posting a new task, so one start
 * replaces the loop of an earlier one.
 */
package com.brilara.sleeptuning;

import android.media.MediaPlayer;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PlaybackProgressTask
implements Runnable {
    /**
     * Chooses the mode. 0 follows a timed session from startTime, 1 follows the MediaPlayer
     * position, and any other value follows time since sessionStart.
     */
    public final int action;
    public final SleepSessionController controller;

    public PlaybackProgressTask(SleepSessionController sleepSessionController, int action) {
        this.action = action;
        this.controller = sleepSessionController;
    }

    @Override
    public final void run() {
        SleepSessionController sleepSessionController = this.controller;
        switch (this.action) {
            default: {
                // This mode keeps looping only while a program is active and a countdown timer or
                // a media player exists. Once both are gone the task stops re-posting.
                if (sleepSessionController.activeProgram == null) return;
                if (sleepSessionController.countdownTimer == null) {
                    MediaPlayer mediaPlayer = sleepSessionController.mediaPlayer;
                    if (mediaPlayer == null) {
                        return;
                    }
                }
                // Elapsed milliseconds since sessionStart. The bar gets whole seconds: 61,500 ms
                // sets progress 61 and the label "01:01".
                long curPos = System.currentTimeMillis() - sleepSessionController.sessionStart;
                ProgressBar seekBar = sleepSessionController.seekBar;
                if (seekBar != null) {
                    seekBar.setProgress((int) (curPos / 1000L));
                }
                TextView elapsedLabel = sleepSessionController.elapsedLabel;
                if (elapsedLabel != null) {
                    elapsedLabel.setText(SleepSessionController.formatTime((int) curPos));
                }
                SleepSessionController.updateCountdown(sleepSessionController);
                sleepSessionController.uiHandler.postDelayed(this, 1000L);
                return;
            }
            case 1: {
                try {
                    MediaPlayer mediaPlayer = sleepSessionController.mediaPlayer;
                    // Positions here are in milliseconds, which matches the bar max that
                    // startAudio sets to the track duration. While playback is paused the views
                    // are left alone, but the loop still re-posts.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        ProgressBar seekBar = sleepSessionController.seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(sleepSessionController.mediaPlayer.getCurrentPosition());
                        }
                        TextView elapsedLabel = sleepSessionController.elapsedLabel;
                        if (elapsedLabel != null) {
                            elapsedLabel.setText(SleepSessionController.formatTime(sleepSessionController.mediaPlayer.getCurrentPosition()));
                        }
                    }
                }
                catch (IllegalStateException illegalStateException) {
                    // The player throws here if it was released or is in an invalid state.
                    // Returning ends the loop without re-posting.
                    return;
                }
                sleepSessionController.uiHandler.postDelayed(this, 1000L);
                return;
            }
            case 0: {
                // The loop ends once stopAll clears running.
                if (sleepSessionController.running) {
                    long curPos = System.currentTimeMillis() - sleepSessionController.startTime;
                    int pos = (int) (curPos / 1000L);
                    ProgressBar seekBar = sleepSessionController.seekBar;
                    if (seekBar != null) {
                        // Clamped so the bar never passes its max. With maxSeconds 1800, a tick at
                        // 2000 s sets 1800, while the label still shows the full elapsed time.
                        seekBar.setProgress(Math.min(pos, sleepSessionController.maxSeconds));
                    }
                    TextView elapsedLabel = sleepSessionController.elapsedLabel;
                    if (elapsedLabel != null) {
                        elapsedLabel.setText(SleepSessionController.formatTime((int) curPos));
                    }
                    SleepSessionController.updateCountdown(sleepSessionController);
                    sleepSessionController.uiHandler.postDelayed(this, 1000L);
                }
                return;
            }
        }
    }
}
