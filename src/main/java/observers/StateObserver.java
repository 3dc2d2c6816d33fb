package observers;

import androidx.lifecycle.Observer;

import com.brilara.sleeptuning.MainActivity;
import com.brilara.sleeptuning.ProductEventListener;
import com.brilara.sleeptuning.ProductItem;
import com.brilara.sleeptuning.SleepViewModel;

import java.util.ArrayList;
import java.util.List;

import listeners.SlotsChangedListener;

/**
 * Carries the eight programme slots from the product store to the main screen. Kind 11 sits on
 * the store (target: the SleepViewModel) and publishes each ready slot list into loadingState;
 * kind 8 observes loadingState (target: the MainActivity) and binds the list to the slot views.
 */
public final class StateObserver implements Observer<Object>, SlotsChangedListener {
    public final int kind;
    public final Object target;

    public StateObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Called by the store, possibly off the main thread, once both the fast and the full load have
     * answered. Only the slot list is published; the full list stays in the store.
     */
    public void onBatchReady(List<ProductItem> full, List<ProductItem> slots) {
        if (this.kind == 11) {
            // A copy, so later changes to the store's list do not alter what the screen shows.
            ((SleepViewModel) this.target).loadingState.postValue(new ArrayList<>(slots));
        }
    }

    /** The user changed the slot selection in the programme panel: the screen shows it at once. */
    @Override
    public void onSlotsChanged(ArrayList pool, ArrayList slots) {
        onBatchReady(pool, slots);
    }

    @Override
    public void onChanged(Object value) {
        if (this.kind != 8 || !(value instanceof List)) return;
        MainActivity activity = (MainActivity) this.target;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        List<ProductItem> slots = (List<ProductItem>) value;
        activity.starField.bindDrawers(slots, new ProductEventListener(activity.sleepPanel, 0));
    }
}
