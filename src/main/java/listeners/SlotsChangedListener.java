package listeners;

import java.util.ArrayList;

/** Told when the user's slot selection changed: the whole pool and the eight slots. */
public interface SlotsChangedListener {
    void onSlotsChanged(ArrayList pool, ArrayList slots);
}
