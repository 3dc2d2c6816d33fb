/*
 * Thin static wrappers that each apply a single platform notification, channel, vibration or
 * receiver-registration call, so callers reach these newer APIs through one class. Most of the
 * builder helpers return the same builder, which allows chaining.
 */
package app.compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.VibrationEffect;

import app.billing.BillingReceiver;

import com.brilara.sleeptuning.ActionBroadcastReceiver;
import com.brilara.sleeptuning.MainActivity;

public abstract class NotificationHelper {
    public static NotificationChannel createAlarmChannel(String name) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH. The channel ID is fixed, so every
        // call describes the same channel under whatever name is passed.
        return new NotificationChannel("AikaAlarmChannel", name, 4);
    }

    public static Notification.Builder clearShortcutId(Notification.Builder builder) {
        return builder.setShortcutId(null);
    }

    public static Notification.Builder clearTimeout(Notification.Builder builder) {
        return builder.setTimeoutAfter(0L);
    }

    public static Notification.Builder setBadgeIconNone(Notification.Builder builder) {
        // 0 is Notification.BADGE_ICON_NONE.
        return builder.setBadgeIconType(0);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createTonoChannel() {
        // Importance 3 is IMPORTANCE_DEFAULT. This method and createTonoChannelNamed share one
        // channel ID and differ only in the display name.
        return new NotificationChannel("TonoChannel", "Tono Service", 3);
    }

    public static NotificationChannel createTonoChannelNamed(String name) {
        return new NotificationChannel("TonoChannel", name, 3);
    }

    public static IBinder getServiceBinder(CompatJobEngine compatJobEngine) {
        return compatJobEngine.getBinder();
    }

    public static VibrationEffect createVibrationWaveform(long[] pattern) {
        // Repeat index 0 makes the waveform loop from its first element until the vibration is
        // cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void noOp() {
    }

    public static void setGroupAlertAll(Notification.Builder builder) {
        // 0 is Notification.GROUP_ALERT_ALL.
        builder.setGroupAlertBehavior(0);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void registerReceiverWithFlags(Context context, BillingReceiver billingReceiver, IntentFilter intentFilter, int flags) {
        context.registerReceiver(billingReceiver, intentFilter, flags);
    }

    public static void registerBillingReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // Only senders holding the named permission can deliver to this receiver. The null
        // scheduler makes onReceive run on the main thread.
        context.registerReceiver(broadcastReceiver, intentFilter,
                "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, flags);
    }

    public static void registerActivityReceiver(MainActivity mainActivity, ActionBroadcastReceiver actionBroadcastReceiver,
            IntentFilter intentFilter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach this
        // receiver.
        mainActivity.registerReceiver(actionBroadcastReceiver, intentFilter, 4);
    }

    public static Notification.Builder clearSettingsText(Notification.Builder builder) {
        return builder.setSettingsText(null);
    }
}
