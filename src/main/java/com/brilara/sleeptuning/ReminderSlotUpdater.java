/*
 * Rebuilds a controller's fixed list of eight product slots from a loaded product list, then asks
 * the controller to publish. Products are keyed by slot number, so each slot holds at most one
 * product and gaps get blank placeholders. The two boolean arrays are shared with the controller:
 * this class only sets the first dirty flag and passes both arrays on.
 */
package com.brilara.sleeptuning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ReminderSlotUpdater {
    public final ProductDrawerController store;
    public final boolean[] dirtyFlags;
    public final boolean[] enabledFlags;

    public ReminderSlotUpdater(ProductDrawerController controller, boolean[] zArr, boolean[] zArr2) {
        this.store = controller;
        this.dirtyFlags = zArr;
        this.enabledFlags = zArr2;
    }

    public void updateSlots(List list, boolean isFirstLoad) {
        ProductDrawerController controller = this.store;
        // Rebuilding happens only on the first load with a non-empty list. Otherwise the existing
        // slots stay as they are, but publishing is still requested below.
        if (isFirstLoad && list != null && !list.isEmpty()) {
            list.size();
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (ProductItem product : (List<ProductItem>) list) {
                int i = product.slotNumber;
                if (i >= 1 && i <= 8) {
                    // Slots outside 1 to 8 are dropped, and a later product with the same slot
                    // replaces an earlier one; for example, two items in slot 3 leave only the
                    // second.
                    linkedHashMap.put(i, product);
                }
            }
            // The controller state must be an ArrayList. It is cleared and refilled in slot order,
            // so index 0 always holds slot 1 and the size ends at eight.
            ArrayList arrayList = (ArrayList) controller.state;
            arrayList.clear();
            // Fill slots 1..8, using an empty placeholder where no product was loaded
            for (int i2 = 1; i2 <= 8; i2++) {
                ProductItem product2 = (ProductItem) linkedHashMap.get(i2);
                if (product2 != null) {
                    arrayList.add(product2);
                } else {
                    ProductItem productItem = new ProductItem("", "", R.drawable.ic_default_product, R.drawable.bg_glow_default, "", "", "", "");
                    productItem.slotNumber = i2;
                    productItem.logoUrl = null;
                    // Only a placeholder in slot 1 starts locked; loaded products keep their own lock
                    // flag.
                    productItem.isLockedSlot = i2 == 1;
                    arrayList.add(productItem);
                }
            }
        }
        boolean[] zArr = this.dirtyFlags;
        zArr[0] = true;
        controller.publishWhenReady(zArr, this.enabledFlags);
    }
}
