/*
 * Drives the thought-record screen opened from the hub tile and reads back what it saves in
 * Firestore under users/{uid}/thought_records. Each case fills the automatic thought, the evidence
 * and reframe fields, and the before and after ratings, then clicks save. The tests check the
 * success toast's effectiveness percentage, the trimmed thought, the stored source and the stored
 * effectiveness. They also check the refusals for a signed-out user and for a blank thought.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The thought record (cognitive restructuring diary), from the hub. */
@RunWith(RobolectricTestRunner.class)
public class ThoughtRecordTest {

  /**
   * FirebaseAuth keeps the user between tests, so every test ends signed out.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  private static List<DocumentSnapshot> records(String uid) {
    // The query's result is read straight after get(), with no listener attached.
    return FirebaseFirestore.getInstance().collection("users").document(uid).collection("thought_records")
        .get().getResult().getDocuments();
  }

  /**
   * Every call opens a new activity from the same hub intent, so a test can fill and save several
   * records in turn.
   */
  private static ThoughtRecordActivity fill(Intent intent, String thought, int before, int after) {
    ThoughtRecordActivity record = open(ThoughtRecordActivity.class, intent);
    record.autoThoughtInput.setText(thought);
    record.evidenceForInput.setText("I slept badly twice this week");
    record.reframeInput.setText("One bad night does not ruin the week");
    // The seek bars are zero-based, so a 1–10 rating n is set as progress n - 1; rating 8 becomes
    // progress 7, and the screen shows "8".
    record.beliefSeekBar.setProgress(before - 1);
    record.moodSeekBar.setProgress(after - 1);
    return record;
  }

  @Test
  public void savedRecordStoresHowMuchTheDistressFell() {
    String uid = signIn("thought-user");
    Intent toRecord = fromHub(R.id.tile_thought_record);
    assertStarts(ThoughtRecordActivity.class, toRecord);
    ThoughtRecordActivity record = fill(toRecord, "  I will never sleep tonight ", 8, 3);
    assertEquals("8", record.beliefValueText.getText().toString());
    record.findViewById(R.id.btnSaveAndNext).performClick();
    idle();
    // The rating falling from 8 to 3 is (8 - 3) / 8 = 62.5 %, which comes out as 62.
    assertEquals(record.getString(R.string.toast_save_success, 62), ShadowToast.getTextOfLatestToast());
    assertTrue(record.isFinishing());
    DocumentSnapshot saved = records(uid).get(0);
    // Leading and trailing spaces are trimmed from the saved thought.
    assertEquals("I will never sleep tonight", saved.getString("autoThought"));
    assertEquals("free_form", saved.getString("source"));
    assertEquals(Long.valueOf(62), saved.getLong("effectiveness"));
  }

  @Test
  public void effectivenessAndTheChecksBeforeSaving() {
    Intent toRecord = fromHub(R.id.tile_thought_record);
    // Signed out: nothing is saved.
    ThoughtRecordActivity signedOut = fill(toRecord, "I am broken", 8, 3);
    signedOut.findViewById(R.id.btnSaveAndNext).performClick();
    assertEquals(signedOut.getString(R.string.thought_record_login_required), ShadowToast.getTextOfLatestToast());
    assertFalse(signedOut.isFinishing());

    String uid = signIn("thought-rules");
    // A thought of spaces alone trims to empty and is refused, and no document is written.
    ThoughtRecordActivity blank = fill(toRecord, "   ", 8, 3);
    blank.findViewById(R.id.btnSaveAndNext).performClick();
    assertEquals(blank.getString(R.string.thought_record_auto_thought_required), ShadowToast.getTextOfLatestToast());
    assertTrue(records(uid).isEmpty());

    // Distress 10 -> 3 is 70 %; distress that rises counts as 0, never negative.
    int[][] cases = {{10, 3, 70}, {4, 9, 0}, {1, 1, 0}};
    for (int[] c : cases) {
      ThoughtRecordActivity r = fill(toRecord, "thought " + c[0], c[0], c[1]);
      r.findViewById(R.id.btnSaveAndNext).performClick();
      idle();
      assertEquals(r.getString(R.string.toast_save_success, c[2]), ShadowToast.getTextOfLatestToast());
    }
  }
}
