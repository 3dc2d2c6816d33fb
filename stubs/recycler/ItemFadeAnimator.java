// Stand-in for RecyclerView's FastScroller show/hide animation state (package-private in
// recyclerview): app/billing/DispatchRunnable case 25 fades the scroller out.
package recycler;

import android.animation.ValueAnimator;

public final class ItemFadeAnimator {
    public final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    public int animationState;
}
