// Stand-in for Material's SideSheetBehavior.StateSettlingTracker (private): posts one settling
// step of the sheet view per animation frame until it reaches targetState.
package app.sheet;

import android.view.View;

import app.motion.SheetMotion;
import app.task.TaskRunnable;

public final class SheetController {
    /** The SideSheetBehavior being settled. */
    public final Object behavior;
    public final View view;
    public SheetMotion motion;
    public int targetState;
    public boolean settlingPosted;
    private final TaskRunnable settleStep = new TaskRunnable(this, 29);

    public SheetController(Object behavior, View view, SheetMotion motion) {
        this.behavior = behavior;
        this.view = view;
        this.motion = motion;
    }

    public void continueSettlingTo(int state) {
        if (view == null) {
            return;
        }
        targetState = state;
        if (!settlingPosted) {
            view.postOnAnimation(settleStep);
            settlingPosted = true;
        }
    }
}
