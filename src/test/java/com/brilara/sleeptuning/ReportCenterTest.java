/*
 * Exercises the report centre and the report archive as reached from SleepReportActivity. The
 * tests cover listing recordings written to the documents folder, filtering by date, deleting raw
 * data, downloading a night kept in the cloud, swipe deletion, and opening and deleting archived
 * JSON reports. Each path starts from a report screen in demo mode whose buttons clickButton finds
 * by their text. drain flushes the work the report screen queued on its executor, and the main
 * looper is idled after clicks so results posted back reach the views before the assertions.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.brilara.sleeptuning.report.SleepReportActivity;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The report centre and the report archive, from the report screen's buttons to the report. */
@RunWith(RobolectricTestRunner.class)
public class ReportCenterTest {
  private Application app;
  private File documents;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The app's external Documents folder, where recordings are written and where the centre is
    // expected to find them.
    documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
  }

  /** Runs what the report screen queued on its executor and then on the main thread, twice over. */
  static void drain(SleepReportActivity activity) throws Exception {
    // Waiting on an empty task lets work queued ahead of it finish when the executor runs tasks in
    // order, and idling then delivers what that work posted. A second round covers work the first
    // main-thread pass queued again.
    for (int i = 0; i < 2; i++) {
      // The 20-second limit turns a stuck task into a timeout failure instead of a hang.
      activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static View row(RecyclerView list, int position) {
    // A RecyclerView creates view holders only after layout, so it is measured and laid out at
    // 1080×1920 first; a position with no bound holder would give null and fail here.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** The report screen's "Reports" button opens the centre, as its real starter does. */
  private ReportCenterActivity openCentre() throws Exception {
    // A report screen with is_demo set is the starting point; only its centre button is used.
    SleepReportActivity from = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true)).setup().get();
    drain(from);
    clickButton(from, app.getString(R.string.sr_btn_center));
    Intent started = shadowOf(from).getNextStartedActivity();
    assertEquals(ReportCenterActivity.class.getName(), started.getComponent().getClassName());
    ReportCenterActivity centre = Robolectric.buildActivity(ReportCenterActivity.class, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return centre;
  }

  static void clickButton(android.app.Activity activity, String text) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    // findViewsWithText searches the whole window and the first match is used, so duplicate texts
    // would make the choice depend on tree order.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    assertFalse("no button " + text, found.isEmpty());
    View v = found.get(0);
    // The text may sit in a card whose click listener is on the card itself.
    while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void recordingOnDiskIsListedAndOpensItsReport() throws Exception {
    // writeNight writes the recording into documents, along with the .stage file that later tests
    // expect beside it.
    File edf = TestRecordings.writeNight(documents, TestRecordings.NIGHT);
    ReportCenterActivity centre = openCentre();

    View row = row(centre.reportList, 0);
    // The label is expected to begin with today's date in yy-MM-dd, two spaces and the night's
    // length in hours.
    String today = new SimpleDateFormat("yy-MM-dd", Locale.US).format(new Date());
    String label = ((TextView) row.findViewWithTag("line")).getText().toString();
    assertTrue(label, label.startsWith(today + "  0.7h"));
    assertEquals(View.GONE, centre.emptyView.getVisibility());

    // A row without a saved report starts SleepReportActivity, with the recording's path in
    // edf_file_path.
    row.performClick();
    Intent open = shadowOf(centre).getNextStartedActivity();
    assertEquals(edf.getAbsolutePath(), open.getStringExtra("edf_file_path"));

    SleepReportActivity report = Robolectric.buildActivity(SleepReportActivity.class, open).setup().get();
    // First report: the profile dialog asks for age and gender; skipped, the night has no age norms.
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click to its listener through the looper
    // Drain runs after the dialog is dismissed, so the report work queued by that choice
    // completes.
    drain(report);

    assertEquals("70", report.scoreText.getText().toString());
    // Stage minutes add up to 40; sleep is the non-wake part, 10+15+8 = 33 min, and efficiency is
    // 33/40 = 82.5%, shown as 83%.
    assertEquals("Deep 10 min · Light 15 min · REM 8 min · Wake 7 min", report.stagesText.getText().toString());
    assertEquals("Sleep 0h 33m · Latency 3 min · WASO 1 min · Arousals 1 · Efficiency 83%",
        report.metricsText.getText().toString());
    assertEquals(View.VISIBLE, report.reportContent.getVisibility());
    // Kept for the archive and the home screen.
    String base = edf.getName().replace(".edf", "");
    File reports = new File(app.getExternalFilesDir(null), "reports");
    // The report is saved as reports/AikaSleep_<base>.json; the check only requires more than 64
    // bytes, and on failure the message lists the folder.
    assertTrue(java.util.Arrays.toString(reports.list()), new File(reports, "AikaSleep_" + base + ".json").length() > 64);
    String archived = new String(java.nio.file.Files.readAllBytes(new File(reports, "AikaSleep_" + base + ".json").toPath()));
    assertEquals(report.currentReport.date, new org.json.JSONObject(archived).getString("date"));
    assertEquals(70, new org.json.JSONObject(archived).getInt("totalScore"));
    // last_score in aika_prefs carries the score to the home screen.
    assertEquals(70, app.getSharedPreferences("aika_prefs", 0).getInt("last_score", -1));
  }

  @Test
  public void dateFilterShowsOnlyThatDay() throws Exception {
    TestRecordings.writeNight(documents, TestRecordings.NIGHT);
    ReportCenterActivity centre = openCentre();
    // filterButton opens a DatePickerDialog; picking yesterday leaves the list empty, and the
    // button then shows that date in yyyy-MM-dd.
    centre.filterButton.performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, centre.emptyView.getVisibility());
    assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime()),
        centre.filterButton.getText().toString());

    // Picking today brings back the single recording written today.
    Calendar today = Calendar.getInstance();
    centre.filterButton.performClick();
    picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, centre.adapter.getItemCount());
    assertEquals(View.GONE, centre.emptyView.getVisibility());
  }

  @Test
  public void recordingWithSavedReportAsksAndDeletesOnlyTheRawData() throws Exception {
    File edf = TestRecordings.writeNight(documents, TestRecordings.NIGHT);
    String base = edf.getName().replace(".edf", "");
    File json = new File(app.getExternalFilesDir(null), "reports/AikaSleep_" + base + ".json");
    json.getParentFile().mkdirs();
    // A report JSON with the recording's base name marks that recording as already reported.
    try (FileWriter w = new FileWriter(json)) {
      w.write("{\"date\":\"2026-01-01\",\"totalScore\":80,\"sleepDuration\":\"7h 00m\",\"stageMinutes\":{\"Deep\":60}}");
    }
    ReportCenterActivity centre = openCentre();
    row(centre.reportList, 0).performClick();
    // With a saved report, a tap asks first instead of opening anything; this dialog is a platform
    // AlertDialog, unlike the AppCompat ones elsewhere.
    assertNull(shadowOf(centre).getNextStartedActivity());
    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // Confirming removes the .edf and its .stage file but keeps the JSON report, and the list
    // turns empty.
    assertFalse(edf.exists());
    assertFalse(new File(documents, base + ".stage").exists());
    assertTrue(json.exists());
    assertEquals(View.VISIBLE, centre.emptyView.getVisibility());
  }

  /**
   * A night kept only in the cloud (the back-end stand-in, setting aika.backend.url) is listed for
   * the signed-in user; a tap downloads it and opens its report, its stage log fetched on the way.
   */
  @Test
  public void cloudRecordingIsDownloadedAndReported() throws Exception {
    // Starts the backend server and points the app at it; the finally block stops it and signs out
    // so a failed assertion leaves neither behind.
    standin.backend.BackendServer backend = standin.backend.BackendServer.startAndPointApp(0);
    try {
      com.google.firebase.auth.FirebaseAuth.getInstance().signInWithCredential(
          com.google.firebase.auth.GoogleAuthProvider.getCredential("cloud-user", null));
      // Age and gender are stored beforehand so the report can be drained without answering a
      // profile dialog.
      app.getSharedPreferences("aika_prefs", 0).edit().putInt("user_age", 40).putString("user_gender", "male").commit();
      File edf = TestRecordings.writeNight(documents, TestRecordings.NIGHT);
      File stage = new File(documents, edf.getName().replace(".edf", ".stage"));
      // The upload, awaited for up to 20 seconds, puts the night in the backend's store; deleting
      // both local files leaves the cloud copy as the only source.
      EdfUploader.uploadSession(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser(), edf, 0, app)
          .get(20, TimeUnit.SECONDS);
      assertEquals(1, backend.edfStore().size());
      assertTrue(edf.delete() && stage.delete());

      ReportCenterActivity centre = openCentre();
      // One 20-second deadline covers both the listing loop and the download loop below.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
      while (centre.adapter.getItemCount() == 0 && System.nanoTime() < deadline) shadowOf(Looper.getMainLooper()).idle();
      String label = ((TextView) row(centre.reportList, 0).findViewWithTag("line")).getText().toString();
      // A row known only from the cloud ends with the generating_report text because no report
      // exists yet.
      assertTrue(label, label.endsWith(app.getString(R.string.generating_report)));

      row(centre.reportList, 0).performClick();
      Intent open = null;
      // The tap downloads before starting the report screen, so the intent is polled; the file
      // comes back at the same path and must exceed 1024 bytes.
      while (open == null && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle();
        open = shadowOf(centre).getNextStartedActivity();
      }
      assertEquals(edf.getAbsolutePath(), open.getStringExtra("edf_file_path"));
      assertTrue(edf.length() > 1024);

      SleepReportActivity report = Robolectric.buildActivity(SleepReportActivity.class, open).setup().get();
      drain(report);
      assertEquals("70", report.scoreText.getText().toString());
      // The score matches the local run, and the staging source is expected to be SDK_FSM.
      assertEquals("SDK_FSM", report.currentReport.stagingSource);
    } finally {
      com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
      backend.stop();
    }
  }

  /** Swiping a row left removes it; when the "deleted" snackbar goes without undo, the file goes. */
  @Test
  public void swipeLeftDeletesTheRecording() throws Exception {
    File edf = TestRecordings.writeNight(documents, TestRecordings.NIGHT);
    ReportCenterActivity centre = openCentre();
    View row = row(centre.reportList, 0);
    // The gesture is built by hand: down at x=1000, ten moves of 90 px each 10 ms apart ending at
    // x=100, and up at 110 ms, a 900 px leftward drag.
    long t = android.os.SystemClock.uptimeMillis();
    float y = row.getTop() + row.getHeight() / 2f;
    centre.reportList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1000f, y, 0));
    for (int i = 1; i <= 10; i++) {
      centre.reportList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 1000f - i * 90f, y, 0));
    }
    centre.reportList.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, 100f, y, 0));
    // After one second the row is gone from the adapter, but the file stays while the undo
    // snackbar shows; after five more seconds the snackbar is gone and the file is deleted.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertEquals(0, centre.adapter.getItemCount());
    assertEquals(View.VISIBLE, centre.emptyView.getVisibility());
    assertTrue(edf.exists());
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    assertFalse(edf.exists());
  }

  /** The report screen's "Archive" button lists saved reports; a card opens, ✕ deletes. */
  @Test
  public void archiveListsSavedReportsOpensAndDeletes() throws Exception {
    File reports = new File(app.getExternalFilesDir(null), "reports");
    reports.mkdirs();
    // The name follows the AikaSleep_ pattern used when reports are saved, so the archive lists
    // it.
    File json = new File(reports, "AikaSleep_20260101_230000.json");
    try (FileWriter w = new FileWriter(json)) {
      w.write("{\"date\":\"2026-01-02\",\"totalScore\":82,\"sleepDuration\":\"7h 10m\",\"startTime\":\"23:00\","
          + "\"endTime\":\"06:40\",\"sleepLatencyMin\":12,\"wasoMin\":20,\"arousalCount\":3,\"sleepEfficiencyPct\":91,"
          + "\"stageMinutes\":{\"Deep\":70,\"Light\":240,\"REM\":100,\"Wake\":30}}");
    }
    SleepReportActivity from = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true)).setup().get();
    drain(from);
    clickButton(from, app.getString(R.string.sr_btn_archive));
    Intent started = shadowOf(from).getNextStartedActivity();
    ReportArchiveActivity archive = Robolectric.buildActivity(ReportArchiveActivity.class, started).setup().get();

    // The card is found by its date text; opening it passes the JSON path as archive_json_path
    // instead of a recording path.
    clickButton(archive, "2026-01-02");
    Intent open = shadowOf(archive).getNextStartedActivity();
    assertEquals(json.getAbsolutePath(), open.getStringExtra("archive_json_path"));
    SleepReportActivity report = Robolectric.buildActivity(SleepReportActivity.class, open).setup().get();
    drain(report);
    // Score and stage minutes come straight from the JSON fields written above.
    assertEquals("82", report.scoreText.getText().toString());
    assertEquals("Deep 70 min · Light 240 min · REM 100 min · Wake 30 min", report.stagesText.getText().toString());

    // ✕ asks for confirmation, and in this dialog the negative button is the one that deletes the
    // file.
    clickButton(archive, "✕");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(json.exists());
    // After deletion the card's date text no longer appears anywhere in the archive's window.
    java.util.ArrayList<View> left = new java.util.ArrayList<>();
    archive.getWindow().getDecorView().findViewsWithText(left, "2026-01-02", View.FIND_VIEWS_WITH_TEXT);
    assertTrue(left.isEmpty());
  }
}
