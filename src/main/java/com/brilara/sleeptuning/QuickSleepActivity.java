/*
 * Runs a quick sleep session. onCreate builds a SleepFastEngine seeded from the clock, makes this
 * activity its callback and starts the "quick_sleep" mode through SleepPolicy. onProgress and
 * onFinished then update the stage label, the progress bar and the countdown. onDestroy writes a
 * summary of the session to SleepPolicy's preferences and releases the timer and engine.
 * playedSeconds holds the last elapsed value from onProgress, so that is the played time saved on
 * exit.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import epoch.SleepFastEngine;

import java.util.Locale;

import policy.SleepPolicy;
import app.task.SleepTimer;

public class QuickSleepActivity extends BaseActivity implements SleepFastEngine.Callback {
    
    public static final int DEFAULT_MODE;
    public ProgressBar progressBar;
    public TextView timeLabel, remainingLabel;
    public Button stopButton;
    public SeekBar seekBar;
    public SleepFastEngine engine;
    public SleepTimer timer;
    public long startTime;
    public int playedSeconds;

    static {
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        BrilaRaApplication.d = true;
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_quick_sleep);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeLabel = (TextView) findViewById(R.id.time_label);
        remainingLabel = (TextView) findViewById(R.id.remaining_label);
        stopButton = (Button) findViewById(R.id.quick_sleep_stop);
        // onProgress uses elapsed directly as progress, and onFinished sets 2100, so a full bar
        // means 2100 elapsed units.
        progressBar.setMax(2100);
        progressBar.setProgress(0);
        seekBar.setMax(100);
        seekBar.setProgress(65);
        seekBar.setOnSeekBarChangeListener(new SleepSeekBarListener(this, 3));
        stopButton.setOnClickListener(new ActionClickListener(this, 12));
        long seed = System.currentTimeMillis();
        // Keeps only the low 32 bits of the millisecond clock as the int seed; the same value is
        // also given to ActionDispatcher.
        int i = (int) (seed & 0xFFFFFFFFL);
        engine = new SleepFastEngine(i);
        // The callback is set before the mode starts so that progress reaches this activity.
        engine.callback = this;
        timeLabel.setText(SleepFastEngine.stageLabel(0, 0));
        SleepPolicy.startMode(this, "quick_sleep", new ActionDispatcher(this, i, 2));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BrilaRaApplication.d = false;
        long j = startTime;
        long end = System.currentTimeMillis();
        long played = playedSeconds;
        // Written with apply, which does not block onDestroy; morning_shown is set back to false
        // on every exit.
        SleepPolicy.getPreferences(this).edit()
            .putString("mode", "quick_sleep")
            .putLong("started_at", j)
            .putLong("ended_at", end)
            .putLong("played_sec", played)
            .putBoolean("morning_shown", false)
            .apply();
        if (timer != null) {
            timer.release();
            timer = null;
        }
        if (engine != null) {
            engine.stop();
            engine = null;
        }
    }

    @Override
    public final void onProgress(int elapsed, int dur, int progress, String stage) {
        playedSeconds = elapsed;
        if (timeLabel != null) timeLabel.setText(stage);
        if (progressBar != null) progressBar.setProgress(elapsed);
        // Remaining time is clamped at 0 and shown as mm:ss; for example, dur 900 and elapsed 775
        // leave 125 s, shown as "02:05".
        int remainingSec = Math.max(0, dur - elapsed);
        if (remainingLabel != null) {
            remainingLabel.setText(String.format(Locale.getDefault(), "%02d:%02d", remainingSec / 60, remainingSec % 60));
        }
    }

    @Override
    public final void onFinished() {
        if (timeLabel != null) timeLabel.setText(R.string.quick_sleep_done);
        // On finish the bar is forced full, the countdown reads 00:00 and the stop button is
        // enabled.
        if (progressBar != null) progressBar.setProgress(2100);
        if (remainingLabel != null) remainingLabel.setText("00:00");
        View button = stopButton;
        if (button != null) button.setEnabled(true);
    }
}
