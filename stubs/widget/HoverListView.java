// Stand-in for AppCompat's DropDownListView (package-private): a list that resolves a pending hover
// state when its runnable fires (app/billing/DispatchRunnable case 28).
package widget;

import android.content.Context;
import android.widget.ListView;

public class HoverListView extends ListView {
    public Runnable hoverRunnable;

    public HoverListView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        if (hoverRunnable == null) {
            super.drawableStateChanged();
        }
    }
}
