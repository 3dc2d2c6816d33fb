/*
 * Plays the projection cards through four rounds to reach the AI cognitive report, against a local
 * chat-completion server started before each test and stopped after it. The main test waits for
 * the report to fill, checks each section's text, and checks that the report's button opens a
 * thought record prefilled from it. The error test points the app at a path the server has no
 * route for and checks that the 404 ends in the error text with the content hidden. The report
 * arrives from a background thread, so both tests wait with idleUntil rather than a single idle.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.findText;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.idleUntil;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.brilara.sleeptuning.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.chat.ChatCompletionServer;

/** The AI cognitive report after the projection cards' last round, against the chat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CognitiveReportTest {

  /**
   * A new server per test, so requestCount counts only this test's calls.
   */
  private ChatCompletionServer chat;

  @Before
  public void startChat() throws Exception {
    chat = ChatCompletionServer.startAndPointApp(0);
  }

  @After
  public void stopChat() {
    chat.stop();
    // Clearing URL_PROPERTY keeps an address set during this test, such as the error test's bad
    // path, from reaching a later test.
    System.clearProperty(ChatCompletionServer.URL_PROPERTY);
  }

  /** Plays one card through its four rounds; returns the intent the last round starts. */
  private static Intent afterProjectionCards() {
    ProjectionCardActivity cards = open(ProjectionCardActivity.class, fromHub(R.id.tile_projection));
    // Tapping the card starts the rounds; rounds one to three go through the primary button and
    // the fourth through the secondary one, which ends the cards and starts the report.
    cards.cardView.performClick();
    String[] answers = {"A woman staring at the ceiling", "I feel tired and tense",
        "I will never fall asleep and tomorrow will be ruined", "Even after bad nights I got through the day"};
    for (int i = 0; i < 4; i++) {
      cards.answerInput.setText(answers[i]);
      (i < 3 ? cards.primaryButton : cards.secondaryButton).performClick();
    }
    Intent toReport = started(cards);
    assertStarts(CognitiveReportActivity.class, toReport);
    return toReport;
  }

  private static String text(TextView v) {
    return v.getText().toString();
  }

  @Test
  public void reportShowsTheSectionsOfTheAnswer() {
    CognitiveReportActivity report = open(CognitiveReportActivity.class, afterProjectionCards());
    // Waits for either outcome, so a failed request ends the wait with the error text and the
    // assertions below report it instead of the wait running out.
    idleUntil(() -> report.contentLayout.getVisibility() == View.VISIBLE
        || text((TextView) report.loadingView).startsWith("The report could not be made"));
    assertEquals(View.GONE, report.loadingView.getVisibility());
    // Exactly one request reached the server for the report.
    assertEquals(1, chat.requestCount());
    String thoughts = text(report.scoreText);
    // Each section's view begins with its heading; the thoughts section lists the round-three
    // answer as a bullet.
    assertTrue(thoughts, thoughts.startsWith(report.getString(R.string.cognitive_report_section_thoughts)));
    assertTrue(thoughts, thoughts.contains("• I will never fall asleep and tomorrow will be ruined"));
    String distortions = text(report.summaryText);
    assertTrue(distortions, distortions.contains("Catastrophizing"));
    // The core-belief heading, a new line, then the answer's text.
    assertTrue(text(report.adviceText).startsWith(report.getString(R.string.cognitive_report_section_core_belief) + "\nBehind"));
    assertEquals(report.getString(R.string.cognitive_report_section_reframe),
        text((TextView) report.strengthsLayout.getChildAt(0)));
    assertEquals(report.getString(R.string.cognitive_report_section_guidance),
        text((TextView) report.weaknessesLayout.getChildAt(0)));
    // The guidance list's first child is its heading and the second is its first item.
    assertTrue(text((TextView) report.weaknessesLayout.getChildAt(1)).startsWith("This week, try to "));

    // The report's button opens a thought record prefilled from it.
    findText(report, report.getString(R.string.cognitive_report_write_record)).performClick();
    Intent toRecord = started(report);
    assertStarts(ThoughtRecordActivity.class, toRecord);
    ThoughtRecordActivity record = open(ThoughtRecordActivity.class, toRecord);
    // The thought record takes the report's bullet list of thoughts and shows its source banner.
    assertTrue(text(record.autoThoughtInput).contains("• I will never fall asleep"));
    assertEquals(View.VISIBLE, record.findViewById(R.id.sourceBannerText).getVisibility());
  }

  @Test
  public void errorStatusTakesTheErrorBranch() {
    // Keeps the server's address but swaps the path for one it has no route for, so the server
    // answers 404.
    System.setProperty(ChatCompletionServer.URL_PROPERTY, chat.url().replace("/chat/completions", "/no/such/route"));
    CognitiveReportActivity report = open(CognitiveReportActivity.class, afterProjectionCards());
    idleUntil(() -> text((TextView) report.loadingView).startsWith("The report could not be made"));
    // The HTTP status appears in the error text.
    assertTrue(text((TextView) report.loadingView).contains("API 404"));
    assertEquals(View.GONE, report.contentLayout.getVisibility());
  }
}
