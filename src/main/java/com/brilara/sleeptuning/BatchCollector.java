/*
 * Merges product batches from several loads into one list with no repeated id, then, when the last
 * expected batch is counted, swaps that list into the drawer's shared product pool and publishes
 * it. The one-element pendingCounter array is held by reference so the count can be shared across
 * calls. Each call counts one batch down under the lock on results.
 */
package com.brilara.sleeptuning;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class BatchCollector {
    public final ArrayList results;
    public final LinkedHashSet seenIds;
    public final int slot;
    public final int[] pendingCounter;
    public final ReminderSlotUpdater callback;

    public BatchCollector(ArrayList results, LinkedHashSet seenIds, int slot,
                int[] pendingCounter, ReminderSlotUpdater callback) {
        this.results = results;
        this.seenIds = seenIds;
        this.slot = slot;
        this.pendingCounter = pendingCounter;
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public final void collectBatch(List batch) {
        int remaining;
        // The lock guards results, seenIds and the pending counter while batches arrive.
        synchronized (results) {
            if (batch != null) {
                for (Object o : batch) {
                    ProductItem p = (ProductItem) o;
                    // Items without an id are dropped. Kept items are numbered with this drawer.
                    if (p.productId != null && seenIds.add(p.productId)) { p.displayNumber = slot; results.add(p); }
                }
            }
            // The count is read inside the lock, so two callers cannot both read the same value.
            remaining = --pendingCounter[0];
        }
        // 最后一个批次完成后，用去重结果替换产品池并通知
        if (remaining == 0) {
            ProductDrawerController store = callback.store;
            ArrayList pool = (ArrayList) store.host;
            pool.clear();
            pool.addAll(results);
            boolean[] loaded = callback.dirtyFlags;
            loaded[0] = true;
            store.publishWhenReady(callback.enabledFlags, loaded);
        }
    }
}
