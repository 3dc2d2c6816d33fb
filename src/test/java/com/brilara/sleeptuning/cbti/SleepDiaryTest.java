/*
 * Checks the sleep diary and its history. The diary screen builds an entry from the last-night
 * summary kept in the app preferences and shows its times and efficiency. On save it stores the
 * entry in Firestore under the signed-in user and closes, while a summary that is too old leaves
 * the screen empty. DiaryEntry's efficiency arithmetic is tested on its own, across midnight and
 * at its edges. The history screen is checked on three nights saved through SleepDiaryRepository,
 * then again signed out.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.torvebex.ui.DiaryEntry;
import app.torvebex.ui.SleepDiaryRepository;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The diary entry from the last monitored night and the diary history, reached from the hub. */
@RunWith(RobolectricTestRunner.class)
public class SleepDiaryTest {

  /**
   * Signs the test's user out afterwards, since signIn acts on the shared FirebaseAuth instance.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  /** The last night's summary as the report screen keeps it (HomeActivity.saveReportSummary). */
  private static void lastNight(String bed, String out, int latencyMin, int wasoMin, long ageMs) {
    // The timestamp is set ageMs before now, which the screen uses to judge whether the night is
    // recent; the report date names the Firestore document the diary is saved to.
    RuntimeEnvironment.getApplication().getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("last_bci_available", true).putLong("last_report_ts", System.currentTimeMillis() - ageMs)
        .putString("last_report_date", "2026-12-15").putString("last_start_time", bed)
        .putString("last_end_time", out).putInt("last_sol_min", latencyMin).putInt("last_waso_min", wasoMin)
        .putInt("last_arousal_count", 3).commit();
  }

  private static String text(SleepDiaryActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void diaryShowsLastNightsEfficiencyAndSavesTheRatedEntry() {
    String uid = signIn("diary-user");
    // An hour-old night from 23:30 to 07:00, with 30 minutes to fall asleep and 20 awake.
    lastNight("23:30", "07:00", 30, 20, 3600_000L);
    Intent toDiary = fromHub(R.id.tile_diary);
    assertStarts(SleepDiaryActivity.class, toDiary);
    SleepDiaryActivity diary = open(SleepDiaryActivity.class, toDiary);
    assertEquals("23:30", text(diary, R.id.start_time_text));
    // Onset is bedtime plus latency: 23:30 + 30 minutes.
    assertEquals("00:00", text(diary, R.id.sleep_onset_text));
    // 450 minutes between bedtime and getting up.
    assertEquals("7h 30m", text(diary, R.id.total_sleep_text));
    // 450 less 30 latency and 20 awake leaves 400 minutes, which is 6h 40m.
    assertEquals("6h 40m", text(diary, R.id.awake_text));
    // 400 of 450 minutes in bed asleep.
    assertEquals("89%", text(diary, R.id.efficiency_text));

    // The seek bar counts from 0, so progress 7 is shown and saved as rating 8.
    diary.ratingSeekBar.setProgress(7);
    assertEquals("8", diary.ratingValueText.getText().toString());
    diary.editButton.performClick();
    idle();
    // Saving toasts the efficiency and the rating, then finishes the screen.
    assertEquals(diary.getString(R.string.diary_saved_toast, 89, "8"), ShadowToast.getTextOfLatestToast());
    assertTrue(diary.isFinishing());
    DocumentSnapshot saved = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("sleep_diary").document("2026-12-15").get().getResult();
    // Stored as longs: efficiency 89, rating 8 and 400 minutes asleep.
    assertEquals(Long.valueOf(89), saved.getLong("sleepEfficiency"));
    assertEquals(Long.valueOf(8), saved.getLong("sleepQuality"));
    assertEquals(Long.valueOf(400), saved.getLong("totalSleepTimeMin"));
  }

  @Test
  public void aNightOlderThanTwoDaysLeavesTheDiaryEmpty() {
    // 49 hours old, just past two days.
    lastNight("23:30", "07:00", 30, 20, 49 * 3600_000L);
    SleepDiaryActivity diary = open(SleepDiaryActivity.class, fromHub(R.id.tile_diary));
    assertEquals(View.VISIBLE, diary.emptyPanel.getVisibility());
    assertEquals(View.GONE, diary.editButton.getVisibility());
  }

  /**
   * The last argument fills wakeCount, which the efficiency sums subtract as minutes awake after
   * onset.
   */
  private static DiaryEntry entry(String bed, String asleep, String out, int wasoMin) {
    DiaryEntry e = new DiaryEntry();
    e.bedTime = bed;
    e.onsetTime = asleep;
    e.wakeTime = out;
    e.wakeCount = wasoMin;
    return e;
  }

  @Test
  public void efficiencyComesFromTheTimesGiven() {
    // Across midnight (out of bed is earlier on the clock than bedtime): 480 in bed, 430 asleep.
    DiaryEntry night = entry("23:00", "23:30", "07:00", 20);
    // 480 - 30 - 20 = 430 asleep; 430 / 480 is 89.6, given as 90.
    assertEquals(430, night.asleepMinutes());
    assertEquals(90, night.efficiencyPercent());
    // Same day: 300 in bed, 20 to fall asleep.
    assertEquals(93, entry("01:00", "01:20", "06:00", 0).efficiencyPercent());
    // No onset time: no latency counted.
    assertEquals(100, entry("22:00", "", "06:00", 0).efficiencyPercent());
    // No time in bed: 0, not a division by zero.
    assertEquals(0, entry("07:00", "07:00", "07:00", 0).efficiencyPercent());
    // More awake minutes than time in bed: floored at 0.
    assertEquals(0, entry("23:00", "23:30", "00:00", 90).efficiencyPercent());
  }

  private static void save(String date, String bed, String asleep, String out, int wasoMin) {
    DiaryEntry e = entry(bed, asleep, out, wasoMin);
    e.dateStr = date;
    // Every saved night has rating 7.
    e.rating = 7;
    SleepDiaryRepository.saveSleepDiary(RuntimeEnvironment.getApplication(), e);
  }

  @Test
  public void historyShowsTheSavedNightsWithTheirAverage() {
    signIn("history-user");
    save("2026-12-13", "23:00", "23:30", "07:00", 20); // 90%, 430 min
    save("2026-12-14", "23:00", "23:20", "06:00", 0);  // 95%, 400 min
    save("2026-12-15", "22:00", "23:00", "06:00", 60); // 75%, 360 min
    // Drains the main looper after the saves so the history reads all three nights.
    idle();
    Intent toHistory = fromHub(R.id.tile_diary_history);
    assertStarts(SleepDiaryHistoryActivity.class, toHistory);
    SleepDiaryHistoryActivity history = open(SleepDiaryHistoryActivity.class, toHistory);
    // The mean of 90, 95 and 75 is 86.7, shown as 87%.
    assertEquals("87%", history.latestScoreText.getText().toString());
    // Mean asleep is (430 + 400 + 360) / 3 = 396.7 minutes, shown as 6 h 37 min.
    assertEquals(history.getString(R.string.diary_avg_asleep, 6, 37), history.summaryText.getText().toString());
    assertEquals(history.getString(R.string.diary_summary, 3, 3), history.subtitleText.getText().toString());
    assertEquals(3, history.summaryContainer.getChildCount());
    // A row and a divider per night, oldest first.
    assertEquals(6, history.listContainer.getChildCount());
    TextView firstDate = (TextView) ((android.view.ViewGroup) history.listContainer.getChildAt(0)).getChildAt(0);
    assertEquals("2026-12-13", firstDate.getText().toString());

    FirebaseAuth.getInstance().signOut();
    // Reopening with the same intent after sign-out shows the empty message in the summary view.
    SleepDiaryHistoryActivity signedOut = open(SleepDiaryHistoryActivity.class, toHistory);
    assertEquals(history.getString(R.string.sleep_diary_history_empty), signedOut.summaryText.getText().toString());
  }
}
