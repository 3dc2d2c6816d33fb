// Stand-in for androidx.recyclerview.widget.ItemTouchHelper's drag state (its fields and
// moveIfNecessary are private): what the edge-scroll step (app/billing/DispatchRunnable case 26) and
// the swipe-delete step (app/compat/TaskRunnable case 14) read.
package recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.brilara.sleeptuning.SwipeDeleteCallback;

public final class ItemAnimatorHost {
    public RecyclerView recyclerView;
    public final ItemTouchHelper.Callback callback;
    public final SwipeDeleteCallback swipeDeleteCallback;
    /** Recover animations still running (app.recycler.AnimatedViewHolder). */
    public final ArrayList pendingHolders = new ArrayList();
    public RecyclerView.ViewHolder selected;
    public float selectedStartX;
    public float selectedStartY;
    public float dx;
    public float dy;
    public long dragScrollStartTime = Long.MIN_VALUE;
    public Rect tmpRect;
    public Runnable scrollRunnable;

    public ItemAnimatorHost(SwipeDeleteCallback callback) {
        this.callback = callback;
        this.swipeDeleteCallback = callback;
    }

    /** Moves the dragged holder onto the row under its centre when the callback allows it. */
    public void moveIfNecessary(RecyclerView.ViewHolder holder) {
        if (recyclerView == null || recyclerView.isLayoutRequested()) {
            return;
        }
        View itemView = holder.itemView;
        float centerX = selectedStartX + dx + itemView.getWidth() / 2.0f;
        float centerY = selectedStartY + dy + itemView.getHeight() / 2.0f;
        View under = recyclerView.findChildViewUnder(centerX, centerY);
        if (under == null || under == itemView) {
            return;
        }
        RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(under);
        int from = holder.getAbsoluteAdapterPosition();
        int to = target.getAbsoluteAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return;
        }
        if (callback.onMove(recyclerView, holder, target)) {
            callback.onMoved(recyclerView, holder, from, target, to, (int) centerX, (int) centerY);
        }
    }
}
