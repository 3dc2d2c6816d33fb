/*
 * Logs a failed persist of a product-pool slot, showing the slot as one-based.
 */
package com.brilara.sleeptuning;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class PersistFailureLogger implements OnFailureListener {

    public final int slot;

    public PersistFailureLogger(int slot) {
        this.slot = slot;
    }

    @Override
    public final void onFailure(Exception error) {
        // The slot is shown one-based, so slot 0 is logged as slot 1.
        Log.e("ProductPool", "persist slot " + (this.slot + 1) + " 失败: " + error.getMessage());
    }
}
