/*
 * Runs one timed sleep session on screen. onCreate reads the product id, title and engine type
 * from the intent and sets up the views. It then seeds a SleepFastEngine from the clock, registers
 * this activity as the engine's callback and hands off to SleepPolicy.startMode. The engine
 * reports back through onProgress and onFinished, which update the stage label, progress bar and
 * countdown. playedSec keeps the last reported value. onDestroy clears the app-wide session flag,
 * saves a session record to the SleepPolicy preferences, and stops the timer and engine.
 */
package com.brilara.sleeptuning;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import policy.SleepPolicy;
import app.task.SleepTimer;
import epoch.SleepFastEngine;

import java.util.Locale;

/**
 * Runs a SleepFastEngine session, mirrors its progress callbacks into the views and writes a
 * session record when the screen is destroyed.
 */
public class AkpSleepActivity extends BaseActivity implements SleepFastEngine.Callback {

    public static final int INITIAL_STATE = 0;

    public SleepFastEngine engine;
    public SleepTimer timer;

    public String productId;
    public int engineType;
    public long startedAt;
    /**
     * Holds the fullMinutes value from the most recent onProgress call; onDestroy widens it to
     * long and saves it as played_sec.
     */
    public int playedSec;

    public TextView stageText;
    public TextView timerText;
    public ProgressBar progressBar;
    public SeekBar seekBar;
    public Button actionButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks a sleep session as running while this screen is alive.
        BrilaRaApplication.sleepSessionActive = true;
        startedAt = System.currentTimeMillis();

        setContentView(R.layout.activity_akp_sleep);

        productId = getIntent().getStringExtra("product_id");
        String title = getIntent().getStringExtra("title");
        engineType = getIntent().getIntExtra("engine_type", 0);

        // Fallbacks for a missing extra: product id "calm", and a title equal to the product id.
        if (productId == null) productId = "calm";
        if (title == null) title = productId;

        TextView titleText = findViewById(R.id.title_text);
        progressBar = findViewById(R.id.progress_bar);
        seekBar = findViewById(R.id.volume_seekbar);
        stageText = findViewById(R.id.stage_text);
        timerText = findViewById(R.id.timer_text);
        actionButton = findViewById(R.id.btn_action);

        titleText.setText(title);
        // 2100 is the same value onFinished writes, so the bar reads full only at that point;
        // onProgress sets progress straight from fullMinutes.
        progressBar.setMax(2100);
        progressBar.setProgress(0);

        seekBar.setMax(100);
        // The volume slider runs from 0 to 100 and starts at 65.
        seekBar.setProgress(65);
        seekBar.setOnSeekBarChangeListener(new SleepSeekBarListener(this, 0));

        actionButton.setOnClickListener(new ActionClickListener(this, 4));

        // Keeps the low 32 bits of the clock, so the int can be negative. The same seed goes to
        // the engine and to the ActionDispatcher below.
        int seed = (int) (System.currentTimeMillis() & 0xffffffffL);
        engine = new SleepFastEngine(seed);
        // The callback is set before startMode runs, so any reports that startMode triggers reach
        // this activity.
        engine.callback = this;
        stageText.setText(SleepFastEngine.stageLabel(engineType, 0));

        SleepPolicy.startMode(this, productId, new ActionDispatcher(this, seed, 0));
    }

    @Override
    public final void onProgress(int fullMinutes, int totalMinutes, int percent, String stageLabelText) {
        playedSec = fullMinutes;

        if (stageText != null) stageText.setText(stageLabelText);
        if (progressBar != null) progressBar.setProgress(fullMinutes);
        if (timerText != null) {
            // The remaining value is clamped at 0 and split by /60 and %60. Example: total 1800,
            // full 1500 gives left 300, shown as "05:00".
            int left = Math.max(0, totalMinutes - fullMinutes);
            timerText.setText(String.format(Locale.getDefault(), "%02d:%02d", left / 60, left % 60));
        }
    }

    @Override
    public final void onFinished() {
        // The end state sets the bar to its 2100 maximum and the timer to "00:00", and re-enables
        // the action button.
        if (stageText != null) stageText.setText(R.string.ikn_muon_nang);
        if (progressBar != null) progressBar.setProgress(2100);
        if (timerText != null) timerText.setText("00:00");
        if (actionButton != null) actionButton.setEnabled(true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BrilaRaApplication.sleepSessionActive = false;

        // Uses "akp" when productId is null; productId is normally set to a non-null default in
        // onCreate.
        String currentMode = productId == null ? "akp" : productId;
        // apply() writes in the background. morning_shown is reset to false for every saved
        // session.
        SleepPolicy.getPreferences(this).edit()
                .putString("mode", currentMode)
                .putLong("started_at", startedAt)
                .putLong("ended_at", System.currentTimeMillis())
                .putLong("played_sec", playedSec)
                .putBoolean("morning_shown", false)
                .apply();

        // Each object is null-checked, released, then cleared, so destroy also works when one of
        // them was never created.
        if (timer != null) {
            timer.release();
            timer = null;
        }
        if (engine != null) {
            engine.stop();
            engine = null;
        }
    }
}
