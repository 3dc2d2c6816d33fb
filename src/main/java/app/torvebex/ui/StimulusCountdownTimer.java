/*
 * Runs the wind-down countdown shown in the activity header, ticking once per second. Each tick
 * writes the remaining time back to the activity, so a pause can resume from it, and shows it as
 * mm:ss. Finishing shows the done texts, clears the running flag and resets the duration to twenty
 * minutes for the next start.
 */
package app.torvebex.ui;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;

public final class StimulusCountdownTimer extends CountDownTimer {
    public final StimulusControlActivity activity;

    public StimulusCountdownTimer(StimulusControlActivity stimulusControlActivity, long millisInFuture) {
        // The 1000 ms interval gives one header update per second.
        super(millisInFuture, 1000L);
        this.activity = stimulusControlActivity;
    }

    @Override
    public final void onFinish() {
        StimulusControlActivity stimulusControlActivity = this.activity;
        stimulusControlActivity.headerText.setText(R.string.stimulus_wind_down);
        stimulusControlActivity.headerText.setTextColor(Color.parseColor("#FF4444"));
        stimulusControlActivity.timerRunning = false;
        stimulusControlActivity.optimizeButton.setText(R.string.stimulus_timer_done);
        // Reset so the next start runs the full 1200000 ms, twenty minutes.
        stimulusControlActivity.countdownMillis = 1200000L;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        StimulusControlActivity stimulusControlActivity = this.activity;
        stimulusControlActivity.countdownMillis = millisUntilFinished;
        long secondsLeft = millisUntilFinished / 1000L;
        TextView headerText = stimulusControlActivity.headerText;
        headerText.setText(String.format("%02d:%02d", new Object[]{Long.valueOf(secondsLeft / 60L), Long.valueOf(secondsLeft % 60L)}));
        // Under one minute the text turns red; for example, 59999 ms gives 59 seconds and shows
        // "00:59" in red.
        if (secondsLeft < 60) {
            stimulusControlActivity.headerText.setTextColor(Color.parseColor("#FF6B6B"));
        }
    }
}
