/*
 * Runs a timed sleep session screen. onCreate sets the app-wide sleep flag, builds the layout,
 * seeds a SleepFastEngine with the current time, registers this activity as its callback and
 * starts the mode through SleepPolicy. The engine's onProgress calls drive the bar, the status
 * text and a remaining-time countdown, and onFinished sets them to their end values and enables
 * the action button. onDestroy clears the flag, stores a session summary in preferences and
 * releases the player and the engine.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import epoch.SleepFastEngine;

import policy.SleepPolicy;
import app.task.SleepTimer;

import java.util.Locale;

/**
 * Screen that runs a SleepFastEngine and mirrors its progress callbacks into the progress bar,
 * the status line and a countdown.
 */
public class NightOwlSleepActivity
        extends BaseActivity
        implements SleepFastEngine.Callback {

    public static final int INITIAL_STATE = 0;

    public ProgressBar progressBar;
    public SeekBar seekBar;
    public TextView statusText;
    public TextView timeText;
    public Button actionButton;

    public SleepFastEngine sessionEngine;
    public SleepTimer soundPlayer;

    /**
     * Wall-clock start time, kept so that onDestroy can save it as started_at next to ended_at.
     */
    public long startTimeMillis = 0;
    /**
     * Holds the last elapsed value the engine reported. It is saved as played_sec, so it reflects
     * the last callback and not the wall time between start and end.
     */
    public int elapsedSeconds = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrilaRaApplication.sleepActive = true;
        startTimeMillis = System.currentTimeMillis();

        setContentView(R.layout.activity_night_owl_sleep);

        progressBar = findViewById(R.id.prog);
        seekBar = findViewById(R.id.volume);
        statusText = findViewById(R.id.t_top);
        timeText = findViewById(R.id.t_time);
        actionButton = findViewById(R.id.btn_action);

        // Progress is set directly from elapsed seconds, so a max of 2100 stands for a 35-minute
        // total. onFinished sets the same value to fill the bar.
        progressBar.setMax(2100);
        progressBar.setProgress(0);

        seekBar.setMax(100);
        seekBar.setProgress(65);
        seekBar.setOnSeekBarChangeListener(
                new SleepSeekBarListener(this, 2)
        );

        actionButton.setOnClickListener(
                new ActionClickListener(this, 11)
        );

        // The cast keeps the low 32 bits of the milliseconds, so the seed can be negative. The
        // same seed goes to both the engine and the dispatcher.
        int sessionSeed = (int) System.currentTimeMillis();
        sessionEngine = new SleepFastEngine(sessionSeed);
        sessionEngine.callback = this;
        // Shows the stage-0 label before the first progress callback arrives.
        statusText.setText(SleepFastEngine.stageLabel(2, 0));

        SleepPolicy.startMode(this, "night_owl_sleep",
                new ActionDispatcher(this, sessionSeed, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BrilaRaApplication.sleepActive = false;

        // apply() writes in the background. Storing morning_shown as false together with the
        // timestamps and played seconds marks this session as not yet shown.
        SleepPolicy.getPreferences(this).edit()
                .putString("mode", "night_owl")
                .putLong("started_at", startTimeMillis)
                .putLong("ended_at", System.currentTimeMillis())
                .putLong("played_sec", elapsedSeconds)
                .putBoolean("morning_shown", false)
                .apply();

        // Both references are nulled after release, so a repeated teardown skips them.
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        if (sessionEngine != null) {
            sessionEngine.stop();
            sessionEngine = null;
        }
    }

    @Override
    public final void onProgress(int elapsedSec, int totalSec,
                           int stage, String stageLabel) {
        elapsedSeconds = elapsedSec;

        if (statusText != null) {
            statusText.setText(stageLabel);
        }

        if (progressBar != null) {
            progressBar.setProgress(elapsedSec);
        }

        if (timeText != null) {
            // The value is clamped at zero so an overshoot reads 00:00. For example, totalSec 2100
            // and elapsedSec 1835 leave 265, which is shown as "04:25".
            int remaining = Math.max(0, totalSec - elapsedSec);
            timeText.setText(String.format(
                    Locale.getDefault(), "%02d:%02d",
                    remaining / 60, remaining % 60
            ));
        }
    }

    @Override
    public final void onFinished() {
        if (statusText != null) {
            statusText.setText(R.string.sf_done);
        }

        if (progressBar != null) {
            // Fills the bar regardless of the last elapsed value reported.
            progressBar.setProgress(2100);
        }

        if (timeText != null) {
            timeText.setText("00:00");
        }

        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
    }
}
