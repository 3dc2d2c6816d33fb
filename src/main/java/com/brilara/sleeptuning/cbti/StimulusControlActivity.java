/*
 * Runs the stimulus-control screen. It wires five clickable views to one listener class by integer
 * code and restores the fixed wake time and bedtime-reminder switch from the shared
 * "aika_cbti_prefs" file. It then fills the recommendation and stats texts. loadRecentDiary shows
 * loading messages, then either falls back to refreshSummary when nobody is signed in or asks
 * Firestore for recent diary entries, whose result goes to asynchronous listeners. refreshSummary
 * and showReminderTime both derive a bedtime from the stored average sleep time and the fixed wake
 * time through InterventionCache.computeBedtime.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.FirestoreSuccessListener;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.handlers.ReportFailureListener;

import app.torvebex.ui.BedtimeReminderToggleListener;
import app.torvebex.ui.StimulusControlClickListener;

import app.interventions.InterventionCache;

public class StimulusControlActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int DEFAULT_FLAGS = 0;

    // UI components
    public TextView recommendationText;
    public TextView statsText;
    public TextView headerText;
    public EditText wakeTimeInput;

    // Buttons
    public TextView optimizeButton;
    public TextView logButton;

    // Activity-scoped countdown timer; cancelled in onDestroy.
    public CountDownTimer countdownTimer;
    /**
     * 1,200,000 ms, which is 20 minutes.
     */
    public long countdownMillis = 1200000;
    public boolean timerRunning = false;

    @Override
    public final void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.stimulus_control_main);

        findViewById(R.id.btn_back).setOnClickListener(new StimulusControlClickListener(this, 0));

        // UI components
        recommendationText = findViewById(R.id.sleepEfficiencyText);
        statsText = findViewById(R.id.sleepScheduleText);
        headerText = findViewById(R.id.stimulusHeader);
        wakeTimeInput = findViewById(R.id.wakeTimeInput);

        // Buttons
        optimizeButton = findViewById(R.id.btnOptimize);
        logButton = findViewById(R.id.btnLog);
        TextView fifteenMinBtn = findViewById(R.id.btn15MinLog);
        View reminderBtn = findViewById(R.id.btnReminderInfo);
        // This view is optional: findViewById returns null when the inflated layout lacks the id,
        // so its listener is set only if the view is present.
        if (reminderBtn != null) {
            reminderBtn.setOnClickListener(new StimulusControlClickListener(this, 1));
        }

        // Load saved wake time
        SharedPreferences prefs = getSharedPreferences("aika_cbti_prefs", MODE_PRIVATE);
        String savedWake = prefs.getString("fixed_wake_time", "07:00");
        wakeTimeInput.setText(savedWake);

        // Bedtime reminder toggle
        final Switch reminderSwitch = findViewById(R.id.switchBedtimeReminder);
        final TextView reminderSub = findViewById(R.id.reminderSubLabel);
        // The switch state is set before its listener is attached, so restoring it does not fire
        // BedtimeReminderToggleListener.
        reminderSwitch.setChecked(prefs.getBoolean("bedtime_reminder_enabled", false));
        showReminderTime(reminderSub, prefs);
        reminderSwitch.setOnCheckedChangeListener(new BedtimeReminderToggleListener(this, prefs, reminderSub));

        // Button handlers
        optimizeButton.setOnClickListener(new StimulusControlClickListener(this, 2));
        logButton.setOnClickListener(new StimulusControlClickListener(this, 3));
        fifteenMinBtn.setOnClickListener(new StimulusControlClickListener(this, 4));

        // Load recent diary data for recommendations
        loadRecentDiary();
    }

    /** 최근 7건 일지 데이터로 추천 업데이트 */
    public final void loadRecentDiary() {
        recommendationText.setText(R.string.msg_analyzing_diary);
        statsText.setText(R.string.msg_fetching_recent_data);

        String uid = FirebaseAuth.getInstance().getUid();
        // Without a signed-in user no query is made, and the screen shows whatever SRT averages
        // are already stored locally.
        if (uid == null) {
            refreshSummary();
            return;
        }

        // Reads at most seven entries from this user's sleep_diary, newest first by the string
        // order of dateStr. The outcome arrives later on the listeners, so the loading texts set
        // above stay until then.
        FirebaseFirestore.getInstance()
                .collection("users").document(uid)
                .collection("sleep_diary")
                .orderBy("dateStr", Query.Direction.DESCENDING)
                .limit(7)
                .get()
                .addOnSuccessListener(new FirestoreSuccessListener(this, 9))
                .addOnFailureListener(new ReportFailureListener(this, 9));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A CountDownTimer keeps running after the activity is gone unless cancelled; the null
        // check covers a screen where no timer was ever created.
        if (countdownTimer != null) countdownTimer.cancel();
    }

    /** 저장된 SRT 데이터 기반 추천 표시 */
    public final void refreshSummary() {
        SharedPreferences prefs = getSharedPreferences("aika_cbti_prefs", MODE_PRIVATE);
        float lastEfficiency = prefs.getFloat("srt_avg_se", -1f);
        float lastTst = prefs.getFloat("srt_avg_tst", -1f);

        // A missing "srt_avg_se" reads as -1, which marks that no averages have been stored yet.
        if (lastEfficiency < 0) {
            recommendationText.setText(R.string.msg_recorded_sleep_data_needed);
            statsText.setText(R.string.msg_link_watch);
            return;
        }

        // 수면 효율 & 현재 설정
        int currentTst = Math.max(300, (int) lastTst);
        // currentTst above is treated as minutes and never drops below 300. A stored 270.6 casts
        // to 270 and is raised to 300, shown as 5 h 0 min; a stored 452.4 gives 452, shown as 7 h
        // 32 min.
        String fixedWake = prefs.getString("fixed_wake_time", "07:00");
        String bedtime = InterventionCache.computeBedtime(currentTst, fixedWake);

        String direction = prefs.getString("srt_direction", "maintain");
        // Any direction other than "expand" or "shrink", including the "maintain" default, uses
        // the third message.
        String advice = switch (direction) {
            case "expand" -> getString(R.string.msg_36k_per_30k_up_30k);
            case "shrink" -> getString(R.string.msg_keep_bed_time_today);
            default -> getString(R.string.msg_done_e_zw_y_re_compl_2k_i_schedul_3k);
        };

        recommendationText.setText(bedtime + " → " + fixedWake + advice);
        // The clamped time is shown as hours and minutes beside the raw average rounded, so with
        // 270.6 stored the line reads 5 and 0 next to 271.
        statsText.setText(getString(R.string.sleep_condition_fmt,
                currentTst / 60, currentTst % 60, Math.round(lastEfficiency), Math.round(lastTst)));
    }

    /** Show "Remind at HH:MM" sub-label when enabled, placeholder when off. */
    public final void showReminderTime(TextView sub, SharedPreferences prefs) {
        boolean on = prefs.getBoolean("bedtime_reminder_enabled", false);
        String fixedWake = prefs.getString("fixed_wake_time", "07:00");
        // Unlike refreshSummary, a missing average defaults to 420 here, so a bedtime can be built
        // before any sleep data exists.
        int currentTst = Math.max(300, (int) prefs.getFloat("srt_avg_tst", 420f));
        String bedtime = InterventionCache.computeBedtime(currentTst, fixedWake);
        String[] parts = bedtime.split(":");
        int bedMin;
        // Parses the "HH:MM" bedtime into minutes after midnight; an unparsable value or one
        // without a colon falls back to 420.
        try { bedMin = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]); }
        catch (Exception e) { bedMin = 420; }
        // The reminder is 30 minutes before bedtime, wrapped past midnight. Bedtime 23:00 gives
        // 1380 − 30 = 1350, "22:30"; bedtime 00:15 gives 15 − 30 = −15, and adding 1440 gives
        // 1425, "23:45".
        int remind = bedMin - 30; if (remind < 0) remind += 24 * 60;
        String remindLabel = String.format("%02d:%02d", remind / 60, remind % 60);
        if (on) {
            sub.setText(getString(R.string.reminder_daily_at, remindLabel, bedtime, fixedWake));
        } else {
            sub.setText(R.string.reminder_invite);
        }
    }

}
