/*
 * Shows the sleep diary for the most recent monitoring night, built entirely from values cached in
 * the "aika_prefs" shared preferences. onCreate binds the views and attaches the back, edit and
 * rating listeners. It builds a DiaryEntry only when the availability flag is set and the cached
 * report is at most two days old. Otherwise it shows the empty panel and hides the data panel and
 * edit button. When an entry exists, its times and derived figures fill the data panel, and three
 * extra metrics come from the same preferences with "--" as the fallback.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepSeekBarListener;
import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.torvebex.ui.DiaryEntry;
import app.torvebex.ui.DiarySaveListener;

public class SleepDiaryActivity extends BaseActivity {

    /**
     * Indexed by rating − 1, so ratings 1 to 10 map to entries 0 to 9.
     */
    public static final String[] RATING_LABELS = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
    };

    public TextView dateText;
    public View emptyPanel;
    public View dataPanel;
    public View editButton;
    public TextView startTimeText;
    public TextView sleepOnsetText;
    public TextView endTimeText;
    public TextView totalSleepText;
    public TextView durationText;
    public TextView awakeText;
    public TextView efficiencyText;
    public TextView arousalText;
    public TextView wasoText;
    public TextView clasCountText;
    public TextView snoreMaxText;
    public TextView postureText;
    public SeekBar ratingSeekBar;
    public TextView ratingValueText;

    /**
     * Null means no recent monitoring data, and it decides which panel onCreate shows.
     */
    public DiaryEntry diary;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_diary);

        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        findViewById(R.id.back).setOnClickListener(new DiarySaveListener(this, 0));

        dateText = findViewById(R.id.date_text);
        emptyPanel = findViewById(R.id.empty_panel);
        dataPanel = findViewById(R.id.data_panel);
        editButton = findViewById(R.id.edit_button);
        startTimeText = findViewById(R.id.start_time_text);
        sleepOnsetText = findViewById(R.id.sleep_onset_text);
        endTimeText = findViewById(R.id.end_time_text);
        totalSleepText = findViewById(R.id.total_sleep_text);
        durationText = findViewById(R.id.duration_text);
        awakeText = findViewById(R.id.awake_text);
        efficiencyText = findViewById(R.id.efficiency_text);
        arousalText = findViewById(R.id.arousal_text);
        wasoText = findViewById(R.id.waso_text);
        clasCountText = findViewById(R.id.clas_count_text);
        snoreMaxText = findViewById(R.id.snore_max_text);
        postureText = findViewById(R.id.posture_text);
        ratingSeekBar = findViewById(R.id.rating_seekbar);
        ratingValueText = findViewById(R.id.rating_value_text);

        ratingSeekBar.setOnSeekBarChangeListener(new SleepSeekBarListener(this, 5));
        editButton.setOnClickListener(new DiarySaveListener(this, 1));

        // Use the last BCI monitoring result if it is at most two days old
        final SharedPreferences prefs = getSharedPreferences("aika_prefs", MODE_PRIVATE);
        // A missing timestamp defaults to 0, so a set flag with no report time always counts as
        // stale. Two days is 172,800,000 ms.
        boolean hasBci = prefs.getBoolean("last_bci_available", false);
        if (hasBci) {
            long reportTs = prefs.getLong("last_report_ts", 0L);
            long twoDaysMs = 2L * 24 * 60 * 60 * 1000;
            if (System.currentTimeMillis() - reportTs > twoDaysMs) {
                hasBci = false;
            }
        }
        if (hasBci) {
            // moduleWeek is loaded from last_arousal_count and wakeCount from last_waso_min. The
            // display code below reads them back under those names.
            diary = new DiaryEntry();
            diary.bedTime = prefs.getString("last_start_time", "");
            diary.wakeTime = prefs.getString("last_end_time", "");
            int solMin = prefs.getInt("last_sol_min", 0);
            diary.moduleWeek = prefs.getInt("last_arousal_count", 0);
            diary.wakeCount = prefs.getInt("last_waso_min", 0);
            if (!diary.bedTime.isEmpty() && solMin > 0) {
                // bedTime is split as HH:mm. A value without a colon, or one that fails to parse,
                // leaves bedMinutes at 0, so onset becomes solMin minutes after midnight.
                String[] parts = diary.bedTime.split(":");
                int bedMinutes = 0;
                try { bedMinutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]); } catch (Exception ignored) {}
                int onsetMinutes = bedMinutes + solMin;
                // Wraps once past midnight. Bed at 23:40 (1420) plus a 35-minute latency gives
                // 1455, which becomes 15 and is shown as 00:15.
                if (onsetMinutes >= 24 * 60) onsetMinutes -= 24 * 60;
                diary.onsetTime = String.format(Locale.getDefault(), "%02d:%02d", onsetMinutes / 60, onsetMinutes % 60);
            }
            // Rating 0 means unrated, so the seek-bar block further down is skipped for these
            // entries.
            diary.rating = 0;
            // completed and synced hold the late-caffeine and late-alcohol flags.
            diary.completed = prefs.getBoolean("last_caffeine_late", false);
            diary.synced = prefs.getBoolean("last_alcohol_late", false);
            // Use report's own date, not today's
            diary.dateStr = prefs.getString("last_report_date",
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            // recordedAt is the time this screen opened, not the report's time.
            diary.recordedAt = Timestamp.now();
            diary.notes = "bci_auto";
        } else {
            diary = null;
        }

        if (diary != null) {
            emptyPanel.setVisibility(View.GONE);
            dataPanel.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            dateText.setText(diary.dateStr);

            // Empty times are shown as --:--.
            startTimeText.setText(diary.bedTime.isEmpty() ? "--:--" : diary.bedTime);
            sleepOnsetText.setText(diary.onsetTime.isEmpty() ? "--:--" : diary.onsetTime);
            endTimeText.setText(diary.wakeTime.isEmpty() ? "--:--" : diary.wakeTime);
            totalSleepText.setText(diary.timeInBedText());
            // Minutes from bed time to sleep onset, computed by DiaryEntry.minutesBetween.
            durationText.setText(getString(R.string.sleep_diary_history_minutes,
                    DiaryEntry.minutesBetween(diary.bedTime, diary.onsetTime)));
            awakeText.setText(diary.asleepText());
            efficiencyText.setText(diary.efficiencyPercent() + "%");
            arousalText.setText(String.valueOf(diary.moduleWeek));
            wasoText.setText(getString(R.string.sleep_diary_history_minutes, diary.wakeCount));

            // BCI metrics saved from the last monitoring report
            final SharedPreferences statPrefs = getSharedPreferences("aika_prefs", MODE_PRIVATE);
            final HashMap<String, String> bci = new HashMap<>();
            if (statPrefs.getBoolean("last_bci_available", false)) {
                bci.put("score", String.valueOf(statPrefs.getInt("last_score", 0)));
                bci.put("deepMin", statPrefs.getInt("last_deep_min", 0) + " 分钟");
                bci.put("remMin", statPrefs.getInt("last_rem_min", 0) + " 分钟");
                bci.put("lightMin", statPrefs.getInt("last_light_min", 0) + " 分钟");
                bci.put("solMin", statPrefs.getInt("last_sol_min", 0) + " 分钟");
                bci.put("arousals", String.valueOf(statPrefs.getInt("last_arousal_count", 0)));
                bci.put("wasoMin", statPrefs.getInt("last_waso_min", 0) + " 分钟");
                bci.put("effPct", statPrefs.getInt("last_eff_pct", 0) + "%");
                bci.put("clasCount", String.valueOf(statPrefs.getInt("last_clas_count", 0)));
                bci.put("snoreMax", statPrefs.getInt("last_snore_max_db", 0) + " dB");
                bci.put("snoreAvg", statPrefs.getInt("last_snore_avg_db", 0) + " dB");
                bci.put("snoreDur", statPrefs.getInt("last_snore_duration_min", 0) + " 分钟");
                // −1 marks a missing posture figure; a value of 37.6 rounds to 38.
                float supine = statPrefs.getFloat("last_posture_supine_pct", -1f);
                if (supine >= 0) bci.put("postureSupine", Math.round(supine) + "% 仰卧");
            }
            // Keys absent from the map fall back to --.
            clasCountText.setText(bci.getOrDefault("clasCount", "--"));
            snoreMaxText.setText(bci.getOrDefault("snoreMax", "--"));
            postureText.setText(bci.getOrDefault("postureSupine", "--"));

            final int rating = diary.rating;
            // Only ratings 1 to 10 touch the seek bar, whose progress is zero-based: rating 7 sets
            // progress 6 and label "7".
            if (rating > 0 && rating <= 10) {
                ratingSeekBar.setProgress(rating - 1);
                ratingValueText.setText(RATING_LABELS[diary.rating - 1]);
            }
        } else {
            emptyPanel.setVisibility(View.VISIBLE);
            dataPanel.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
    }
}
