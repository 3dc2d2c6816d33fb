package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/** Logs a failed write of one distribution_slots document (slot index 1..7 of the list). */
public final class SlotWriteFailureListener implements OnFailureListener {
    public final int slotIndex;

    public SlotWriteFailureListener(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e("ProductPool", "slot " + (this.slotIndex + 1) + " write failed: " + e.getMessage());
    }
}
