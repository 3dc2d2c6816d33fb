/*
 * Handles a tap on a product checkbox in the selection modal: it removes a selected product or
 * adds an unselected one to the product list, then writes the drawer's slots to Firestore,
 * notifies the drawer's slot listener and refreshes the modal header counts. The index passed in
 * decides the action. A positive index means the product sits at that position and is removed, a
 * negative one means it is not in the list and is added, and zero only persists and refreshes.
 */
package com.brilara.sleeptuning;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;

import listeners.SlotsChangedListener;

public final class ProductCheckListener implements View.OnClickListener {
    public final ModalController owner;
    public final int index;
    public final ArrayList products;
    public final CheckBox checkBox;
    public final ProductItem product;
    public final ArrayList selection;
    public ProductCheckListener(ModalController modal, int originalIdx, ArrayList products, CheckBox checkBox, ProductItem product, ArrayList selection) { this.owner = modal; this.index = originalIdx; this.products = products; this.checkBox = checkBox; this.product = product; this.selection = selection; }
    @Override
    public final void onClick(View v) {
        ModalController modal = owner;
        int originalIdx = index;
        ArrayList products = this.products;
        CheckBox checkBox = this.checkBox;
        if (originalIdx > 0) {
            // Remove selected product
            products.remove(originalIdx);
            // An empty placeholder goes on the end so the list keeps its size. A null productId
            // marks it empty.
            ProductItem empty = new ProductItem("", "", R.drawable.ic_product_placeholder, R.drawable.bg_slot_empty, "", "", "", "");
            empty.productId = null;
            products.add(empty);
            checkBox.setChecked(false);
        } else if (originalIdx < 0) {
            // Add to selection
            if (ModalController.countSelected(products) < 7) {
                int firstEmpty = -1;
                // The search starts at index 1, so position 0 is never reused as an empty slot; if
                // no placeholder is found, the product is appended.
                for (int i = 1; i < products.size(); i++) {
                    if (((ProductItem) products.get(i)).productId == null) { firstEmpty = i; break; }
                }
                if (firstEmpty >= 0) products.set(firstEmpty, product);
                else products.add(product);
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
                Toast.makeText((MainActivity) modal.context, "最多勾选7个产品", Toast.LENGTH_SHORT).show();
            }
        }
        // Persist slots 1..7 to Firestore
        ProductDrawerController drawer = (ProductDrawerController) modal.slotState;
        ArrayList slots = (ArrayList) drawer.state;
        ProductPoolRepository repository = (ProductPoolRepository) drawer.repository;
        // All seven slots are written on every click. Merge keeps other fields, and empty slots
        // write a null id. List index 1 maps to document appId_slot_2.
        for (int i = 1; i <= 7; i++) {
            String docId = repository.appId + "_slot_" + (i + 1);
            HashMap<String, Object> data = new HashMap<>();
            // Slots past the end of the list, null entries and placeholders all write a null id; i
            // = 7 writes appId_slot_8.
            if (i < slots.size() && slots.get(i) != null && ((ProductItem) slots.get(i)).productId != null) {
                data.put("currentProductId", ((ProductItem) slots.get(i)).productId);
            } else {
                data.put("currentProductId", null);
            }
            // Writes are asynchronous and not awaited, so the listener and header below are
            // updated before Firestore confirms; a failed write is handed to
            // SlotWriteFailureListener with its slot index.
            repository.firestore.collection("distribution_slots").document(docId).set(data, SetOptions.merge())
                    .addOnFailureListener(new SlotWriteFailureListener(i));
        }
        SlotsChangedListener listener = (SlotsChangedListener) drawer.listener;
        if (listener != null) {
            listener.onSlotsChanged((ArrayList) drawer.host, slots);
        }
        // The header gets the selected count after the change and the size of the selection list.
        modal.updateHeader(ModalController.countSelected(products), selection.size());
    }
}
