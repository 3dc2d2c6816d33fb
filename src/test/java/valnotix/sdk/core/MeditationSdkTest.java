package valnotix.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import valnotix.sdk.core.fsm.MeditationManager;

/**
 * Behind the licence check (the gate itself: SdkLicenceGateTest): the meditation state
 * machine's values reach MeditationSDK while a meditation runs, and ending it drops them.
 */
@RunWith(RobolectricTestRunner.class)
public class MeditationSdkTest {

  @Test
  public void meditationValuesArriveWhileRunningAndStopAfterEnd() {
    MeditationSDK sdk = MeditationSDK.getInstance();
    MeditationManager machine = MeditationManager.getInstance();
    // What startMeditationFSM does once licensed.
    machine.initMeditationSDK();
    machine.startMeditation(sdk);

    machine.onMeditationValue(62f);
    assertEquals(62f, sdk.getMeditationValue(), 0f);
    machine.onMeditationValue(71.5f);
    assertEquals(71.5f, sdk.getMeditationValue(), 0f);

    // Ending (keeping the recording) resets the value; later outputs are no longer delivered.
    sdk.endMeditation2();
    assertEquals(-1f, sdk.getMeditationValue(), 0f);
    machine.onMeditationValue(80f);
    assertEquals(-1f, sdk.getMeditationValue(), 0f);
  }
}
