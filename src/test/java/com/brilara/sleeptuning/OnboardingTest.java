/*
 * Checks that onboarding asks for location, audio recording and notification permissions in a
 * single request, then moves on to login whatever the answer. The activity is fully set up so that
 * Robolectric records its request. The test then feeds back a mixed result and idles the main
 * looper before it looks at the started activity.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The onboarding screen asks for its permissions in one batch through the Activity Result API. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

  @Test
  public void asksForAllPermissionsAtOnceThenGoesToLoginWhateverTheAnswer() {
    OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    // getLastRequestedPermission returns the batch the activity issued during setup; its
    // requestCode is reused below so the result is routed as if the system had answered it.
    ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
    assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS), java.util.Arrays.asList(request.requestedPermissions));

    // Only the first permission is granted and the other two are denied, yet login must still
    // follow, so the flow cannot depend on every grant.
    onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    // Idling runs any work the result handler posted to the main thread before the started
    // activity and finishing state are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LoginActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    assertTrue(onboarding.isFinishing());
  }
}
