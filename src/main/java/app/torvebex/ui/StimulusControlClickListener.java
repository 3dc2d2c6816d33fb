/*
 * One click listener shared by several buttons of the stimulus control screen, choosing its
 * behavior from the action code given at construction. Code 0 closes the screen, 1 confirms the
 * diary save and reloads the recent diary, 2 starts or pauses the wind-down countdown, and 3
 * resets it to twenty minutes. Any other code validates and saves the fixed wake time. Timer state
 * lives in the activity's timerRunning, countdownTimer and countdownMillis fields, which
 * StimulusCountdownTimer also updates, so a pause keeps the remaining time and the next start
 * resumes from it.
 */
package app.torvebex.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import app.compat.ViewStringUtils;

import java.util.HashMap;

public final class StimulusControlClickListener implements View.OnClickListener {
    /**
     * Values 0 to 3 select a fixed action; every other value falls through to the wake time save.
     */
    public final int action;
    public final StimulusControlActivity activity;

    public StimulusControlClickListener(StimulusControlActivity activity, int id) {
        this.action = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        StimulusControlActivity activity = this.activity;
        switch (action) {
            case 0:
                int closeFlags = StimulusControlActivity.DEFAULT_FLAGS;
                activity.finish();
                return;
            case 1:
                int saveFlags = StimulusControlActivity.DEFAULT_FLAGS;
                Toast.makeText(activity, R.string.stimulus_diary_saved, Toast.LENGTH_SHORT).show();
                activity.loadRecentDiary();
                return;
            case 2:
                // Pausing cancels ticks, and countdownMillis keeps the last value written by
                // onTick, so nothing is lost.
                if (activity.timerRunning) {
                    CountDownTimer runningTimer = activity.countdownTimer;
                    if (runningTimer != null) {
                        runningTimer.cancel();
                    }
                    activity.timerRunning = false;
                    activity.optimizeButton.setText(R.string.wind_down_start);
                } else {
                    activity.timerRunning = true;
                    activity.optimizeButton.setText(R.string.wind_down_pause);
                    // A new timer is built on each start because its length is fixed at
                    // construction; this one begins from the remaining countdownMillis.
                    activity.countdownTimer = new StimulusCountdownTimer(activity, activity.countdownMillis).start();
                }
                return;
            case 3:
                CountDownTimer currentTimer = activity.countdownTimer;
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                activity.timerRunning = false;
                // 1200000 ms is 1200 seconds, twenty minutes.
                activity.countdownMillis = 1200000L;
                activity.optimizeButton.setText(R.string.wind_down_start);
                // 1200000 / 1000 = 1200 seconds; 1200 / 60 = 20 and 1200 % 60 = 0, so the header
                // reads "20:00".
                long j = activity.countdownMillis / 1000;
                TextView headerText = activity.headerText;
                headerText.setText(String.format("%02d:%02d", new Object[]{Long.valueOf(j / 60), Long.valueOf(j % 60)}));
                // Restores the normal color, since the timer turns the text red in its last minute
                // and at finish.
                activity.headerText.setTextColor(Color.parseColor("#03DAC5"));
                return;
            default:
                String sWakeTime = ViewStringUtils.getTrimmedText(activity.wakeTimeInput);
                // The time must be HH:mm with hours 00-23 and minutes 00-59: "07:30" passes, "7:30"
                // and "99:99" are rejected.
                if (!sWakeTime.matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                    Toast.makeText(activity, R.string.fixed_wake_time_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved locally first, so the value is kept even without a signed-in user.
                activity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE).edit().putString("fixed_wake_time", sWakeTime).commit();
                String str = FirebaseAuth.getInstance().getUid();
                if (str != null) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("fixedWakeTime", sWakeTime);
                    hashMap.put("updatedAt", Timestamp.now());
                    // set without merge replaces the whole "current" document with just these two
                    // fields.
                    FirebaseFirestore.getInstance().collection("users").document(str).collection("srt_prescription").document("current").set(hashMap);
                }
                // The saved time is formatted into the message, then the diary view reloads.
                Toast.makeText(activity, activity.getString(R.string.fixed_wake_time_saved, new Object[]{sWakeTime}), Toast.LENGTH_SHORT).show();
                activity.loadRecentDiary();
                return;
        }
    }
}
