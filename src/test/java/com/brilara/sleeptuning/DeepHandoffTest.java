/*
 * Robolectric tests that open each deep-sleep hand-off activity with the handoff_preset extra that
 * selects its programme. Each test checks that the activity bound the very NeuralForegroundService
 * instance that ScreenTestSupport registered before the test, and that it then finished itself.
 * The quick test also waits for the session parameters, which reach the service later, and checks
 * two of their values.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The deep-sleep hand-off screens bind the neural service, launch the session and close. */
@RunWith(RobolectricTestRunner.class)
public class DeepHandoffTest {
  private NeuralForegroundService service;

  @Before
  public void setUp() {
    // Registered before each test so that the screens bind this object; the tests compare it by
    // identity with each screen's service field.
    service = ScreenTestSupport.bindNeuralService();
  }

  @Test
  public void quickHandOffBindsTheServiceAndCloses() {
    // As SleepSessionController.startSession builds it for a "quick" programme.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeepQuickSleepActivity.class)
        .putExtra("handoff_preset", "quick").putExtra("product_id", "p_deep");
    DeepQuickSleepActivity screen = Robolectric.buildActivity(DeepQuickSleepActivity.class, intent).setup().get();
    // Runs the posted binding callbacks and the finish that follows them.
    ScreenTestSupport.idle();
    assertSame(service, screen.service);
    assertTrue(screen.bound);
    assertTrue(screen.isFinishing());
    // The quick_sleep script's parameters reach the service; with no session controller running
    // they are kept for the next one.
    for (int i = 0; i < 5 && service.sessionParams == null; i++) ScreenTestSupport.settle();
    assertNotNull(service.sessionParams);
    assertEquals(1075, service.sessionParams.click2DelayMs);
    assertEquals(-15f, service.sessionParams.volStartDb, 0f);
  }

  @Test
  public void nightOwlAndNeuroSyncHandOffsCloseToo() {
    Intent owl = new Intent(RuntimeEnvironment.getApplication(), DeepNightOwlSleepActivity.class)
        .putExtra("handoff_preset", "night_owl");
    DeepNightOwlSleepActivity night = Robolectric.buildActivity(DeepNightOwlSleepActivity.class, owl).setup().get();
    Intent sync = new Intent(RuntimeEnvironment.getApplication(), NeuroSyncCoreActivity.class)
        .putExtra("handoff_preset", "neuro_sync");
    NeuroSyncCoreActivity core = Robolectric.buildActivity(NeuroSyncCoreActivity.class, sync).setup().get();
    // One idle after both screens are built lets both bindings complete before either one is
    // checked.
    ScreenTestSupport.idle();
    assertSame(service, night.service);
    assertSame(service, core.service);
    assertTrue(night.isFinishing());
    assertTrue(core.isFinishing());
  }
}
