package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.backend.BackendServer;
import valnotix.sdk.core.fsm.FSMManage;
import valnotix.sdk.core.fsm.FSMType;
import valnotix.sdk.core.fsm.SleepManager;

/**
 * The session service listens to the SDK's sleep state machine and real-time EEG; behind the
 * licence check the machine's outputs become diagnostic counters and stage-log rows, and the EEG
 * goes through the band-power analysis.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveEegAnalysisTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private BackendServer backend;

  @Before
  public void setUp() throws Exception {
    backend = BackendServer.startAndPointApp(0);
  }

  @After
  public void tearDown() {
    FSMManage.getInstance().stopFsm(FSMType.ALL);
    backend.stop();
  }

  @Test
  public void sleepFsmStagesReachServiceCountersAndStageLog() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    // The stage log as a recording start opens it (RecordEventHandler.onStartRecord).
    File stage = tmp.newFile("night.stage");
    service.edfRecorder.writer = new PrintWriter(new FileWriter(stage), true);
    ((AtomicBoolean) service.edfRecorder.running).set(true);

    // What AppSDK.startRecord does for the "all" scheme once licensed; the native staging reports.
    FSMManage.getInstance().initFSM(app);
    FSMManage.getInstance().startFSM(FSMType.ALL, 480);
    SleepManager machine = SleepManager.getInstance();
    machine.onlineStage(0);
    machine.onlineStage(2);
    machine.vValue(0.25f);
    machine.timeout(1, "480,min");
    FSMManage.getInstance().stopFsm(FSMType.ALL);
    // Once the machine has stopped, its outputs are no longer passed on.
    machine.onlineStage(3);
    service.edfRecorder.stop();

    SharedPreferences diag = app.getSharedPreferences("clas_diag", Context.MODE_PRIVATE);
    assertEquals(1, diag.getInt("cp6_stage_n3_count", 0));
    assertEquals(1, diag.getInt("cp6_stage_rem_count", 0));
    assertEquals(0, diag.getInt("cp6_stage_wake_count", 0));
    assertEquals(1, diag.getInt("cp6_isDeepNREM_true_count", 0));
    assertEquals("2", diag.getString("cp6_last_stage", null));
    List<String> rows = Files.readAllLines(stage.toPath());
    assertEquals(4, rows.size());
    assertTrue(rows.get(0).endsWith(",STAGE,0,"));
    assertTrue(rows.get(1).endsWith(",STAGE,2,"));
    assertTrue(rows.get(2).endsWith(",VVAL,0.2500,"));
    assertTrue(rows.get(3).endsWith(",TIMEOUT,1,480;min"));
  }

  private static float[] sine(double hz, int n) {
    float[] x = new float[n];
    for (int i = 0; i < n; i++) x[i] = (float) (40 * Math.sin(2 * Math.PI * hz * i / 250));
    return x;
  }

  private static String strongest(HashMap<String, Double> p) {
    String best = null;
    for (String band : new String[] {"delta_power", "theta_power", "alpha_power", "beta_power", "gamma_power"}) {
      if (best == null || p.get(band) > p.get(best)) best = band;
    }
    return best;
  }

  @Test
  public void bandPowersFollowTheSineFrequencyOnceTheWindowIsFull() {
    EegBandPowerAnalyzer analyzer = new EegBandPowerAnalyzer();
    assertNull(analyzer.computeBandPowers(sine(10, 250)));
    HashMap<String, Double> alpha = analyzer.computeBandPowers(sine(10, 250));
    assertEquals("alpha_power", strongest(alpha));
    assertTrue((Double) alpha.get("at_ratio") > 10);

    assertEquals("delta_power", strongest(new EegBandPowerAnalyzer().computeBandPowers(sine(2.5, 256))));
    assertEquals("theta_power", strongest(new EegBandPowerAnalyzer().computeBandPowers(sine(6, 256))));
    HashMap<String, Double> beta = new EegBandPowerAnalyzer().computeBandPowers(sine(20, 256));
    assertEquals("beta_power", strongest(beta));
    assertTrue((Double) beta.get("focus_idx") > 10);

    // A constant signal has no band power and both ratios are 0, not NaN.
    float[] flat = new float[256];
    java.util.Arrays.fill(flat, 300f);
    HashMap<String, Double> none = new EegBandPowerAnalyzer().computeBandPowers(flat);
    assertEquals(0.0, none.get("alpha_power"), 1e-6);
    assertEquals(0.0, none.get("at_ratio"), 0.0);
    assertEquals(0.0, none.get("focus_idx"), 0.0);
  }
}
