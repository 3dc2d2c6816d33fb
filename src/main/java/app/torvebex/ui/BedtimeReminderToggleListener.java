/*
 * Reacts to the bedtime reminder switch by storing the new state under "bedtime_reminder_enabled",
 * then scheduling the reminder through BedtimeReminderReceiver or cancelling its alarm. It
 * finishes by refreshing the reminder text in both cases. The preferences passed in are used for
 * the write and the refresh, while the schedule path re-reads the flag from the "aika_cbti_prefs"
 * file.
 */
package app.torvebex.ui;

import android.content.Context;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brilara.sleeptuning.cbti.BedtimeReminderReceiver;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;

public final class BedtimeReminderToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final StimulusControlActivity activity;
    public final SharedPreferences prefs;
    public final TextView statusView;

    public BedtimeReminderToggleListener(StimulusControlActivity stimulusControlActivity, SharedPreferences sharedPreferences, TextView textViewArg) {
        this.activity = stimulusControlActivity;
        this.prefs = sharedPreferences;
        this.statusView = textViewArg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButtonArg, boolean isChecked) {
        int activityFlags = StimulusControlActivity.DEFAULT_FLAGS;
        StimulusControlActivity stimulusControlActivity = this.activity;
        SharedPreferences preferences = this.prefs;
        // commit writes before returning, so the read below sees the new value when both refer to
        // the same preferences file.
        preferences.edit().putBoolean("bedtime_reminder_enabled", isChecked).commit();
        if (isChecked) {
            int scheduleRequestCode = BedtimeReminderReceiver.REQUEST_CODE;
            boolean isReminderEnabled = stimulusControlActivity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE).getBoolean("bedtime_reminder_enabled", false);
            // Scheduling happens only if the stored flag is true; if the re-read file disagrees,
            // nothing is scheduled.
            if (isReminderEnabled) {
                BedtimeReminderReceiver.scheduleReminder(stimulusControlActivity);
            }
        } else {
            int cancelRequestCode = BedtimeReminderReceiver.REQUEST_CODE;

            Object systemService = stimulusControlActivity.getSystemService("alarm");
            AlarmManager alarmManager = (AlarmManager) systemService;
            // If the alarm service is unavailable, nothing is cancelled, but the preference stays
            // false and the text still refreshes.
            if (alarmManager != null) {
                // AlarmManager.cancel removes only alarms whose PendingIntent matches this one, so
                // the receiver class and request code 0 must match what was used when scheduling.
                Intent intent2 = new Intent(stimulusControlActivity, BedtimeReminderReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(stimulusControlActivity, 0, intent2, 201326592);
                alarmManager.cancel(pendingIntent);
            }
        }
        // Runs on both branches so the status text always reflects the switch just changed.
        stimulusControlActivity.showReminderTime(this.statusView, preferences);
    }
}
