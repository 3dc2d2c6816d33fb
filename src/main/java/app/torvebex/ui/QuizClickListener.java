/*
 * Click handler for the CBT-I quiz screen, chosen by action. Actions 0 and 1 close the screen, and
 * any other value submits the quiz. Submission is refused until every question has an answer;
 * after that the result depends on weekNumber. Week 1 sums the chosen option indexes as a score,
 * weeks 3 and 6 count correct answers, and other weeks only confirm. Each result hides the back
 * button, shows the next button, writes a title and message, and colors each question's correct
 * option teal and a wrong chosen option red.
 */
package app.torvebex.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import billing.DialogInfo;
import com.google.android.material.snackbar.Snackbar;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CbtiQuizActivity;

public final class QuizClickListener implements View.OnClickListener {

    public final CbtiQuizActivity activity;
    public final int action;

    public QuizClickListener(CbtiQuizActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // i2 is used only as the question index in the default week branch.
        int i2 = 0;
        CbtiQuizActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.finish();
                return;
            default:
                int i3 = 0;
                // A negative entry in answers means the question is unanswered, so this loop
                // counts answered questions.
                for (Integer num : activity.answers) {
                    if (num >= 0) {
                        i3++;
                    }
                }
                // With fewer answers than questions, the snackbar names the question count and
                // nothing else changes.
                if (i3 < activity.questions.size()) {
                    Snackbar.make(activity.questionContainer, activity.getString(R.string.cbti_quiz_answered, activity.questions.size()), Snackbar.LENGTH_SHORT).show();
                } else {
                    switch (activity.weekNumber) {
                        case 1:
                            // Week 1 adds up the chosen option indexes without checking
                            // correctness. The title shows this score out of the number of
                            // questions times 3.
                            int i4 = 0;
                            for (int i5 = 0; i5 < activity.questions.size(); i5++) {
                                i4 += activity.answers.get(i5);
                            }
                            // DialogInfo only carries the title and message into the two text
                            // views here.
                            DialogInfo resultInfo = new DialogInfo();
                            resultInfo.title = activity.getString(R.string.cbti_quiz_week1_done, i4, activity.questions.size() * 3);
                            // Five questions answered 0, 1, 2, 1, 0 sum to 4, which falls in the
                            // good band out of 15. A score of 5 to 9 is the middle band, and 10 or
                            // more is the bad band.
                            if (i4 <= 4) {
                                resultInfo.message = activity.getString(R.string.cbti_quiz_score_good);
                            } else if (i4 <= 9) {
                                resultInfo.message = activity.getString(R.string.cbti_quiz_score_mid);
                            } else {
                                resultInfo.message = activity.getString(R.string.cbti_quiz_score_bad);
                            }
                            activity.backButton.setVisibility(View.GONE);
                            activity.nextButton.setVisibility(View.VISIBLE);
                            activity.titleText.setText(resultInfo.title);
                            activity.progressLabelText.setText(resultInfo.message);
                            // Questions with a negative correctIndex get no coloring. Indicators
                            // that findIndicator returns as null are skipped.
                            for (int i6 = 0; i6 < activity.questions.size(); i6++) {
                                QuizQuestion question = activity.questions.get(i6);
                                if (question.correctIndex >= 0) {
                                    TextView indicator = activity.findIndicator(i6, question.correctIndex);
                                    if (indicator != null) {
                                        indicator.setTextColor(Color.parseColor("#03DAC5"));
                                    }
                                    // The Integer from answers is unboxed, so the comparison is by
                                    // value.
                                    if (activity.answers.get(i6) >= 0 && activity.answers.get(i6) != question.correctIndex) {
                                        TextView wrongIndicator = activity.findIndicator(i6, activity.answers.get(i6));
                                        if (wrongIndicator != null) {
                                            wrongIndicator.setTextColor(Color.parseColor("#FF6B6B"));
                                        }
                                    }
                                }
                            }
                            return;
                        case 3:
                            // Weeks 3 and 6 count the answers that equal the question's
                            // correctIndex.
                            int i8 = 0;
                            for (int i9 = 0; i9 < activity.questions.size(); i9++) {
                                if (activity.answers.get(i9) == activity.questions.get(i9).correctIndex) {
                                    i8++;
                                }
                            }
                            int size = i8;
                            DialogInfo resultInfo2 = new DialogInfo();
                            resultInfo2.title = activity.getString(R.string.cbti_quiz_week3_done, size, activity.questions.size());
                            // With five questions, 5 correct gives the all message, 4 gives the
                            // mid message, and 3 or fewer give the low message.
                            if (size == activity.questions.size()) {
                                resultInfo2.message = activity.getString(R.string.cbti_quiz_week3_feedback_all);
                            } else if (size < activity.questions.size() - 1) {
                                resultInfo2.message = activity.getString(R.string.cbti_quiz_week3_feedback_low);
                            } else {
                                resultInfo2.message = activity.getString(R.string.cbti_quiz_week3_feedback_mid);
                            }
                            activity.backButton.setVisibility(View.GONE);
                            activity.nextButton.setVisibility(View.VISIBLE);
                            activity.titleText.setText(resultInfo2.title);
                            activity.progressLabelText.setText(resultInfo2.message);
                            for (int i10 = 0; i10 < activity.questions.size(); i10++) {
                                QuizQuestion question = activity.questions.get(i10);
                                if (question.correctIndex >= 0) {
                                    TextView indicator2 = activity.findIndicator(i10, question.correctIndex);
                                    if (indicator2 != null) {
                                        indicator2.setTextColor(Color.parseColor("#03DAC5"));
                                    }
                                    if (activity.answers.get(i10) >= 0 && activity.answers.get(i10) != question.correctIndex) {
                                        TextView wrongIndicator2 = activity.findIndicator(i10, activity.answers.get(i10));
                                        if (wrongIndicator2 != null) {
                                            wrongIndicator2.setTextColor(Color.parseColor("#FF6B6B"));
                                        }
                                    }
                                }
                            }
                            return;
                        case 6:
                            int i12 = 0;
                            for (int i13 = 0; i13 < activity.questions.size(); i13++) {
                                if (activity.answers.get(i13) == activity.questions.get(i13).correctIndex) {
                                    i12++;
                                }
                            }
                            int size2 = i12;
                            DialogInfo resultInfo3 = new DialogInfo();
                            // Week 6 reuses the week 3 title format, filled with the score and the
                            // question count.
                            resultInfo3.title = activity.getString(R.string.cbti_quiz_week3_done, size2, activity.questions.size());
                            // In this week anything short of all correct gives the low message,
                            // with no middle band.
                            if (size2 == activity.questions.size()) {
                                resultInfo3.message = activity.getString(R.string.cbti_quiz_week5_feedback_all);
                            } else {
                                resultInfo3.message = activity.getString(R.string.cbti_quiz_week5_feedback_low);
                            }
                            activity.backButton.setVisibility(View.GONE);
                            activity.nextButton.setVisibility(View.VISIBLE);
                            activity.titleText.setText(resultInfo3.title);
                            activity.progressLabelText.setText(resultInfo3.message);
                            for (int i15 = 0; i15 < activity.questions.size(); i15++) {
                                QuizQuestion question = activity.questions.get(i15);
                                if (question.correctIndex >= 0) {
                                    TextView indicator3 = activity.findIndicator(i15, question.correctIndex);
                                    if (indicator3 != null) {
                                        indicator3.setTextColor(Color.parseColor("#03DAC5"));
                                    }
                                    if (activity.answers.get(i15) >= 0 && activity.answers.get(i15) != question.correctIndex) {
                                        TextView indicator4 = activity.findIndicator(i15, activity.answers.get(i15));
                                        if (indicator4 != null) {
                                            indicator4.setTextColor(Color.parseColor("#FF6B6B"));
                                        }
                                    }
                                }
                            }
                            return;
                        default:
                            // Weeks other than 1, 3 and 6 show fixed submitted text without a
                            // score.
                            activity.backButton.setVisibility(View.GONE);
                            activity.nextButton.setVisibility(View.VISIBLE);
                            activity.titleText.setText(R.string.cbti_quiz_submitted);
                            activity.progressLabelText.setText(R.string.cbti_quiz_enter_tool);
                            // This is the same coloring pass as in the scored weeks, driven by the
                            // i2 counter.
                            while (i2 < activity.questions.size()) {
                                QuizQuestion question = activity.questions.get(i2);
                                if (question.correctIndex >= 0) {
                                    TextView indicator5 = activity.findIndicator(i2, question.correctIndex);
                                    if (indicator5 != null) {
                                        indicator5.setTextColor(Color.parseColor("#03DAC5"));
                                    }
                                    if (activity.answers.get(i2) >= 0 && activity.answers.get(i2) != question.correctIndex) {
                                        TextView indicator6 = activity.findIndicator(i2, activity.answers.get(i2));
                                        if (indicator6 != null) {
                                            indicator6.setTextColor(Color.parseColor("#FF6B6B"));
                                        }
                                    }
                                }
                                i2++;
                            }
                            return;
                    }
                }
        }
    }
}
