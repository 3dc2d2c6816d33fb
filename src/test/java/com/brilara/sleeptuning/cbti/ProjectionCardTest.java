/*
 * Covers the projection cards reached from the hub tile. The last night's metrics are written to
 * the app preferences first, and the screen picks an insomnia type from them for its title. The
 * first test follows the slideshow, the tap that stops it, and four answer rounds with a blank
 * answer rejected. It then checks the intent to the report, which carries the answers and the
 * type, and the thought record saved in Firestore. The second test reopens the screen for several
 * nights and checks the type each one yields.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idle;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.signIn;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The projection cards, from the hub, up to the cognitive report they open. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionCardTest {

  /**
   * Signs out after each test so signIn's user is not left on the shared FirebaseAuth instance.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  /**
   * Writes a night in the order latency, wake after onset, arousals, deep, REM and light minutes,
   * then efficiency percent, with wake minutes fixed at 0; commit is synchronous, so the values
   * are stored before the screen opens.
   */
  private static void lastNight(int latency, int waso, int arousals, int deep, int rem, int light, int eff) {
    RuntimeEnvironment.getApplication().getSharedPreferences("aika_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("last_bci_available", true).putInt("last_sol_min", latency).putInt("last_waso_min", waso)
        .putInt("last_arousal_count", arousals).putInt("last_deep_min", deep).putInt("last_rem_min", rem)
        .putInt("last_light_min", light).putInt("last_wake_min", 0).putInt("last_eff_pct", eff).commit();
  }

  /**
   * Sets the text before the click so that click submits it.
   */
  private static void answer(ProjectionCardActivity cards, View button, String text) {
    cards.answerInput.setText(text);
    button.performClick();
  }

  @Test
  public void fourRoundsOnACardSaveAThoughtRecordAndOpenTheReport() {
    String uid = signIn("projection-user");
    // 45 minutes to fall asleep makes this an onset-type night, as the title check shows.
    lastNight(45, 10, 1, 80, 90, 230, 82);
    Intent toCards = fromHub(R.id.tile_projection);
    assertStarts(ProjectionCardActivity.class, toCards);
    ProjectionCardActivity cards = open(ProjectionCardActivity.class, toCards);
    assertEquals(cards.getString(R.string.sleep_caption_stage_fmt, cards.getString(R.string.sleep_type_onset)),
        cards.stageTitle.getText().toString());
    // One dot per card, 18 in all.
    assertEquals(18, cards.dotIndicators.getChildCount());
    // The slideshow moves on every 4 s until a card is tapped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(1, cards.currentIndex);
    cards.cardView.performClick();
    // Twice the interval after the tap and still on card 1, so the tap stopped the advance.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals(1, cards.currentIndex);
    assertEquals(View.VISIBLE, cards.progressView.getVisibility());
    assertEquals(cards.getString(R.string.projection_card_q1_title), cards.promptTitle.getText().toString());

    // A whitespace-only answer counts as empty: round one shows its error toast and records
    // nothing.
    answer(cards, cards.primaryButton, "  ");
    assertEquals(cards.getString(R.string.cbti_projection_round1_error), ShadowToast.getTextOfLatestToast());
    assertTrue(cards.selectedItems.isEmpty());
    answer(cards, cards.primaryButton, "A person lying awake");
    answer(cards, cards.primaryButton, "Tired and restless");
    answer(cards, cards.primaryButton, "I will fail tomorrow");
    // The secondary button is visible by round four, and the last answer goes through it.
    assertEquals(View.VISIBLE, cards.secondaryButton.getVisibility());
    answer(cards, cards.secondaryButton, "I have managed tired days before");
    // Runs queued main-looper work before the started intent and Firestore are checked.
    idle();

    Intent toReport = started(cards);
    assertStarts(CognitiveReportActivity.class, toReport);
    // All four answers go to the report in round order.
    assertEquals(Arrays.asList("A person lying awake", "Tired and restless", "I will fail tomorrow",
        "I have managed tired days before"), toReport.getStringArrayListExtra("responses"));
    assertEquals(cards.getString(R.string.sleep_type_onset), toReport.getStringExtra("insomnia_type"));
    DocumentSnapshot saved = FirebaseFirestore.getInstance().collection("users").document(uid)
        .collection("thought_records").get().getResult().getDocuments().get(0);
    // The record's source names the card by its id; round three's answer becomes the automatic
    // thought and round four's the balanced one.
    assertEquals("projection_card_" + cards.cardTexts.id, saved.getString("source"));
    assertEquals("I will fail tomorrow", saved.getString("autoThought"));
    assertEquals("I have managed tired days before", saved.getString("balancedThought"));
  }

  @Test
  public void lastNightDecidesTheInsomniaType() {
    // Rows two and three are fragmented by 40 minutes awake or by 5 arousals; row four's stages
    // add up to 330 minutes; row five has 30 minutes of deep sleep; the last two differ only in
    // efficiency, 88 giving good and 80 low efficiency.
    Object[][] nights = {
        {new int[] {45, 10, 1, 80, 90, 230, 82}, R.string.sleep_type_onset},
        {new int[] {10, 40, 1, 80, 90, 230, 82}, R.string.sleep_type_fragmented},
        {new int[] {10, 10, 5, 80, 90, 230, 82}, R.string.sleep_type_fragmented},
        {new int[] {15, 10, 1, 60, 80, 190, 85}, R.string.sleep_type_short},
        {new int[] {25, 10, 1, 30, 90, 300, 90}, R.string.sleep_type_low_deep},
        {new int[] {25, 10, 1, 80, 90, 260, 88}, R.string.sleep_type_good},
        {new int[] {25, 10, 1, 80, 90, 260, 80}, R.string.sleep_type_low_efficiency}};
    for (Object[] night : nights) {
      int[] n = (int[]) night[0];
      lastNight(n[0], n[1], n[2], n[3], n[4], n[5], n[6]);
      // Reopens from the hub each time so the screen reads this row's preferences.
      ProjectionCardActivity cards = open(ProjectionCardActivity.class, fromHub(R.id.tile_projection));
      // The night's numbers are the failure message, naming the row that failed.
      assertEquals(Arrays.toString(n), cards.getString(R.string.sleep_caption_stage_fmt, cards.getString((Integer) night[1])),
          cards.stageTitle.getText().toString());
    }
  }
}
