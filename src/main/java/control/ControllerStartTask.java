package control;

import com.brilara.sleeptuning.cbti.ProjectionCardActivity;

import task.ShowStageTask;

/**
 * The projection cards' slideshow step: while the activity's running flag is set, it slides to
 * the next card (wrapping to the first after the last) and posts itself again. Clearing running or
 * removing it from the activity's handler stops it.
 */
public final class ControllerStartTask implements Runnable {
    public final ProjectionCardActivity activity;

    public ControllerStartTask(ProjectionCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProjectionCardActivity activity = this.activity;
        if (!activity.running || activity.isFinishing() || activity.cards.isEmpty()) {
            return;
        }
        activity.slideToPage((activity.currentIndex + 1) % activity.cards.size());
        activity.handler.postDelayed(this, ShowStageTask.SLIDE_INTERVAL_MS);
    }
}
