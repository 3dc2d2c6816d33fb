// Stand-in for androidx.core.widget.ListViewAutoScrollHelper's state (AutoScrollHelper fields are
// private): what app/billing/DispatchRunnable case 15 reads while it scrolls a list at its edge.
package autoscroll;

import android.view.View;
import android.widget.ListView;

public abstract class AutoScrollController {
    public final ScrollRamp scroller = new ScrollRamp();
    public final View target;
    public final ListView listView;
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    protected AutoScrollController(ListView listView) {
        this.target = listView;
        this.listView = listView;
    }

    /** True while the list can still scroll in the current direction. */
    public abstract boolean shouldAnimate();
}
