/*
 * Click handler for one option of one quiz question. It stores the choice in the activity's
 * answers list at questionIndex and redraws that question's markers so only the chosen one is
 * filled. It then recounts the answered questions for the progress text.
 */
package app.torvebex.ui;

import android.view.View;
import android.widget.TextView;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CbtiQuizActivity;

public final class QuizOptionListener implements View.OnClickListener {

    public final CbtiQuizActivity activity;
    public final int choice;
    public final int questionIndex;

    public QuizOptionListener(CbtiQuizActivity activity, int questionIndex, int choice) {
        this.activity = activity;
        this.questionIndex = questionIndex;
        this.choice = choice;
    }

    @Override
    public final void onClick(View view) {
        CbtiQuizActivity activity = this.activity;
        activity.answers.set(this.questionIndex, this.choice);
        int i = 0;
        while (true) {
            QuizQuestion question = activity.questions.get(this.questionIndex);
            // The loop draws markers for option indexes 0 to 3, then counts the non-negative
            // answers and ends.
            if (i >= 4) {
                int answered = 0;
                for (Integer num : activity.answers) {
                    if (num >= 0) {
                        answered++;
                    }
                }
                activity.progressText.setText(activity.getString(R.string.cbti_quiz_progress, answered, activity.questions.size()));
                return;
            }
            TextView indicator = activity.findIndicator(this.questionIndex, i);
            if (indicator != null) {
                // Choosing option 2 shows ○ ○ ● ○. Markers that findIndicator returns as null are
                // skipped.
                indicator.setText(i == this.choice ? "●" : "○");
            }
            i++;
        }
    }
}
