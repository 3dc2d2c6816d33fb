/*
 * Tests navigation into and within the CBT-I hub. The demo sleep report's CBT-I button opens the
 * hub, and its programme tiles each start their own screen. The report tile chooses between the
 * report centre and the demo report from two aika_prefs values. The dialog opened by the more tile
 * dismisses itself after 30 s, or, when cancelled early, its pending dismiss task is taken off the
 * main handler.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.findText;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.ReportCenterActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The CBT-I hub, opened from the sleep report, and its tiles. */
@RunWith(RobolectricTestRunner.class)
public class CbtiHubTest {

  @Test
  public void reportScreenOpensTheHubWhoseTilesOpenTheProgrammeScreens() {
    Context app = RuntimeEnvironment.getApplication();
    SleepReportActivity report = open(SleepReportActivity.class,
        new Intent(app, SleepReportActivity.class).putExtra("is_demo", true));
    findText(report, report.getString(R.string.sr_btn_cbti)).performClick();
    Intent toHub = started(report);
    assertStarts(CbtiHubActivity.class, toHub);

    CbtiHubActivity hub = open(CbtiHubActivity.class, toHub);
    // tiles and screens are parallel by index, so a new tile needs its screen at the same position
    // in both arrays.
    int[] tiles = {R.id.tile_progress, R.id.tile_diary, R.id.tile_diary_history, R.id.tile_stimulus,
        R.id.tile_projection, R.id.tile_thought_record, R.id.tile_hygiene, R.id.tile_modules};
    @SuppressWarnings("unchecked")
    Class<? extends Activity>[] screens = new Class[] {CbtiProgressActivity.class, SleepDiaryActivity.class,
        SleepDiaryHistoryActivity.class, StimulusControlActivity.class, ProjectionCardActivity.class,
        ThoughtRecordActivity.class, SleepHygieneActivity.class, CbtiModulesActivity.class};
    for (int i = 0; i < tiles.length; i++) {
      hub.findViewById(tiles[i]).performClick();
      assertStarts(screens[i], started(hub));
    }
    hub.findViewById(R.id.btn_back).performClick();
    assertTrue(hub.isFinishing());
  }

  @Test
  public void reportTileOpensTheReportCentreOnlyForBciDataUnder48Hours() {
    Context app = RuntimeEnvironment.getApplication();
    // No BCI night: the demo report.
    Intent demo = fromHub(R.id.tile_report);
    assertStarts(SleepReportActivity.class, demo);
    assertTrue(demo.getBooleanExtra("is_demo", false));

    // The last report is 47 h old, under the 48 h limit, so the report centre opens.
    app.getSharedPreferences("aika_prefs", 0).edit().putBoolean("last_bci_available", true)
        .putLong("last_report_ts", System.currentTimeMillis() - 47 * 3600_000L).commit();
    assertStarts(ReportCenterActivity.class, fromHub(R.id.tile_report));

    app.getSharedPreferences("aika_prefs", 0).edit()
        .putLong("last_report_ts", System.currentTimeMillis() - 49 * 3600_000L).commit();
    assertStarts(SleepReportActivity.class, fromHub(R.id.tile_report));
  }

  @Test
  public void loadingDialogClosesItselfAfter30Seconds() {
    CbtiHubActivity hub = open(CbtiHubActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CbtiHubActivity.class));
    hub.findViewById(R.id.tile_more).performClick();
    idle();
    assertTrue(hub.dialog.isShowing());
    // At 29 s the dialog must still be up; 2 s more (31 s in all) passes the 30 s mark and it must
    // be gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertTrue(hub.dialog.isShowing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(hub.dialog.isShowing());
    // Cancelled before the 30 s: the pending dismiss is removed with it.
    hub.findViewById(R.id.tile_more).performClick();
    // The task is captured before cancelling so the test can check it was removed from the
    // handler.
    Runnable pending = hub.dismissTask;
    assertTrue(hub.mainHandler.hasCallbacks(pending));
    ((androidx.appcompat.app.AlertDialog) hub.dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(hub.dialog.isShowing());
    assertFalse(hub.mainHandler.hasCallbacks(pending));
  }
}
