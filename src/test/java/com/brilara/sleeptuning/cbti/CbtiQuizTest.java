/*
 * Drives the weekly quiz screen. quizOfWeek reaches it as a user does, from the hub tile to the
 * module list, the week's detail screen and its start button, and checks that each hop started the
 * next activity. openQuiz starts it directly with a weekNumber extra so cases can be repeated
 * cheaply. Answers are picked by clicking the row that holds an option's indicator. Week one is a
 * self-assessment summed out of 15 and sorted into score bands; weeks three and six are marked
 * against right answers, with each option coloured.
 */
package com.brilara.sleeptuning.cbti;

import static com.brilara.sleeptuning.cbti.CbtiScreens.assertStarts;
import static com.brilara.sleeptuning.cbti.CbtiScreens.fromHub;
import static com.brilara.sleeptuning.cbti.CbtiScreens.open;
import static com.brilara.sleeptuning.cbti.CbtiScreens.started;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import com.brilara.sleeptuning.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weekly quiz, started from a quiz module's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CbtiQuizTest {

  /**
   * Module rows are in week order, so week n is child n - 1 of the list.
   */
  private static CbtiQuizActivity quizOfWeek(int week) {
    CbtiModulesActivity list = open(CbtiModulesActivity.class, fromHub(R.id.tile_modules));
    list.moduleList.getChildAt(week - 1).performClick();
    CbtiModuleDetailActivity detail = open(CbtiModuleDetailActivity.class, started(list));
    detail.findViewById(R.id.btn_start_action).performClick();
    Intent toQuiz = started(detail);
    assertStarts(CbtiQuizActivity.class, toQuiz);
    return open(CbtiQuizActivity.class, toQuiz);
  }

  private static CbtiQuizActivity openQuiz(int week) {
    return open(CbtiQuizActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), CbtiQuizActivity.class).putExtra("weekNumber", week));
  }

  /**
   * Clicks the indicator's parent view, the option row, rather than the indicator itself.
   */
  private static void choose(CbtiQuizActivity quiz, int question, int option) {
    ((View) quiz.findIndicator(question, option).getParent()).performClick();
  }

  private static String title(CbtiQuizActivity quiz) {
    return quiz.titleText.getText().toString();
  }

  @Test
  public void weekOneSelfAssessmentIsScoredOnceEveryQuestionIsAnswered() {
    CbtiQuizActivity quiz = quizOfWeek(1);
    assertEquals(5, quiz.questionContainer.getChildCount());
    String before = title(quiz);
    // Option 2 on each of the first four questions; the fifth is left open so submit can be tried
    // with one question unanswered.
    for (int q = 0; q < 4; q++) choose(quiz, q, 2);
    assertEquals(quiz.getString(R.string.cbti_quiz_progress, 4, 5), quiz.progressText.getText().toString());
    // A chosen option's indicator shows a filled dot.
    assertEquals("●", quiz.findIndicator(0, 2).getText().toString());
    quiz.findViewById(R.id.btn_submit).performClick();
    // One question open: no result yet.
    assertEquals(before, title(quiz));
    assertEquals(View.GONE, quiz.nextButton.getVisibility());

    choose(quiz, 4, 2);
    quiz.findViewById(R.id.btn_submit).performClick();
    // Each answer's option index is its score, so five answers of 2 make 10 out of 15, which falls
    // in the bad band.
    assertEquals(quiz.getString(R.string.cbti_quiz_week1_done, 10, 15), title(quiz));
    assertEquals(quiz.getString(R.string.cbti_quiz_score_bad), quiz.progressLabelText.getText().toString());
    assertEquals(View.VISIBLE, quiz.nextButton.getVisibility());
    // Once scored, the next button appears and the back button is hidden.
    assertEquals(View.GONE, quiz.backButton.getVisibility());
  }

  @Test
  public void weekOneScoreBands() {
    // Sums of 4, 5, 9 and 10 probe the band edges: 4 is good, 5 and 9 are mid, and 10 is bad.
    int[][] answers = {{0, 0, 1, 1, 2}, {0, 1, 1, 1, 2}, {3, 3, 3, 0, 0}, {3, 3, 3, 1, 0}};
    int[] bands = {R.string.cbti_quiz_score_good, R.string.cbti_quiz_score_mid, R.string.cbti_quiz_score_mid,
        R.string.cbti_quiz_score_bad};
    for (int i = 0; i < answers.length; i++) {
      // A fresh quiz per case, opened directly, so earlier answers don't carry over.
      CbtiQuizActivity quiz = openQuiz(1);
      int sum = 0;
      for (int q = 0; q < 5; q++) {
        choose(quiz, q, answers[i][q]);
        sum += answers[i][q];
      }
      quiz.findViewById(R.id.btn_submit).performClick();
      assertEquals(quiz.getString(R.string.cbti_quiz_week1_done, sum, 15), title(quiz));
      // The sum goes into the failure message, so a wrong band names the score that caused it.
      assertEquals("score " + sum, quiz.getString(bands[i]), quiz.progressLabelText.getText().toString());
    }
  }

  @Test
  public void otherWeeksCountAndMarkTheRightAnswers() {
    // Week 3's right options are 1, 1, 0, 0, 1: answering 1 everywhere gets three.
    CbtiQuizActivity week3 = quizOfWeek(3);
    // All answers are option 1: wrong at questions 2 and 3, whose right option is 0, and right
    // elsewhere.
    for (int q = 0; q < 5; q++) choose(week3, q, 1);
    week3.findViewById(R.id.btn_submit).performClick();
    assertEquals(week3.getString(R.string.cbti_quiz_week3_done, 3, 5), title(week3));
    assertEquals(week3.getString(R.string.cbti_quiz_week3_feedback_low), week3.progressLabelText.getText().toString());
    // Question 2's right option 0 is coloured 0xFF03DAC5 though it was not chosen, the chosen
    // wrong option 1 gets 0xFFFF6B6B, and question 0's chosen right option also gets 0xFF03DAC5.
    assertEquals(0xFF03DAC5, week3.findIndicator(2, 0).getCurrentTextColor());
    assertEquals(0xFFFF6B6B, week3.findIndicator(2, 1).getCurrentTextColor());
    assertEquals(0xFF03DAC5, week3.findIndicator(0, 1).getCurrentTextColor());

    // Four of five is "nearly there".
    CbtiQuizActivity again = openQuiz(3);
    // Differs from the right options only on the last question.
    int[] four = {1, 1, 0, 0, 0};
    for (int q = 0; q < 5; q++) choose(again, q, four[q]);
    again.findViewById(R.id.btn_submit).performClick();
    assertEquals(again.getString(R.string.cbti_quiz_week3_feedback_mid), again.progressLabelText.getText().toString());

    // Week 6 all right (0, 3, 2, 1, 3).
    CbtiQuizActivity week6 = quizOfWeek(6);
    int[] right = {0, 3, 2, 1, 3};
    for (int q = 0; q < 5; q++) choose(week6, q, right[q]);
    week6.findViewById(R.id.btn_submit).performClick();
    // Week six reuses the week-three result string, here with 5 of 5, and shows the all-correct
    // feedback.
    assertEquals(week6.getString(R.string.cbti_quiz_week3_done, 5, 5), title(week6));
    assertEquals(week6.getString(R.string.cbti_quiz_week5_feedback_all), week6.progressLabelText.getText().toString());
  }
}
