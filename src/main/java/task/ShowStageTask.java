package task;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.brilara.sleeptuning.cbti.ProjectionCardActivity;

import control.ControllerStartTask;

/**
 * Posted by ProjectionCardActivity.startSession once the shuffled cards are built (kind 3). It
 * draws one page dot per card, shows the card at currentIndex and starts the slideshow: a
 * ControllerStartTask kept in pendingTask, which tapping a card or a new session removes again.
 */
public final class ShowStageTask implements Runnable {
    /** Time each card stays before the slideshow moves to the next one. */
    public static final long SLIDE_INTERVAL_MS = 4000L;

    public final ProjectionCardActivity activity;
    public final int kind;

    public ShowStageTask(ProjectionCardActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ProjectionCardActivity activity = this.activity;
        if (activity.isFinishing() || activity.cards.isEmpty()) {
            return;
        }
        LinearLayout dots = activity.dotIndicators;
        dots.removeAllViews();
        for (int i = 0; i < activity.cards.size(); i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.toPx(6), activity.toPx(6));
            lp.setMargins(activity.toPx(3), 0, activity.toPx(3), 0);
            dot.setLayoutParams(lp);
            dot.setBackgroundColor(Color.parseColor(i == activity.currentIndex ? "#03DAC5" : "#333333"));
            dots.addView(dot);
        }
        activity.cardView.setImageResName(activity.cards.get(activity.currentIndex).imageRes);

        activity.running = true;
        if (activity.pendingTask != null) {
            activity.handler.removeCallbacks(activity.pendingTask);
        }
        activity.pendingTask = new ControllerStartTask(activity);
        activity.handler.postDelayed(activity.pendingTask, SLIDE_INTERVAL_MS);
    }
}
