/*
 * Covers the manual sleep entry end to end. The report screen's button starts
 * ManualReportInputActivity for a result. The form turns typed times and counts into minutes and
 * an efficiency. The report screen then renders the returned intent and stores its score. The form
 * helper builds a fresh activity and fills all five fields, and save clicks and drains the main
 * looper so toasts and the finish are recorded before the asserts. A second test checks refusals
 * of empty, malformed and out-of-range times, and the case where bed and wake times are equal.
 */
package com.brilara.sleeptuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.brilara.sleeptuning.report.SleepReportActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The report screen's "Manual" button, the entry form's checks and the report it returns. */
@RunWith(RobolectricTestRunner.class)
public class ManualReportInputTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Parameters follow the fields in order: bedtime, wake time, then sol into durationInput, waso
   * into latencyInput, and the awakenings count.
   */
  private ManualReportInputActivity form(String bed, String wake, String sol, String waso, String awakenings) {
    ManualReportInputActivity form = Robolectric.buildActivity(ManualReportInputActivity.class,
        new Intent(app, ManualReportInputActivity.class)).setup().get();
    form.bedtimeInput.setText(bed);
    form.wakeTimeInput.setText(wake);
    form.durationInput.setText(sol);
    form.latencyInput.setText(waso);
    form.awakeningsInput.setText(awakenings);
    return form;
  }

  private static void save(ManualReportInputActivity form) {
    form.findViewById(R.id.saveButton).performClick();
    // Drains posted work, so the toast or the result set by the save click exists before the test
    // reads it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void enteredNightComesBackAsTheReport() throws Exception {
    SleepReportActivity report = Robolectric.buildActivity(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true)).setup().get();
    ReportCenterTest.drain(report);
    ReportCenterTest.clickButton(report, app.getString(R.string.sr_btn_manual));
    ShadowActivity.IntentForResult asked = shadowOf(report).getNextStartedActivityForResult();
    // The request code the report screen starts the form with; the result below is delivered back
    // with the same intent.
    assertEquals(1001, asked.requestCode);
    assertEquals(ManualReportInputActivity.class.getName(), asked.intent.getComponent().getClassName());

    // Worked numbers: 23:30 to 07:00 crosses midnight, giving 450 minutes in bed; subtracting 20
    // and 10 leaves 420 asleep; 420 / 450 is 93.3, kept as 93.
    ManualReportInputActivity form = form("23:30", "07:00", "20", "10", "2");
    form.qualityBar.setProgress(7);
    save(form);
    ShadowActivity shadowForm = shadowOf(form);
    assertTrue(form.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowForm.getResultCode());
    Intent result = shadowForm.getResultIntent();
    assertEquals(420, result.getIntExtra("manual_report_tst", -1));
    assertEquals(450, result.getIntExtra("manual_report_tib", -1));
    assertEquals(93, result.getIntExtra("manual_report_eff", -1));

    // receiveResult hands the form's result to the report screen's onActivityResult, as the system
    // would once the form finishes.
    shadowOf(report).receiveResult(asked.intent, Activity.RESULT_OK, result);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("93", report.scoreText.getText().toString());
    // The stage minutes add up to the entered night: 92 + 227 + 101 = 420 asleep, and Wake 30 is
    // the 20 + 10 entered.
    assertEquals("Deep 92 min · Light 227 min · REM 101 min · Wake 30 min", report.stagesText.getText().toString());
    assertEquals("Sleep 7h 00m · Latency 20 min · WASO 10 min · Arousals 2 · Efficiency 93%",
        report.metricsText.getText().toString());
    // The score is also written to the aika_prefs file under last_score.
    assertEquals(93, app.getSharedPreferences("aika_prefs", 0).getInt("last_score", -1));
  }

  /** An empty or malformed time is refused; equal bed and wake times give no sleep and efficiency 0. */
  @Test
  public void timesAreCheckedAndEfficiencyStaysInBounds() {
    ManualReportInputActivity empty = form("", "07:00", "", "", "");
    save(empty);
    assertEquals(app.getString(R.string.manual_times_required), ShadowToast.getTextOfLatestToast());
    assertFalse(empty.isFinishing());

    ManualReportInputActivity malformed = form("7:5", "07:00", "", "", "");
    save(malformed);
    assertEquals(app.getString(R.string.manual_time_format), ShadowToast.getTextOfLatestToast());
    assertFalse(malformed.isFinishing());
    // The right shape with an hour past 23 is refused too.
    ManualReportInputActivity outOfRange = form("25:00", "07:00", "", "", "");
    save(outOfRange);
    assertFalse(outOfRange.isFinishing());

    // Equal times give 0 minutes in bed and 0 asleep; the form still saves and returns 0 for
    // efficiency and score.
    ManualReportInputActivity same = form("23:00", "23:00", "", "", "");
    save(same);
    Intent result = shadowOf(same).getResultIntent();
    assertEquals(0, result.getIntExtra("manual_report_tib", -1));
    assertEquals(0, result.getIntExtra("manual_report_tst", -1));
    assertEquals(0, result.getIntExtra("manual_report_eff", -1));
    assertEquals(0, result.getIntExtra("manual_report_score", -1));
  }
}
