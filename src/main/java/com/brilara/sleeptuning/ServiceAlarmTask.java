/*
 * Runs one of the service's deferred actions, chosen by kind. Kinds 0 and 2 show the
 * calibration-failed notice and kind 1 the calibration-done notice through showNotification. Any
 * other kind handles a session timeout: it ends the session, posts a report notification and stops
 * audio. When the service's stopRequested flag is set, it also rings a looping alarm with
 * vibration, posts an ongoing alarm notification and notifies the auto-stop listener on the UI
 * thread. Inside the timeout path, a failing step is logged and the later steps still run.
 */
package com.brilara.sleeptuning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.brilara.sleeptuning.report.SleepReportActivity;

import util.ErrorLogger;

public final class ServiceAlarmTask implements Runnable {
    public final int kind;
    public final NeuralForegroundService service;

    public ServiceAlarmTask(NeuralForegroundService neuralForegroundService, int n) {
        this.kind = n;
        this.service = neuralForegroundService;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int mode = NeuralForegroundService.MODE_DEFAULT;
                NeuralForegroundService neuralForegroundService = this.service;
                neuralForegroundService.showNotification(neuralForegroundService.getString(R.string.calibration_failed_notice));
                return;
            }
            case 1: {
                int mode = NeuralForegroundService.MODE_DEFAULT;
                NeuralForegroundService neuralForegroundService = this.service;
                neuralForegroundService.showNotification(neuralForegroundService.getString(R.string.calibration_done_notice));
                return;
            }
            case 2: {
                int mode = NeuralForegroundService.MODE_DEFAULT;
                NeuralForegroundService neuralForegroundService = this.service;
                neuralForegroundService.showNotification(neuralForegroundService.getString(R.string.calibration_failed_notice));
                return;
            }
            default: {
                NeuralForegroundService neuralForegroundService = this.service;
                // Status is cleared and the session ended with reason "timeout" before any
                // notification is built, so a failure while notifying cannot leave the session
                // running.
                neuralForegroundService.serviceStatus = null;
                BleReconnectManager.getInstance(neuralForegroundService);
                neuralForegroundService.endSession("timeout", true);
                try {
                    Intent intent = new Intent(neuralForegroundService, SleepReportActivity.class);
                    intent.addFlags(335544320);
                    // Posting under notification id 1002 every time means a later timeout replaces
                    // the earlier report notice rather than adding a second one.
                    PendingIntent contentIntent = PendingIntent.getActivity(neuralForegroundService, 1002, intent, 201326592);
                    // On Android 8 and later, this notification shows only if a channel with this
                    // id already exists.
                    NotificationCompat.Builder channelNotificationBuilder = new NotificationCompat.Builder(neuralForegroundService, "TonoChannel");
                    channelNotificationBuilder.setContentTitle(neuralForegroundService.getString(R.string.session_timeout_title));
                    channelNotificationBuilder.setContentText(neuralForegroundService.getString(R.string.session_timeout_text));
                    channelNotificationBuilder.setSmallIcon(android.R.drawable.stat_notify_more);
                    channelNotificationBuilder.setContentIntent(contentIntent);
                    channelNotificationBuilder.setAutoCancel(true);
                    channelNotificationBuilder.setPriority(0);
                    Notification notification = channelNotificationBuilder.build();
                    // A null manager just skips posting; the catch below covers failures while
                    // building or posting.
                    NotificationManager notificationManager = (NotificationManager) neuralForegroundService.getSystemService("notification");
                    if (notificationManager != null) {
                        notificationManager.notify(1002, notification);
                    }
                } catch (Exception exception) {
                    ErrorLogger.logExceptionMessage(exception,
                            new StringBuilder("Session \u5b8c\u6210\u901a\u77e5\u53d1\u9001\u5931\u8d25: "),
                            "Neural_Service");
                }
                // Audio engines are stopped whether or not the report notification was posted, and
                // before any alarm sound starts.
                neuralForegroundService.stopAllAudioEngines();
                if (neuralForegroundService.stopRequested) {
                    try {
                        Uri defaultUri = RingtoneManager.getDefaultUri(4);
                        // If the first default ringtone type has no URI, the default for the other
                        // type is used instead.
                        Uri uri = defaultUri == null ? RingtoneManager.getDefaultUri(2) : defaultUri;
                        neuralForegroundService.alarmPlayer = new MediaPlayer();
                        neuralForegroundService.alarmPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(4).setContentType(4).build());
                        neuralForegroundService.alarmPlayer.setDataSource(neuralForegroundService, uri);
                        // Looping is set before prepare and start, so the sound repeats until the
                        // player kept in alarmPlayer is stopped.
                        neuralForegroundService.alarmPlayer.setLooping(true);
                        neuralForegroundService.alarmPlayer.prepare();
                        neuralForegroundService.alarmPlayer.start();
                        // The busy counter and its start time change only after start returns. A
                        // failed prepare or start jumps to the log and skips them.
                        AnalyticsLogger.busyCount++;
                        AnalyticsLogger.busySinceMs = System.currentTimeMillis();
                    } catch (Exception exception) {
                        ErrorLogger.logExceptionMessage(exception,
                                new StringBuilder("\u95f9\u949f\u94c3\u58f0\u542f\u52a8\u5931\u8d25: "),
                                "Neural_Service");
                    }
                    Vibrator vibrator = (Vibrator) neuralForegroundService.getSystemService("vibrator");
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // Pattern: no delay, 600 ms on, 400 ms off. Repeat index 0 loops the whole
                        // pattern until the vibration is cancelled.
                        long[] lArray = new long[]{0L, 600L, 400L};
                        // VibrationEffect exists from API 26. Older devices use the long[]
                        // overload with the same pattern and repeat index.
                        if (Build.VERSION.SDK_INT >= 26) {
                            vibrator.vibrate(VibrationEffect.createWaveform(lArray, 0));
                        } else {
                            vibrator.vibrate(lArray, 0);
                        }
                    }
                    Intent dismissIntent = new Intent(neuralForegroundService, NeuralForegroundService.class);
                    dismissIntent.setAction("com.brilara.sleeptuning.ACTION_DISMISS_ALARM");
                    // Tapping the notification and pressing its dismiss action both send this same
                    // ACTION_DISMISS_ALARM intent to the service.
                    PendingIntent dismissPendingIntent = PendingIntent.getService(neuralForegroundService, 2001, dismissIntent, 201326592);
                    NotificationCompat.Builder alarmBuilder = new NotificationCompat.Builder(neuralForegroundService, "AikaAlarmChannel");
                    alarmBuilder.setContentTitle(neuralForegroundService.getString(R.string.alarm_title));
                    alarmBuilder.setContentText(neuralForegroundService.getString(R.string.alarm_text));
                    alarmBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
                    alarmBuilder.setPriority(2);
                    alarmBuilder.setCategory("alarm");
                    alarmBuilder.setContentIntent(dismissPendingIntent);
                    String dismissLabel = neuralForegroundService.getString(R.string.alarm_dismiss);
                    alarmBuilder.addAction(0, dismissLabel, dismissPendingIntent);
                    // Ongoing keeps the user from swiping the alarm notification away, so it stays
                    // until code removes it.
                    alarmBuilder.setOngoing(true);
                    Notification alarmNotification = alarmBuilder.build();
                    NotificationManager alarmManager = (NotificationManager) neuralForegroundService.getSystemService("notification");
                    if (alarmManager != null) {
                        alarmManager.notify(1003, alarmNotification);
                    }
                    StatusCallbackListener listener = neuralForegroundService.autoStopListener;
                    if (listener != null) {
                        // Kind 1 takes SessionListenerTask's default branch, which runs
                        // SleepSessionRunnable kind 0 on the controller's activity UI thread.
                        neuralForegroundService.uiHandler.post(new SessionListenerTask(listener, 1));
                    }
                }
                return;
            }
        }
    }
}
