/*
 * On a failed task, counts one pending load down and, when that count reaches zero, passes the
 * stored items to the collector so the merge still finishes.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.List;

public final class CollectFailureListener implements OnFailureListener {
    public final ProductPoolRepository batch;
    public final int[] remaining;
    public final List items;
    public final BatchCollector aggregator;
    public CollectFailureListener(ProductPoolRepository b, int[] r, List items, BatchCollector c) {
        this.batch = b; this.remaining = r; this.items = items; this.aggregator = c;
    }
    @Override public final void onFailure(Exception e) {
        if (--remaining[0] == 0) aggregator.collectBatch(items);
    }
}
