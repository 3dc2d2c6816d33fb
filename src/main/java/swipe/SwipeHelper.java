package swipe;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.brilara.sleeptuning.SwipeDeleteCallback;

/**
 * The report list's swipe-to-delete helper: RecyclerView's ItemTouchHelper driven by
 * SwipeDeleteCallback (left swipe removes a report, with undo).
 */
public final class SwipeHelper extends ItemTouchHelper {
    public final SwipeDeleteCallback callback;

    public SwipeHelper(SwipeDeleteCallback callback) {
        super(callback);
        this.callback = callback;
    }
}
