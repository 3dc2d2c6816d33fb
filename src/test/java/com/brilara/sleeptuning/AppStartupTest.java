/*
 * Covers the application object at process start, the return-from-background check that can open
 * the morning page, and the notification-permission bridge in front of login. The background test
 * stores a pending session in the aika_session_v1 preferences, then stops a screen so the
 * started-activity count falls to zero. It moves the shadow clock and starts a new screen to see
 * whether the morning page is launched. The bridge test answers the permission request by hand,
 * then starts the bridge again with the permission already granted.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import valnotix.sdk.core.AppSDK;

/** The application's start and the notification-permission bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

  @Test
  public void applicationStartsRefusedByTheSdkLicence() {
    BrilaRaApplication app = (BrilaRaApplication) RuntimeEnvironment.getApplication();
    // Robolectric creates the application before the test, so the static instance and the start
    // time are already set.
    assertSame(app, BrilaRaApplication.instance);
    assertTrue(BrilaRaApplication.startElapsedRealtime > 0);
    // Idled so work the application posted at start has run before authorization is read.
    shadowOf(Looper.getMainLooper()).idle();
    // The licence server stand-in refuses, so the SDK stays locked.
    assertFalse(AppSDK.getInstance().isAuthorized());
  }

  /** After 15 s or more in the background with a session pending, the morning page opens on return. */
  @Test
  public void returnAfterBackgroundOpensMorningPageOnlyWhenDue() {
    BrilaRaApplication app = (BrilaRaApplication) RuntimeEnvironment.getApplication();
    app.getSharedPreferences("aika_session_v1", Context.MODE_PRIVATE).edit()
        .putLong("started_at", System.currentTimeMillis()).putBoolean("morning_shown", false).commit();
    // Pausing and stopping the only screen brings the started count to zero, which is the
    // background state.
    Robolectric.buildActivity(ProfileActivity.class).setup().pause().stop();
    assertEquals(0, app.startedActivityCount);

    // 5 s is below the 15 s threshold, so no morning page may open.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    ActivityController<ProfileActivity> back = Robolectric.buildActivity(ProfileActivity.class).setup();
    assertNotMorning("5 s away is too short", back.get());

    back.pause().stop();
    // 16 s alone exceeds the 15 s threshold.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
    ActivityController<ProfileActivity> later = Robolectric.buildActivity(ProfileActivity.class).setup();
    Intent morning = shadowOf(later.get()).getNextStartedActivity();
    assertEquals(MorningPageActivity.class.getName(), morning.getComponent().getClassName());
    // Both flags must be set, so the morning page replaces the task instead of stacking on it.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
        morning.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

    // Once shown, it is not due again.
    app.getSharedPreferences("aika_session_v1", Context.MODE_PRIVATE).edit().putBoolean("morning_shown", true).commit();
    later.pause().stop();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
    assertNotMorning("already shown", Robolectric.buildActivity(ProfileActivity.class).setup().get());
  }

  private static void assertNotMorning(String why, ProfileActivity activity) {
    // Drains every started intent and fails if any targets the morning page; an intent without a
    // component counts as not the morning page.
    for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
      assertFalse(why, MorningPageActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
    }
  }

  @Test
  public void bridgeGoesToLoginWithOrWithoutNotificationPermission() {
    NotificationBridgeActivity asking = Robolectric.buildActivity(NotificationBridgeActivity.class).setup().get();
    ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
    assertEquals(2001, request.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    // Discards what the bridge started while asking, so the next read sees only what the result
    // handler starts.
    shadowOf(asking).getNextStartedActivity();
    // An empty results array, as when a request is interrupted, must still lead to login.
    asking.onRequestPermissionsResult(2001, request.requestedPermissions, new int[0]);
    assertEquals(LoginActivity.class.getName(), shadowOf(asking).getNextStartedActivity().getComponent().getClassName());
    assertTrue(asking.isFinishing());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationBridgeActivity granted = Robolectric.buildActivity(NotificationBridgeActivity.class).setup().get();
    // With the permission already granted, the bridge asks nothing and goes straight to login.
    assertNull(shadowOf(granted).getLastRequestedPermission());
    assertEquals(LoginActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
  }
}
