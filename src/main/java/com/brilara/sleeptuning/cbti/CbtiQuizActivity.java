/*
 * Runs a quiz chosen by the "weekNumber" extra. Weeks 1, 3 and 6 each have five four-option
 * questions from string resources, and any other week gives an empty quiz. renderQuestions turns
 * each question into a card built in code, and every option row gets a QuizOptionListener holding
 * that question's and that option's zero-based index. Option indicators carry string tags that
 * findIndicator uses to find them again. answers keeps one slot per question, starting at -1, and
 * the close, previous and submit controls share QuizClickListener with codes 0, 1 and 2.
 */
package com.brilara.sleeptuning.cbti;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.torvebex.ui.QuizClickListener;
import app.torvebex.ui.QuizOptionListener;
import app.torvebex.ui.QuizQuestion;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;

import java.util.ArrayList;

public class CbtiQuizActivity extends BaseActivity {

    /**
     * Falls back to 1 when the extra is absent.
     */
    public int weekNumber;
    public ArrayList<QuizQuestion> questions;
    /**
     * Parallel to questions, so slot i belongs to question i and -1 means no option chosen; the
     * two lists must stay the same length.
     */
    public ArrayList<Integer> answers;
    public LinearLayout questionContainer;
    public View backButton, nextButton;
    public TextView titleText, progressLabelText, progressText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_quiz);

        weekNumber = getIntent().getIntExtra("weekNumber", 1);

        // Build questions per week
        switch (weekNumber) {
            // Week 1 passes -1 as the third argument of every question, while weeks 3 and 6 pass
            // option indexes from 0 to 3.
            case 1:
                questions = new ArrayList<>();
                questions.add(new QuizQuestion(getString(R.string.week1_q1), new String[]{getString(R.string.week1_q1_o1), getString(R.string.week1_q1_o2), getString(R.string.week1_q1_o3), getString(R.string.week1_q1_o4)}, -1));
                questions.add(new QuizQuestion(getString(R.string.week1_q2), new String[]{getString(R.string.week1_q2_o1), getString(R.string.week1_q2_o2), getString(R.string.week1_q2_o3), getString(R.string.week1_q2_o4)}, -1));
                questions.add(new QuizQuestion(getString(R.string.week1_q3), new String[]{getString(R.string.week1_q3_o1), getString(R.string.week1_q3_o2), getString(R.string.week1_q3_o3), getString(R.string.week1_q3_o4)}, -1));
                questions.add(new QuizQuestion(getString(R.string.week1_q4), new String[]{getString(R.string.week1_q4_o1), getString(R.string.week1_q4_o2), getString(R.string.week1_q4_o3), getString(R.string.week1_q4_o4)}, -1));
                questions.add(new QuizQuestion(getString(R.string.week1_q5), new String[]{getString(R.string.week1_q5_o1), getString(R.string.week1_q5_o2), getString(R.string.week1_q5_o3), getString(R.string.week1_q5_o4)}, -1));
                break;
            case 3:
                questions = new ArrayList<>();
                questions.add(new QuizQuestion(getString(R.string.week3_q1), new String[]{getString(R.string.week3_q1_o1), getString(R.string.week3_q1_o2), getString(R.string.week3_q1_o3), getString(R.string.week3_q1_o4)}, 1));
                questions.add(new QuizQuestion(getString(R.string.week3_q2), new String[]{getString(R.string.week3_q2_o1), getString(R.string.week3_q2_o2), getString(R.string.week3_q2_o3), getString(R.string.week3_q2_o4)}, 1));
                questions.add(new QuizQuestion(getString(R.string.week3_q3), new String[]{getString(R.string.week3_q3_o1), getString(R.string.week3_q3_o2), getString(R.string.week3_q3_o3), getString(R.string.week3_q3_o4)}, 0));
                questions.add(new QuizQuestion(getString(R.string.week3_q4), new String[]{getString(R.string.week3_q4_o1), getString(R.string.week3_q4_o2), getString(R.string.week3_q4_o3), getString(R.string.week3_q4_o4)}, 0));
                questions.add(new QuizQuestion(getString(R.string.week3_q5), new String[]{getString(R.string.week3_q5_o1), getString(R.string.week3_q5_o2), getString(R.string.week3_q5_o3), getString(R.string.week3_q5_o4)}, 1));
                break;
            case 6:
                questions = new ArrayList<>();
                questions.add(new QuizQuestion(getString(R.string.week6_q1), new String[]{getString(R.string.week6_q1_o1), getString(R.string.week6_q1_o2), getString(R.string.week6_q1_o3), getString(R.string.week6_q1_o4)}, 0));
                questions.add(new QuizQuestion(getString(R.string.week6_q2), new String[]{getString(R.string.week6_q2_o1), getString(R.string.week6_q2_o2), getString(R.string.week6_q2_o3), getString(R.string.week6_q2_o4)}, 3));
                questions.add(new QuizQuestion(getString(R.string.week6_q3), new String[]{getString(R.string.week6_q3_o1), getString(R.string.week6_q3_o2), getString(R.string.week6_q3_o3), getString(R.string.week6_q3_o4)}, 2));
                questions.add(new QuizQuestion(getString(R.string.week6_q4), new String[]{getString(R.string.week6_q4_o1), getString(R.string.week6_q4_o2), getString(R.string.week6_q4_o3), getString(R.string.week6_q4_o4)}, 1));
                questions.add(new QuizQuestion(getString(R.string.week6_q5), new String[]{getString(R.string.week6_q5_o1), getString(R.string.week6_q5_o2), getString(R.string.week6_q5_o3), getString(R.string.week6_q5_o4)}, 3));
                break;
            // An empty list makes answers empty too and renders no cards, though the buttons are
            // still wired.
            default: // No questions for other weeks
                questions = new ArrayList<>();
                break;
        }

        answers = new ArrayList<>();
        // Five questions give [-1, -1, -1, -1, -1].
        for (int i = 0; i < questions.size(); i++) answers.add(-1);

        questionContainer = (LinearLayout) findViewById(R.id.question_container);
        backButton = findViewById(R.id.btn_nav_back);
        nextButton = findViewById(R.id.btn_next_question);
        titleText = (TextView) findViewById(R.id.title_text);
        progressLabelText = (TextView) findViewById(R.id.progress_label_text);
        progressText = (TextView) findViewById(R.id.progress_text);

        findViewById(R.id.btn_back).setOnClickListener(new QuizClickListener(this, 0));
        findViewById(R.id.btn_prev).setOnClickListener(new QuizClickListener(this, 1));

        TextView title = (TextView) findViewById(R.id.quiz_title);
        String quizTitle = getIntent().getStringExtra("quizTitle");
        // A title passed by the caller takes priority; otherwise the resource string is formatted
        // with the week number.
        title.setText(quizTitle != null ? quizTitle : getString(R.string.cbti_quiz_title, weekNumber));
        findViewById(R.id.btn_submit).setOnClickListener(new QuizClickListener(this, 2));

        // This has to run after questionContainer is looked up above, because renderQuestions
        // writes into it.
        renderQuestions();
    }

    private void renderQuestions() {
        // Clearing first means a second call rebuilds the cards instead of appending duplicates.
        questionContainer.removeAllViews();

        for (int i = 0; i < questions.size(); i++) {
            QuizQuestion q = questions.get(i);
            // num is the 1-based number shown in front of the question text, while i is the
            // 0-based index used for tags and listeners.
            View card = createQuestionCard(i + 1, q, i);
            questionContainer.addView(card);
        }
    }

    private android.view.View createQuestionCard(int num, QuizQuestion q, final int qIndex) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.parseColor("#0D1525"));
        card.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, dpToPx(8), 0, dpToPx(8));
        card.setLayoutParams(cardLp);

        TextView qText = new TextView(this);
        qText.setText(num + ". " + q.text);
        qText.setTextColor(Color.WHITE);
        qText.setTextSize(14);
        qText.setLineSpacing(dpToPx(3), 1f);
        qText.setPadding(0, 0, 0, dpToPx(10));
        card.addView(qText);

        // The loop always reads four options, so a question with fewer would throw
        // ArrayIndexOutOfBoundsException; every question built above has exactly four.
        for (int j = 0; j < 4; j++) {
            String opt = q.options[j];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dpToPx(6), 0, dpToPx(6));
            row.setClickable(true);
            row.setFocusable(true);

            // Selection indicator
            TextView indicator = new TextView(this);
            // Each indicator is a 20dp square that starts with no text.
            indicator.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
            indicator.setGravity(Gravity.CENTER);
            indicator.setTextColor(Color.parseColor("#03DAC5"));
            indicator.setTextSize(12);
            // The tag encodes both indexes, so question 2 option 3 becomes "ind_1_2", which is
            // unique within one quiz.
            indicator.setTag("ind_" + qIndex + "_" + j);
            row.addView(indicator);

            TextView optText = new TextView(this);
            LinearLayout.LayoutParams optLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            optLp.setMarginStart(dpToPx(10));
            optText.setLayoutParams(optLp);
            optText.setText(opt);
            optText.setTextColor(Color.parseColor("#CCCCCC"));
            optText.setTextSize(13);
            row.addView(optText);

            final int optIdx = j;
            // The listener gets the activity plus both zero-based indexes of this row.
            row.setOnClickListener(new QuizOptionListener(this, qIndex, optIdx));

            card.addView(row);
        }

        return card;
    }

    /**
     * findViewWithTag searches the container's subtree and compares tags with equals. It returns
     * null for indexes with no card, or before the cards are rendered.
     */
    public final TextView findIndicator(int qIndex, int optIdx) {
        return (TextView) questionContainer.findViewWithTag("ind_" + qIndex + "_" + optIdx);
    }

    /**
     * The int cast truncates toward zero.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
