package com.brilara.sleeptuning.cbti;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brilara.sleeptuning.R;

import java.util.Calendar;
import java.util.Locale;

import app.interventions.InterventionCache;

/**
 * Daily bedtime reminder of the stimulus-control screen. scheduleReminder sets a daily alarm 30
 * minutes before the sleep-restriction bedtime (fixed wake time minus the average sleep, at least
 * 300 min); when it fires, the receiver posts a notification that opens the stimulus-control
 * screen, as long as the reminder is still enabled, and schedules itself again from the newest
 * data. BedtimeReminderToggleListener cancels it with the same request code and flags.
 */
public class BedtimeReminderReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 0;
    public static final String CHANNEL_ID = "bedtime_reminder";
    public static final int NOTIFICATION_ID = 4201;
    private static final String PREFS = "aika_cbti_prefs";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A reminder switched off after the alarm was set posts nothing and is not renewed.
        if (!prefs.getBoolean("bedtime_reminder_enabled", false)) {
            return;
        }
        String fixedWake = prefs.getString("fixed_wake_time", "07:00");
        String bedtime = bedtimeFor(prefs);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.bedtime_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, StimulusControlActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, REQUEST_CODE, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.bedtime_reminder_title))
                .setContentText(context.getString(R.string.bedtime_reminder_text, bedtime, fixedWake))
                .setContentIntent(content)
                .setAutoCancel(true);
        NotificationManagerCompat compat = NotificationManagerCompat.from(context);
        // Without the notification permission nothing can be posted; the alarm is still renewed.
        if (compat.areNotificationsEnabled()) {
            try {
                compat.notify(NOTIFICATION_ID, builder.build());
            } catch (SecurityException ignored) {
            }
        }
        scheduleReminder(context);
    }

    /** Bedtime "HH:mm" from the stored average sleep (420 min when none) and fixed wake time. */
    public static String bedtimeFor(SharedPreferences prefs) {
        String fixedWake = prefs.getString("fixed_wake_time", "07:00");
        int currentTst = Math.max(300, (int) prefs.getFloat("srt_avg_tst", 420f));
        return InterventionCache.computeBedtime(currentTst, fixedWake);
    }

    /**
     * Sets (or replaces) the daily alarm at bedtime minus 30 minutes, today if that time is still
     * ahead, otherwise tomorrow.
     */
    public static void scheduleReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String[] parts = bedtimeFor(prefs).split(":");
        int bedMin;
        try {
            bedMin = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            bedMin = 420;
        }
        int remind = bedMin - 30;
        if (remind < 0) remind += 24 * 60;

        Calendar at = Calendar.getInstance(Locale.getDefault());
        at.set(Calendar.HOUR_OF_DAY, remind / 60);
        at.set(Calendar.MINUTE, remind % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_YEAR, 1);
        }
        Intent intent = new Intent(context, BedtimeReminderReceiver.class);
        // 201326592 is FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT, the flags the cancel path uses.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 201326592);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
