/*
 * Opens the hygiene checklist from the hub and ticks its first habit. It then checks the count in
 * the summary, the day's key in the CBT-I preferences and a day document in Firestore under the
 * user. Reopening on the same day must show the tick kept and counted. The info button beside a
 * habit must open a dialog with that habit's description.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.findText;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The daily sleep-hygiene checklist, from the hub. */
@RunWith(RobolectricTestRunner.class)
public class SleepHygieneTest {

  /**
   * Signs the test user out afterwards on the shared FirebaseAuth instance.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void checkingAHabitCountsItAndKeepsItForTheDay() {
    String uid = signIn("hygiene-user");
    Intent toHygiene = fromHub(R.id.tile_hygiene);
    assertStarts(SleepHygieneActivity.class, toHygiene);
    SleepHygieneActivity hygiene = open(SleepHygieneActivity.class, toHygiene);
    assertEquals(18, hygiene.checkBoxes.size());
    // The list opens with the environment category heading before its items.
    assertEquals(hygiene.getString(R.string.hyg_cat_env), ((TextView) hygiene.container.getChildAt(0)).getText().toString());
    assertEquals(hygiene.getString(R.string.hyg_summary, 0, 18), hygiene.summaryText.getText().toString());

    // The first box is the dark-room item, as the env_dark preference key checked below shows.
    hygiene.checkBoxes.get(0).performClick();
    idle();
    assertEquals(hygiene.getString(R.string.hyg_summary, 1, 18), hygiene.summaryText.getText().toString());
    assertTrue(hygiene.getSharedPreferences("aika_cbti_prefs", 0).getBoolean("hygiene_" + hygiene.today + "_env_dark", false));
    // The day's document is named by the activity's today string and repeats it in dateStr.
    DocumentSnapshot day = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("sleep_hygiene").document(hygiene.today).get().getResult();
    assertEquals(hygiene.today, day.getString("dateStr"));

    // Reopened the same day: the habit is still checked and counted.
    SleepHygieneActivity again = open(SleepHygieneActivity.class, toHygiene);
    assertTrue(again.checkBoxes.get(0).isChecked());
    assertEquals(again.getString(R.string.hyg_summary, 1, 18), again.summaryText.getText().toString());

    // The "?" beside a habit explains it.
    View info = ((ViewGroup) again.checkBoxes.get(0).getParent()).getChildAt(1);
    info.performClick();
    idle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // findText searches the dialog's own window, not the activity's.
    assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        again.getString(R.string.hygiene_env_dark_desc), false));
  }
}
