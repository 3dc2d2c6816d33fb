/*
 * Thin static wrappers that each make one Android framework call: building notifications and
 * notification channels, setting an audio track's latency mode, registering a receiver, starting a
 * foreground service, setting a configuration's color mode and clipping a canvas. The class keeps
 * no state and declares no instance members, so the methods can be called in any order.
 */
package valnotix.sdk.core.bleDeviceSdk.edfplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioTrack;

import valnotix.sdk.core.bleDeviceSdk.sdklib.ble.BleEEGService;

public abstract class AndroidApiHelper {
    public static Notification.Builder createNotificationBuilder(BleEEGService service, String channelId){
        return new Notification.Builder(service, channelId);
    }
    /**
     * Uses a fixed channel id with default importance; only the display name comes from the
     * caller.
     */
    public static NotificationChannel createBedtimeReminderChannel(String channelName){
        return new NotificationChannel(
                "aika_bedtime_reminder",
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
    }
    /**
     * Identical to createDefaultChannel except for IMPORTANCE_NONE, under which the system does
     * not show this channel's notifications.
     */
    public static NotificationChannel createNotificationChannel(String channelId, String channelName){
        return new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_NONE);
    }
    public static void setChannelId(Notification.Builder builder, String channelId){
        builder.setChannelId(channelId);
    }
    /**
     * Returns the same builder, so the call can sit inside a builder chain.
     */
    public static AudioTrack.Builder withPerformanceMode(AudioTrack.Builder builder){
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
    public static void setBlueLightColor(NotificationChannel channel){
        channel.setLightColor(Color.BLUE);
    }
    /**
     * RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to this receiver.
     */
    public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
    public static void setConfigColorMode(Configuration configuration, int mode){
        configuration.colorMode = mode;
    }
    public static void clipOutCanvasRect(Canvas canvas, RectF rect){
        canvas.clipOutRect(rect);
    }
    public static NotificationChannel createDefaultChannel(String channelId, String channelName){
        return new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
    }
    /**
     * VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its contents.
     */
    public static void setPrivateLockscreenVisibility(NotificationChannel channel){
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
