// Stand-in for the drag helper a Material side sheet settles with (SideSheetBehavior's private
// ViewDragHelper): one settling step per call.
package app.motion;

import androidx.customview.widget.ViewDragHelper;

public final class SheetMotion {
    public final ViewDragHelper helper;

    public SheetMotion(ViewDragHelper helper) {
        this.helper = helper;
    }

    /** True while the sheet is still moving towards its target. */
    public boolean continueSettling() {
        return helper.continueSettling(true);
    }
}
