/*
 * Handles the success result of a Firestore read in one of two modes, fixed by the constructor
 * used. Mode 0 turns the first document of a product query into a ProductItem, merges in slot
 * flags from a per-slot snapshot map, and adds it to a shared list. It counts down a shared int[]
 * and hands the list on once the count reaches zero. Mode 1 restores a user's identity from a user
 * document when it holds an aika_id. Otherwise it looks the user up by email, or creates an
 * account when no email is known.
 */
package com.brilara.sleeptuning;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import callbacks.UserQueryCallback;

public final class FirestoreSuccessHandler implements OnSuccessListener {

    /**
     * The same fields carry different types per mode: in mode 0, lookup is the slot-snapshot map
     * and counter an int[]; in mode 1, lookup is the email and counter the fetch id string.
     */
    public final Object target; public final String slotId; public final int mode; public final Serializable lookup; public final Object extra; public final Serializable counter; public final Object owner;

    /**
     * Mode 0. The list, map and int[] are shared with the other handlers of the same batch and are
     * changed in place.
     */
    public FirestoreSuccessHandler(ProductPoolRepository owner, LinkedHashMap lookup, String slotId, List target, int[] counter, ReminderSlotUpdater extra) {
        this.mode = 0;
        this.owner = owner;
        this.lookup = lookup;
        this.slotId = slotId;
        this.target = target;
        this.counter = counter;
        this.extra = extra;
    }

    @Override
    public final void onSuccess(Object object) {
        switch (mode) {
            case 0: {
                QuerySnapshot querySnapshot = (QuerySnapshot) object;
                ProductPoolRepository repository = (ProductPoolRepository) owner;
                // Only the first document is used, and an empty result is treated like a missing
                // document.
                DocumentSnapshot document = querySnapshot.isEmpty() ? null : (DocumentSnapshot) querySnapshot.getDocuments().get(0);
                List products = (List) target;
                if (document != null && document.exists()) {
                    String type = document.getString("productType");
                    // Documents of type backend_component are never added, but they still count
                    // down below.
                    if (!"backend_component".equals(type)) {
                        // The slot snapshot is found by slotId; with no entry, the slot flags keep
                        // their parsed values.
                        DocumentSnapshot slotSnapshot = (DocumentSnapshot) ((LinkedHashMap) this.lookup).get(slotId);
                        ProductItem item = repository.parseProduct(document);
                        if (item != null) {
                            if (slotSnapshot != null) {
                                // Boolean.TRUE.equals treats a missing or null field as false.
                                item.isLockedSlot = Boolean.TRUE.equals(slotSnapshot.getBoolean("isLocked"));
                                item.isNew = Boolean.TRUE.equals(slotSnapshot.getBoolean("isNew"));
                                Long slotNumber = slotSnapshot.getLong("slotNumber");
                                // A missing slotNumber becomes 0.
                                item.slotNumber = slotNumber != null ? slotNumber.intValue() : 0;
                            }
                            item.productType = document.getString("productType");
                            // Joined with commas, so ["a","b"] becomes "a,b". A missing or empty
                            // list leaves backendComponentIds as parsed.
                            List componentList = (List) document.get("backendComponentIds");
                            if (componentList != null && !componentList.isEmpty()) {
                                StringBuilder builder = new StringBuilder();
                                for (String id : (List<String>) componentList) {
                                    if (builder.length() > 0) builder.append(",");
                                    builder.append(id);
                                }
                                item.backendComponentIds = builder.toString();
                            }
                            if (slotSnapshot != null) {
                                // syncedLocked is set to the slot's lock state only when a slot
                                // snapshot was found.
                                item.syncedLocked = item.isLockedSlot;
                            }
                        }
                        if (item != null) {
                            products.add(item);
                        }
                    }
                }
                // Each success decrements the shared counter, including empty or skipped results.
                // The call that brings it to exactly zero caches the list and notifies, so with a
                // count of 3 the third success triggers it. This handler never decrements on
                // failure.
                int[] remaining = ((int[]) counter);
                if (--remaining[0] == 0) {
                    repository.cacheAndNotify(products, (ReminderSlotUpdater) extra);
                }
                return;
            }
            default: {
                DocumentSnapshot documentSnapshot = (DocumentSnapshot) object;
                UserManager manager = (UserManager) this.owner;
                boolean exists = documentSnapshot.exists();
                FirebaseFirestore firestore = (FirebaseFirestore) this.target;
                UserQueryCallback callback = (UserQueryCallback) this.extra;
                String documentId = this.slotId;
                String email = (String) this.lookup;
                if (exists) {
                    Map<String, Object> data = documentSnapshot.getData();
                    // Absent keys or absent data give null. Present values are cast to String, so
                    // a non-string value there throws.
                    String aikaId = data != null && data.containsKey("aika_id") ? (String) data.get("aika_id") : null;
                    String nickname = data != null && data.containsKey("name") ? (String) data.get("name") : null;
                    String savedEmail = data != null && data.containsKey("email") ? (String) data.get("email") : null;
                    // An empty aika_id counts as missing and falls through to the lookup below.
                    if (aikaId != null && !aikaId.isEmpty()) {
                        manager.setStoredId(aikaId);
                        if (nickname != null) manager.setNickname(nickname);
                        if (savedEmail != null) manager.setEmail(savedEmail);
                        // The identifier index is saved with the document's email when it has one,
                        // or else with the email passed in.
                        UserManager.saveIdentifierIndex(firestore, documentId, savedEmail != null ? savedEmail : email);
                        callback.onComplete();
                        return;
                    }
                }
                String fetchId = (String) this.counter;
                // Without an email, no lookup is possible, so a new account is created directly.
                if (email != null && !email.isEmpty()) {
                    firestore.collection("users").whereEqualTo("email", email).get()
                            .addOnSuccessListener(new UserLookupSuccessListener(callback, manager, firestore, email, documentId, fetchId))
                            .addOnFailureListener(new ProductFetchFailureListener(callback, manager, firestore, documentId, email, fetchId));
                } else {
                    manager.createAccount(documentId, email, fetchId, callback);
                }
                return;
            }
        }
    }

    /**
     * Mode 1: slotId carries the document id, lookup the email and counter the fetch id.
     */
    public FirestoreSuccessHandler(UserQueryCallback extra, UserManager owner, FirebaseFirestore target, String slotId, String lookup, String counter) {
        mode = 1;
        this.owner = owner;
        this.slotId = slotId;
        this.lookup = lookup;
        this.target = target;
        this.counter = counter;
        this.extra = extra;
    }
}
