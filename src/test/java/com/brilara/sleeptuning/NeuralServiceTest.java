/*
 * Exercises NeuralForegroundService's timed end of a session directly. The tests set the fields a
 * session start would, schedule or run a ServiceAlarmTask, and then read notifications, the alarm
 * player and the broadcasts. The first test binds the service and a MainActivity, lets 30
 * simulated minutes pass on the main looper, and checks that the alarm rings and is announced. It
 * then dismisses the alarm through the notification's own action. The second test runs the task at
 * once with stopRequested false and checks that no alarm is raised.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** The neural foreground service behind the main screen: timed end, wake alarm, dismissal. */
@RunWith(RobolectricTestRunner.class)
public class NeuralServiceTest {
  @Before
  public void setUp() {
    ScreenTestSupport.pauseFrames();
    // The device's media player: the alarm ringtone plays for a minute, looping.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
  }

  @Test
  public void timedEndNotifiesAndSoundsTheAlarmUntilDismissed() {
    NeuralForegroundService service = ScreenTestSupport.bindNeuralService();
    // The foreground notification the service showed on start; it reads as idle before any
    // session.
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals(service.getString(R.string.neural_service_idle),
        ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ScreenTestSupport.settle();
    assertSame(service, main.neuralService);

    // A 30-minute session with the wake alarm on, scheduled on the service as startSession does.
    service.currentProductId = "p_calm";
    service.stopRequested = true;
    // Keeps the task in serviceStatus and posts it on uiHandler 30 * 60000 = 1800000 ms later.
    service.uiHandler.postDelayed(service.serviceStatus = new ServiceAlarmTask(service, 3), 30 * 60_000L);
    // Moves the main looper's clock exactly to the task's due time, so it runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
    ScreenTestSupport.settle();

    ShadowNotificationManager notifications = shadowOf(
        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    assertNotNull(notifications.getNotification(1002));
    Notification alarm = notifications.getNotification(NeuralForegroundService.ALARM_NOTIFICATION_ID);
    assertNotNull(alarm);
    assertTrue(service.alarmPlayer.isPlaying());
    // When the timed end runs, the product id is cleared and the app's session flag is reset.
    assertEquals("", service.currentProductId);
    assertFalse(BrilaRaApplication.sleepSessionActive);
    // No screen listened: the main screen learns of the end through the broadcast.
    boolean broadcast = false;
    for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      broadcast |= NeuralForegroundService.ACTION_SESSION_AUTO_STOP.equals(i.getAction());
    }
    assertTrue(broadcast);

    // The notification's dismiss action reaches the service.
    Intent dismiss = shadowOf(alarm.actions[0].actionIntent).getSavedIntent();
    assertEquals(NeuralForegroundService.ACTION_DISMISS_ALARM, dismiss.getAction());
    // Delivered by hand with startId 2, as the system would deliver it when the action fires.
    service.onStartCommand(dismiss, 0, 2);
    assertNull(service.alarmPlayer);
    assertFalse(service.stopRequested);
    assertNull(notifications.getNotification(NeuralForegroundService.ALARM_NOTIFICATION_ID));
  }

  @Test
  public void timedEndWithoutAlarmStaysSilent() {
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    // false is the case without the wake alarm, the counterpart of the true set in the test above.
    service.stopRequested = false;
    // Run synchronously, with no looper or delay involved.
    new ServiceAlarmTask(service, 3).run();
    assertNull(service.alarmPlayer);
    ShadowNotificationManager notifications = shadowOf(
        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    assertNotNull(notifications.getNotification(1002));
    assertNull(notifications.getNotification(NeuralForegroundService.ALARM_NOTIFICATION_ID));
  }
}
