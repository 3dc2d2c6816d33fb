// Stand-in for CoordinatorLayout's private inset state (mLastInsets o, mDrawStatusBarBackground p),
// which no public API exposes; MultiCallbackAdapter's insets role works on it.
package z;

import android.content.Context;
import android.view.ViewGroup;

public abstract class InsetsHost extends ViewGroup {
    public N.E0_2 o;
    public boolean p;

    protected InsetsHost(Context context) {
        super(context);
    }
}
