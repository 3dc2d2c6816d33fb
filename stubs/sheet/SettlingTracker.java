// Stand-in for Material's BottomSheetBehavior.StateSettlingTracker (private): one settling step per
// frame until the sheet reaches targetState (app/billing/DispatchRunnable case 18).
package sheet;

import drag.DragHelper;

public abstract class SettlingTracker {
    /** The BottomSheetBehavior being settled. */
    public final Object behavior;
    public DragHelper dragHelper;
    public int targetState;
    public boolean posted;

    protected SettlingTracker(Object behavior, DragHelper dragHelper) {
        this.behavior = behavior;
        this.dragHelper = dragHelper;
    }

    public abstract void continueSettling(int state);
}
