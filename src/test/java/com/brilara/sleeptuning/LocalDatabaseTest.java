package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import app.billing.RecordEventHandler;
import app.data.SleepRecordEntity;
import app.handlers.SleepTask;
import closedloop.ClosedLoopController;
import com.brilara.sleeptuning.db.AikaDatabase;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import entities.SessionEvent;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Room database aika.db (interventions of a session, sleep records restored at start-up). */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

  @Before
  public void freshDatabase() throws InterruptedException {
    // BrilaRaApplication.onCreate starts its own restore on the "RoomCloudRestore" thread: let it end
    // first, so it cannot write the restore date while a test runs.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if ("RoomCloudRestore".equals(t.getName())) t.join(10000);
    }
    AikaDatabase.instance = null;
    FirebaseAuth.getInstance().signOut();
  }

  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  private static void drainDatabase() throws Exception {
    AikaDatabase.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
  }

  @Test
  public void stimulusOfTheClosedLoopIsStoredAndExportedWithTheNight() throws Exception {
    NeuralForegroundService service = Robolectric.buildService(NeuralForegroundService.class).create().get();
    File docs = service.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    docs.mkdirs();
    // Behind the SDK's licence check: the SDK reports the recording's start.
    new RecordEventHandler(service.offlineExporter, false).onStartRecord(
        new File(docs, "Aika_20261216_233000_AB12CD.edf").getAbsolutePath());
    service.setClosedLoopActive(1, true);
    ClosedLoopController controller = service.sleepController;
    controller.finish("FRONT_FINISHED");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    shadowOf(controller.loopThread.getLooper()).idle();
    service.listener.onlineStage(0);
    // A slow oscillation was detected: the stimulus fires.
    controller.deepProController.fireStimulus(false);
    shadowOf(Looper.getMainLooper()).idle();
    drainDatabase();

    List<SessionEvent> events = AikaDatabase.getInstance(service).interventionDao()
        .findBySessionId("Aika_20261216_233000_AB12CD");
    assertEquals(1, events.size());
    assertEquals(1, events.get(0).stimIndex);
    assertEquals("DEEP_PRO", events.get(0).productId);
    assertEquals(controller.deepProController.volumeDb, events.get(0).volumeDb, 0.0f);

    // Finalising the night writes the session's interventions next to the EDF.
    String edf = new File(docs, "Aika_20261216_233000_AB12CD.edf").getAbsolutePath();
    new BackgroundTask(service.offlineExporter, "Aika_20261216_233000_AB12CD", edf, 0).call();
    JSONObject clas = new JSONObject(new String(java.nio.file.Files.readAllBytes(
        new File(docs, "Aika_20261216_233000_AB12CD.clas").toPath())));
    assertEquals(1, clas.getInt("event_count"));
    assertEquals("DEEP_PRO", clas.getString("product_id"));
    service.setClosedLoopActive(0, false);
  }

  @Test
  public void startUpRestoresLastThirtyDaysOfCloudRecordsOnceIntoAnEmptyTable() throws Exception {
    BrilaRaApplication app = (BrilaRaApplication) RuntimeEnvironment.getApplication();
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("restore-token", null));
    String uid = FirebaseAuth.getInstance().getUid();
    CollectionReference cloud = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("sleep_records");
    long now = System.currentTimeMillis();
    for (Object[] row : new Object[][] {{"r1", "Aika_20261215_230000_AB12CD.edf", 2L}, {"r2", null, 1L},
        {"old", "Aika_20261001_230000_AB12CD.edf", 40L}}) {
      Map<String, Object> doc = new HashMap<>();
      doc.put("filename", row[1]);
      doc.put("status", "UPLOADED");
      doc.put("createdAt", new Timestamp(new java.util.Date(now - TimeUnit.DAYS.toMillis((Long) row[2]))));
      cloud.document((String) row[0]).set(doc);
    }
    shadowOf(Looper.getMainLooper()).idle();

    // What BrilaRaApplication.onCreate starts on its "RoomCloudRestore" thread.
    SharedPreferences prefs = app.getSharedPreferences("aika_prefs", 0);
    new SleepTask(app, prefs, "2026-12-16", -1).run();
    shadowOf(Looper.getMainLooper()).idle();
    drainDatabase();

    List<SleepRecordEntity> records = AikaDatabase.getInstance(app).sleepRecordDao().getAll();
    assertEquals(2, records.size());
    assertEquals("r2", records.get(0).recordUid);
    assertEquals("r2", records.get(0).sessionId);
    assertEquals("Aika_20261215_230000_AB12CD", records.get(1).sessionId);
    assertEquals("2026-12-16", prefs.getString("room_restore_done_date", null));

    // The next day's start finds local records and only marks the day.
    cloud.document("r3").set(Map.of("filename", "x.edf", "createdAt", Timestamp.now()));
    new SleepTask(app, prefs, "2026-12-17", -1).run();
    shadowOf(Looper.getMainLooper()).idle();
    drainDatabase();
    assertEquals(2, AikaDatabase.getInstance(app).sleepRecordDao().getAll().size());
    assertEquals("2026-12-17", prefs.getString("room_restore_done_date", null));
    assertTrue(records.get(0).createdAt > records.get(1).createdAt);
  }
}
