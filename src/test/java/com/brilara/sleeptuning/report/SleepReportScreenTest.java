/*
 * Exercises the sleep-report activity under Robolectric as its starters open it: in demo mode,
 * with no extras, or with a too-short recording. It covers the metric bounds from
 * EdfReader.computeMetrics, rating a night, the PNG export into MediaStore, and sharing to the
 * community. Background work runs on the activity's executor, so drain waits on it and idles the
 * main looper before views are checked. The sharing test starts a local BackendServer, signs in,
 * and afterwards queries the backend to see the posted report; tearDown signs out and stops any
 * backend started.
 */
package com.brilara.sleeptuning.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.handlers.EdfReader;
import app.handlers.SleepReport;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.StatusFeedActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.backend.BackendServer;

/** The report screen, its export and sharing it, started as their real starters start them. */
@RunWith(RobolectricTestRunner.class)
public class SleepReportScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Only the sharing test starts a backend, so tearDown stops it only when it is set.
   */
  private BackendServer backend;

  @After
  public void tearDown() {
    FirebaseAuth.getInstance().signOut();
    if (backend != null) backend.stop();
  }

  private static void drain(SleepReportActivity activity) throws Exception {
    for (int i = 0; i < 2; i++) {
      // Waiting on an empty task submitted to the activity's executor, then idling the main
      // looper, lets the background work and the view updates it posts finish. The second pass
      // covers work handed back to the executor by the first pass's main-thread steps.
      activity.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The demo night, as the CBT-I hub's report tile opens it when there is no recent recording. */
  private SleepReportActivity demo() throws Exception {
    // The is_demo extra makes the activity build the demo night instead of looking for a
    // recording.
    SleepReportActivity activity = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true)).setup().get();
    drain(activity);
    return activity;
  }

  private static View withText(View v, String text) {
    // Searches depth-first and returns the first TextView whose whole text matches exactly, or
    // null when none does, so click fails if a label is missing.
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = withText(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void click(SleepReportActivity activity, int label) {
    // The label is resolved from its resource id, so the button is found by the text the user
    // sees.
    withText(activity.getWindow().getDecorView(), activity.getString(label)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void demoNightShowsItsStagingWithoutBeingSaved() throws Exception {
    SleepReportActivity activity = demo();
    assertTrue(activity.dateText.getText().toString().startsWith("2025-01-15"));
    int score = Integer.parseInt(activity.scoreText.getText().toString());
    assertTrue(score >= 0 && score <= 100);
    // The stages line lists deep sleep first.
    assertTrue(activity.stagesText.getText().toString().startsWith("Deep "));
    assertTrue(activity.extraText.getText().toString().contains("SDK_FSM"));
    assertFalse(activity.currentReport.hypnogramTimeline.isEmpty());
    // last_score keeps its -1 default, which shows the demo night is not saved as a score.
    assertEquals(-1, app.getSharedPreferences("aika_prefs", 0).getInt("last_score", -1));
  }

  /** The session-complete notification starts the screen without extras: the newest recording is reported. */
  @Test
  public void withoutExtrasTheNewestRecordingIsReported() throws Exception {
    // A known age and gender let the report skip the profile dialog, and the report's age is taken
    // from this stored 25.
    app.getSharedPreferences("aika_prefs", 0).edit().putInt("user_age", 25).putString("user_gender", "male").commit();
    com.brilara.sleeptuning.TestRecordings.writeNight(
        app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), com.brilara.sleeptuning.TestRecordings.NIGHT);
    SleepReportActivity activity = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class)).setup().get();
    drain(activity);
    // The recording written by TestRecordings.NIGHT scores 70.
    assertEquals("70", activity.scoreText.getText().toString());
    assertEquals(25, activity.currentReport.ageYears);
  }

  @Test
  public void tooShortRecordingShowsAnErrorInsteadOfAReport() throws Exception {
    // A known profile skips the age/gender dialog.
    app.getSharedPreferences("aika_prefs", 0).edit().putInt("user_age", 40).putString("user_gender", "female").commit();
    // A recording this short cannot be scored, so the screen shows an error instead of a report.
    File edf = com.brilara.sleeptuning.TestRecordings.writeNight(
        app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), new int[][] {{3, 2}, {1, 4}});
    SleepReportActivity activity = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("edf_file_path", edf.getAbsolutePath())).setup().get();
    drain(activity);
    assertNullReport(activity);
    // The status text is passed as the failure message, so a mismatch shows what was displayed.
    assertTrue(activity.statusText.getText().toString(), activity.statusText.getText().toString().contains("too short"));
  }

  private static void assertNullReport(SleepReportActivity activity) {
    assertEquals(null, activity.currentReport);
    // With no report, the report content is hidden rather than left showing stale views.
    assertEquals(View.GONE, activity.reportContent.getVisibility());
  }

  /** Efficiency and score stay within 0-100: a perfect night scores 100, a sleepless one no more than 5. */
  @Test
  public void scoreAndEfficiencyBounds() {
    ArrayList<Integer> perfect = new ArrayList<>();
    // Every fifth of 960 epochs is REM and the rest deep (768 deep, 192 REM), a night with no wake
    // at all.
    for (int i = 0; i < 960; i++) perfect.add(i % 5 == 4 ? EdfReader.REM : EdfReader.DEEP);
    SleepReport best = new SleepReport();
    EdfReader.computeMetrics(best, perfect, 0L, 25, "");
    assertEquals(100, best.totalScore);
    assertEquals(100, best.sleepEfficiencyPct);
    assertEquals(0, best.sleepLatencyMin);

    // In the sleepless night every one of the 960 epochs is WAKE.
    ArrayList<Integer> sleepless = new ArrayList<>(Collections.nCopies(960, EdfReader.WAKE));
    SleepReport worst = new SleepReport();
    EdfReader.computeMetrics(worst, sleepless, 0L, 70, "");
    assertEquals(0, worst.sleepEfficiencyPct);
    assertEquals(0, worst.totalMinutes);
    // No sleep is ever reached, so latency spans the whole record: 480 minutes across 960 epochs
    // is half a minute per epoch.
    assertEquals(480, worst.sleepLatencyMin);
    // Even with no sleep the score is 5 rather than 0.
    assertEquals(5, worst.totalScore);
  }

  @Test
  public void ratingTheNightShowsTheRating() throws Exception {
    SleepReportActivity activity = demo();
    click(activity, R.string.sr_btn_rate);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
    // The rating bar is zero-based: progress 7 is saved as a rating of 8.
    bar.setProgress(7);
    // The rating is kept by the button labelled confirm.
    assertEquals(activity.getString(R.string.commonConfirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The rating is stored on the current report and repeated in the extra text, formatted with
    // reportScoreUnit.
    assertEquals(8, activity.currentReport.rating);
    assertTrue(activity.extraText.getText().toString().contains(activity.getString(R.string.reportScoreUnit, 8)));
  }

  private static SeekBar findSeekBar(View v) {
    if (v instanceof SeekBar) return (SeekBar) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        SeekBar found = findSeekBar(((ViewGroup) v).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * The Image button puts a PNG of the report in the gallery (the JSON archive is checked in
   * ReportCenterTest; the PDF button needs android.graphics.pdf natives, which Robolectric lacks).
   */
  @Test
  public void exportsImageToTheGallery() throws Exception {
    SleepReportActivity activity = demo();
    // Only the digits of the report id are kept, and these appear in the exported file's name.
    String id = activity.currentReport.reportId.replaceAll("[^0-9]", "");
    ShadowContentResolver resolver = shadowOf(app.getContentResolver());

    click(activity, R.string.sr_btn_image);
    drain(activity);
    // Exactly one row is inserted into the external images collection, which puts the PNG in the
    // gallery.
    assertEquals(1, resolver.getInsertStatements().size());
    ContentValues png = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
    assertEquals("image/png", png.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertTrue(png.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("Somnio_" + id + "_"));
    // Formatting report_run_fail with an empty argument gives its fixed prefix, so any failure
    // toast would start with it.
    assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.report_run_fail, "")));
  }

  /** Share opens the share sheet; Confirm posts the report to the community and opens the feed. */
  @Test
  public void sharingPostsTheReportAndOpensTheFeed() throws Exception {
    // The backend is started before the report is built so the share request reaches it.
    backend = BackendServer.startAndPointApp(0);
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("share-user", null));
    // The uid is read straight after sign-in and later builds the backend's "Bearer local." token.
    String uid = FirebaseAuth.getInstance().getUid();
    SleepReportActivity activity = demo();
    SleepReport report = activity.currentReport;

    click(activity, R.string.sr_btn_share);
    androidx.fragment.app.Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("share_report");
    assertNotNull(sheet);
    View root = sheet.getView();
    // The share sheet shows the report's total score.
    assertNotNull(withText(root, String.valueOf(report.totalScore)));
    ((EditText) findEditText(root)).setText("warm milk");
    // Confirm posts the report together with the typed comment, then opens the feed.
    withText(root, activity.getString(R.string.sch_confirm)).performClick();

    Intent feed = null;
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    // The post goes over the network, so the main looper is idled repeatedly, for up to 20
    // seconds, until the activity has started the feed.
    while (feed == null && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      feed = shadowOf(activity).getNextStartedActivity();
    }
    assertNotNull(feed);
    assertEquals(StatusFeedActivity.class.getName(), feed.getComponent().getClassName());
    // The show_reports extra opens the feed on its report list.
    assertTrue(feed.getBooleanExtra("show_reports", false));

    Request list = new Request.Builder().url(backend.url() + "/api/community/reports?limit=5")
        .addHeader("Authorization", "Bearer local." + uid).build();
    try (Response response = new OkHttpClient().newCall(list).execute()) {
      // The newest shared report comes back first, and it carries the uid, comment, score, date
      // and deep-sleep minutes of the report that was shared.
      JSONObject shared = new JSONObject(response.body().string()).getJSONArray("reports").getJSONObject(0);
      assertEquals(uid, shared.getString("uid"));
      assertEquals("warm milk", shared.getString("comment"));
      assertEquals(report.totalScore, shared.getInt("score"));
      assertEquals(report.date, shared.getString("date"));
      assertEquals((int) report.stageMinutes.get("Deep"), shared.getInt("deepMin"));
    }
  }

  private static View findEditText(View v) {
    // Returns the first EditText found depth-first, or null when there is none.
    if (v instanceof EditText) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = findEditText(((ViewGroup) v).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
