/*
 * Checks the progress dashboard opened from the hub tile against data seeded before it opens. The
 * seed is one diary night saved through the repository, three thought records written straight to
 * Firestore under the signed-in uid, and module and hygiene flags put in the CBT-I preferences.
 * The signed-in test reads each summary view and then refreshes. The signed-out test sees
 * placeholders and a sign-in toast.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import app.torvebex.ui.DiaryEntry;
import app.torvebex.ui.SleepDiaryRepository;
import com.brilara.sleeptuning.R;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The progress dashboard (diary efficiency, thought records, modules, hygiene), from the hub. */
@RunWith(RobolectricTestRunner.class)
public class CbtiProgressTest {

  /**
   * Runs after each test so one test's user is not left on the shared FirebaseAuth instance that
   * signIn uses.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  /**
   * Writes one document under users/uid/thought_records with the given id; a null effectiveness
   * leaves the field out rather than storing a null.
   */
  private static void thoughtRecord(String uid, String id, String source, Integer effectiveness) {
    Map<String, Object> record = new HashMap<>();
    record.put("source", source);
    record.put("recordedAt", Timestamp.now());
    if (effectiveness != null) record.put("effectiveness", effectiveness);
    FirebaseFirestore.getInstance().collection("users").document(uid).collection("thought_records")
        .document(id).set(record);
  }

  @Test
  public void dashboardSumsUpTheProgramme() {
    String uid = signIn("progress-user");
    Context app = RuntimeEnvironment.getApplication();
    // Today's date in yyyy-MM-dd form, used both for the diary night and inside the hygiene keys
    // below, so all of it falls on the current day.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    DiaryEntry night = new DiaryEntry();
    night.dateStr = today;
    night.bedTime = "23:00";
    night.onsetTime = "23:30";
    night.wakeTime = "07:00";
    // wakeCount is taken as minutes awake: 480 minutes in bed, less 30 to fall asleep and 20
    // awake, leaves 430, the source of the 90% and 7-hour figures below.
    night.wakeCount = 20;
    SleepDiaryRepository.saveSleepDiary(app, night);
    thoughtRecord(uid, "tr_1", "free_form", 62);
    thoughtRecord(uid, "tr_2", "free_form", 40);
    thoughtRecord(uid, "proj_3_1", "projection_card_3", null);
    // commit writes synchronously, so the flags are stored before the activity reads them: two
    // modules done and two bedroom items ticked today.
    app.getSharedPreferences("aika_cbti_prefs", 0).edit()
        .putStringSet("cbti_modules_done", new HashSet<>(Arrays.asList("1", "3")))
        .putBoolean("hygiene_" + today + "_env_dark", true).putBoolean("hygiene_" + today + "_env_quiet", true)
        .commit();
    // Drains the main looper so work queued by the saves above runs before the dashboard loads.
    idle();

    Intent toProgress = fromHub(R.id.tile_progress);
    assertStarts(CbtiProgressActivity.class, toProgress);
    CbtiProgressActivity progress = open(CbtiProgressActivity.class, toProgress);
    // Two module ids in the done set, out of six.
    assertEquals("2/6", progress.modulesDoneText.getText().toString());
    assertEquals("90%", progress.diaryCountText.getText().toString());
    assertEquals("1/7", progress.recordCountText.getText().toString());
    // 430 minutes asleep appears as 7 whole hours in the average-asleep string.
    assertEquals(progress.getString(R.string.cbti_avg_asleep, 7), progress.streakText.getText().toString());
    assertEquals(7, progress.headerLayout.getChildCount());
    assertEquals("3", progress.lastUpdatedText.getText().toString());
    assertEquals("1", progress.averageText.getText().toString());
    // 51% is the mean of the two effectiveness values given, (62 + 40) / 2; the projection record
    // has none.
    assertEquals("51%", progress.emptyText.getText().toString());
    // Bedroom: 2 of 4 items x 7 days.
    ViewGroup bedroom = (ViewGroup) progress.barContainer.getChildAt(0);
    // 2 ticked of 28 possible is about 7.1, shown as 7%.
    assertEquals("7%", ((TextView) bedroom.getChildAt(2)).getText().toString());

    // Refreshing reloads the data and rebuilds the bars, which come back as four rows.
    progress.findViewById(R.id.refresh_text).performClick();
    idle();
    assertEquals(4, progress.barContainer.getChildCount());
  }

  @Test
  public void signedOutShowsPlaceholders() {
    // No signIn here, so there is no user: the modules count shows "--" and a toast asks for
    // sign-in.
    CbtiProgressActivity progress = open(CbtiProgressActivity.class, fromHub(R.id.tile_progress));
    assertEquals("--", progress.modulesDoneText.getText().toString());
    assertEquals(progress.getString(R.string.progress_sign_in_hint), ShadowToast.getTextOfLatestToast());
  }
}
