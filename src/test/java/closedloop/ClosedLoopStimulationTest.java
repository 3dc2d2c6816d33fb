package closedloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.brilara.sleeptuning.DeepProActivity;
import com.brilara.sleeptuning.NeuralForegroundService;
import com.brilara.sleeptuning.R;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.backend.BackendServer;

/**
 * The closed loop of the session service. Behind the licence check the EEG comes from the
 * SDK's real-time callback: after the front stage the controller enters Deep Pro and, in deep NREM,
 * a train of slow oscillations fires a stimulus.
 */
@RunWith(RobolectricTestRunner.class)
public class ClosedLoopStimulationTest {

  private BackendServer backend;
  private NeuralForegroundService service;

  @Before
  public void setUp() throws Exception {
    backend = BackendServer.startAndPointApp(0);
    RuntimeEnvironment.getApplication().getSharedPreferences("aika_prefs", 0).edit()
        .putString("firebase_uid", "sleeper").commit();
    service = Robolectric.buildService(NeuralForegroundService.class).create().get();
  }

  @After
  public void tearDown() {
    service.setClosedLoopActive(NeuralForegroundService.MODE_DEFAULT, false);
    backend.stop();
  }

  private int fed;

  /** Slow oscillation of 0.8 Hz and 80 uV, in one-second packets as the SDK delivers them. */
  private void feedSlowOscillation(int seconds) {
    for (int s = 0; s < seconds; s++) {
      float[] packet = new float[250];
      for (int i = 0; i < 250; i++) {
        packet[i] = (float) (-80 * Math.sin(2 * Math.PI * 0.8 * fed++ / 250));
      }
      service.listener.onRealTimeData(packet);
    }
  }

  @Test
  public void slowOscillationTrainInDeepNremFiresOneStimulus() {
    service.setClosedLoopActive(0, true);
    ClosedLoopController controller = service.sleepController;
    assertEquals(1, controller.state);

    // The front stage ends (sleep detected); half a second later the loop thread enters Deep Pro.
    controller.finish("SLEEP_DETECTED");
    assertEquals(3, controller.state);
    shadowOf(controller.loopThread.getLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(4, controller.state);
    SpindleStimulator stimulator = controller.deepProController;
    assertTrue(stimulator.started.get());

    // Not in deep NREM yet: waves are detected but nothing is played.
    feedSlowOscillation(6);
    assertEquals(0, stimulator.triggerCount.get());
    assertTrue(stimulator.eventIndex >= 3);

    // The SDK's staging says N2: the next train fires once, then the 30-s refractory period holds.
    service.listener.onlineStage(1);
    assertTrue(stimulator.active.get());
    for (int s = 0; s < 10 && stimulator.triggerCount.get() == 0; s++) {
      feedSlowOscillation(1);
    }
    assertEquals(1, stimulator.triggerCount.get());
    assertEquals(1, stimulator.count.get());
    assertTrue(stimulator.refractorySamples > 0);

    // Waking up (stage 3) stops stimulation and breaks the train.
    service.listener.onlineStage(3);
    assertFalse(stimulator.active.get());
    assertEquals(0, stimulator.eventIndex);
  }

  @Test
  public void artifactLocksDetectionOutAndFrontStageIgnoresEeg() throws Exception {
    service.setClosedLoopActive(0, true);
    ClosedLoopController controller = service.sleepController;
    // During the front stage (state 1) the Deep Pro detector is not fed.
    feedSlowOscillation(3);
    assertEquals(0, controller.deepProController.sampleCount);

    controller.finish("SLEEP_DETECTED");
    shadowOf(controller.loopThread.getLooper()).idleFor(Duration.ofMillis(500));
    service.listener.onlineStage(0);
    SpindleStimulator stimulator = controller.deepProController;
    // A 3000-uV movement artifact locks the detector out for artifactLockoutSec (10 s): the next
    // second of slow waves is not looked at.
    float[] spike = new float[250];
    spike[249] = 3000f;
    service.listener.onRealTimeData(spike);
    assertEquals(10 * 250 - 1, stimulator.stateIndex);
    feedSlowOscillation(1);
    assertEquals(10 * 250 - 251, stimulator.stateIndex);
    assertEquals(0, stimulator.eventIndex);
    assertEquals(0, stimulator.triggerCount.get());

    // Every packet also went to the sync gateway, which keeps it for the user's session and sends
    // no gain back, so none is stored.
    service.executors.requestExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    List<JsonObject> synced = backend.syncPackets("sleeper", service.executors.sessionId);
    assertEquals(5, synced.size());
    assertEquals(3000f, synced.get(3).getAsJsonArray("eeg").get(249).getAsFloat(), 0f);
    assertFalse(service.executors.prefs.contains("gain_correction_v321"));
  }

  @Test
  public void deepProScreenShowsStimulatorStateOfTheService() {
    android.app.Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, NeuralForegroundService.class), service.onBind(new Intent()));
    DeepProActivity activity = Robolectric.buildActivity(DeepProActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    TextView state = activity.findViewById(R.id.stateView);
    assertEquals(activity.getString(R.string.stim_not_ready), state.getText().toString());

    SpindleStimulator stimulator = new SpindleStimulator(1);
    stimulator.started.set(true);
    stimulator.setDeepNrem(true);
    stimulator.count.set(4);
    service.audioEngine = stimulator;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(activity.getString(R.string.stim_status_active), state.getText().toString());
    assertEquals(activity.getString(R.string.stim_pulse_count, 4),
        ((TextView) activity.findViewById(R.id.timerView)).getText().toString());
    service.audioEngine = null;

    activity.findViewById(R.id.stopButton).performClick();
    assertTrue(activity.isFinishing());
  }
}
