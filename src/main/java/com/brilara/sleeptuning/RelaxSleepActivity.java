/*
 * Runs a relax-sleep session screen. onCreate wires the views, seeds a SleepFastEngine from the
 * clock, registers itself as the engine's callback and then hands control to
 * SleepPolicy.startMode. The engine reports back through onProgress and onFinished. These update
 * the stage label, the progress bar and a countdown, and onProgress also records the seconds
 * played. onDestroy writes the session's start, end and played seconds to the policy preferences,
 * then stops the timer and releases the engine.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import epoch.SleepFastEngine;

import java.util.Locale;

import app.task.SleepTimer;
import policy.SleepPolicy;

public class RelaxSleepActivity extends BaseActivity implements SleepFastEngine.Callback {

    public static final int INITIAL_STATE = 0;

    public SleepFastEngine engine;
    public SleepTimer timer;
    public ProgressBar progressBar;
    public SeekBar seekBar;
    public TextView statusText;
    public TextView timeText;
    public Button startButton;
    public long startTime;
    /**
     * Last progress value the engine reported. It is saved as played_sec when the activity is
     * destroyed, so it stays 0 if no progress ever arrived.
     */
    public int playedSeconds = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true for the activity's lifetime; onDestroy sets it back to false.
        BrilaRaApplication.d = true;
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_relax_branded);

        progressBar = findViewById(R.id.progress_bar);
        seekBar = findViewById(R.id.seek_bar);
        statusText = findViewById(R.id.status_text);
        timeText = findViewById(R.id.time_text);
        startButton = findViewById(R.id.start_button);

        // The bar counts seconds up to 35 × 60 = 2100, and onFinished fills it to that same value.
        progressBar.setMax(35 * 60);
        progressBar.setProgress(0);
        seekBar.setMax(100);
        seekBar.setProgress(65);

        seekBar.setOnSeekBarChangeListener(new SleepSeekBarListener(this, 4));
        startButton.setOnClickListener(new ActionClickListener(this, 13));

        // Keeps the low 32 bits of the clock, so the seed can be negative. The same value goes to
        // the engine and to the dispatcher below.
        int baseSeed = (int) (System.currentTimeMillis() & 0xffffffffL);
        engine = new SleepFastEngine(baseSeed);
        // The engine reaches onProgress and onFinished only through this field, so updates start
        // only once it is set.
        engine.callback = this;
        statusText.setText(SleepFastEngine.stageLabel(1, 0));

        SleepPolicy.startMode(this, "relax_sleep", new ActionDispatcher(this, baseSeed, 3));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BrilaRaApplication.d = false;
        long started = startTime;
        long ended = System.currentTimeMillis();
        long played = playedSeconds;
        // Each save resets morning_shown to false, and apply writes the edit asynchronously.
        SleepPolicy.getPreferences(this).edit()
                .putString("mode", "relax_sleep")
                .putLong("started_at", started)
                .putLong("ended_at", ended)
                .putLong("played_sec", played)
                .putBoolean("morning_shown", false)
                .apply();
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    @Override
    public final void onProgress(int progressSeconds, int durationSeconds, int stageNumber, String stageLabel) {
        playedSeconds = progressSeconds;
        if (statusText != null) statusText.setText(stageLabel);
        if (progressBar != null) progressBar.setProgress(progressSeconds);
        if (timeText != null) {
            // Remaining time is clamped at zero. For example, duration 2100 and progress 1985
            // leave 115 s, which is shown as 01:55.
            int totalSeconds = Math.max(0, durationSeconds - progressSeconds);
            timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", totalSeconds / 60, totalSeconds % 60));
        }
    }

    @Override
    public final void onFinished() {
        if (statusText != null) statusText.setText(R.string.engine_finished);
        if (progressBar != null) progressBar.setProgress(35 * 60);
        if (timeText != null) timeText.setText("00:00");
        if (startButton != null) startButton.setEnabled(true);
    }
}
