/*
 * Robolectric tests of AnalyticsLogger's static helpers: counters kept in SharedPreferences files,
 * and a process-wide busy hold kept in static fields. The tests read the preference files
 * directly, so they check the key names the logger writes as well as the values.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The usage and diagnostics counters and the busy hold that sessions keep. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsCountersTest {

  @Test
  public void usageCountKeepsFirstUseAndMovesLastUse() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AnalyticsLogger.trackExperienceCount(context, "guide_completed");
    SharedPreferences prefs = context.getSharedPreferences("aika_experience_track", Context.MODE_PRIVATE);
    long first = prefs.getLong("first_ts_guide_completed", 0);
    // The short sleep makes the second call's timestamp later than the first, so that the last-use
    // check can tell them apart.
    Thread.sleep(5);
    AnalyticsLogger.trackExperienceCount(context, "guide_completed");
    assertEquals(2, prefs.getLong("count_guide_completed", 0));
    assertEquals(first, prefs.getLong("first_ts_guide_completed", 0));
    assertTrue(prefs.getLong("last_ts_guide_completed", 0) > first);
    // The launcher reads this count as the set-up state.
    assertTrue(policy.SleepPolicy.isSetupComplete(policy.SleepPolicy.loadSetupState(context)));
  }

  @Test
  public void diagnosticsCounterCountsAndAnEventMarkOverwritesIt() {
    Context context = RuntimeEnvironment.getApplication();
    AnalyticsLogger.incrementDiagCounter(context, "cp8_room_insert_count");
    AnalyticsLogger.incrementDiagCounter(context, "cp8_room_insert_count");
    SharedPreferences diag = context.getSharedPreferences("clas_diag", Context.MODE_PRIVATE);
    assertEquals(2, diag.getInt("cp8_room_insert_count", 0));
    assertTrue(diag.getLong("cp8_room_insert_count_ts", 0) > 0);
    // Marking an event sets the counter to 1 rather than adding to it.
    AnalyticsLogger.markDiagEvent(context, "cp8_room_insert_count");
    assertEquals(1, diag.getInt("cp8_room_insert_count", 0));
    AnalyticsLogger.putDiagString(context, "cp8_last_insert_err", null);
    // A null value is stored as the empty string.
    assertEquals("", diag.getString("cp8_last_insert_err", null));
  }

  @Test
  public void busyHoldReleasesWithGraceAndIsForcedOffAfterThirtyMinutes() {
    // The busy fields are static and so outlive a single test; they are reset so the arithmetic
    // below starts from zero.
    AnalyticsLogger.busyCount = 0;
    AnalyticsLogger.busyUntilMs = 0;
    AnalyticsLogger.lastReleaseMs = 0;
    AnalyticsLogger.busyCount++;
    AnalyticsLogger.busySinceMs = System.currentTimeMillis();
    assertTrue(AnalyticsLogger.isBusy());
    AnalyticsLogger.releaseBusy();
    AnalyticsLogger.releaseBusy();
    assertEquals("never below zero", 0, AnalyticsLogger.busyCount);
    assertTrue("500 ms grace after the release", AnalyticsLogger.isBusy());
    // Moving the release 600 ms into the past puts it beyond the 500 ms grace, so the hold reads
    // as released.
    AnalyticsLogger.lastReleaseMs -= 600;
    assertFalse(AnalyticsLogger.isBusy());

    AnalyticsLogger.busyCount = 1;
    // A hold started 31 minutes ago exceeds the 30-minute cap: isBusy reports false and also
    // zeroes the count.
    AnalyticsLogger.busySinceMs = System.currentTimeMillis() - 31 * 60 * 1000L;
    assertFalse("a hold older than 30 minutes is released", AnalyticsLogger.isBusy());
    assertEquals(0, AnalyticsLogger.busyCount);
  }
}
