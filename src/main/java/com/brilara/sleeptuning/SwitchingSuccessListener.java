/*
 * Handles task results for several screens, with kind choosing the case; each case casts target,
 * arg and the result to the types it expects. Kind 0 turns a tier field into a membership level.
 * Kinds 1 and 2 turn a list of slots or product ids into one product_pool query per id; per-query
 * handlers count the queries down in a shared one-element array and collect the matches in a
 * synchronized list. Kind 3 writes device info into a TextView, kind 4 loads recent diary entries
 * after a write, and the default reports a thought record's improvement and closes its screen.
 */
package com.brilara.sleeptuning;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import billing.BatchResultCallback;
import callbacks.DelayedOfflineFetch;
import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import app.torvebex.ui.ThoughtRecord;
import sorting.SortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SwitchingSuccessListener implements OnSuccessListener {
    public final int kind;
    public final Object target;
    public final Object arg;

    public SwitchingSuccessListener(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }


    @Override public final void onSuccess(Object result) {
        switch (this.kind) {
            case 0:
                DocumentSnapshot document = (DocumentSnapshot)result;
                BillingFlow billingFlow = (BillingFlow)this.target;
                billingFlow.getClass();

                // Trace: a missing document gives 1, "vip" gives 3, "member" gives 2, and any
                // other tier, including null, gives 1.
                int level = 1;
                if (document.exists()) {
                    String tier = document.getString("tier");
                    if ("vip".equals(tier)) level = 3;
                    else if ("member".equals(tier)) level = 2;
                }

                // Stored on the flow, so a later failure path (SwitchingFailureListener kind 0)
                // reuses this level.
                billingFlow.level = level;
                BatchResultCallback callback = (BatchResultCallback)this.arg;
                Activity activity = (SubscriptionActivity)callback.activity;
                activity.runOnUiThread(new DelayedOfflineFetch(activity, level, 3));
                return;
            case 1:
                QuerySnapshot snapshots = (QuerySnapshot)result;
                ProductPoolRepository poolRepository = (ProductPoolRepository)this.target;
                poolRepository.getClass();

                // Copied into a new list so it can be sorted with SortComparator kind 5 before the
                // ids are read.
                List docs = new ArrayList(snapshots.getDocuments());
                docs.sort(new SortComparator(5));

                ReminderSlotUpdater callback1 = (ReminderSlotUpdater)this.arg;
                if (docs.isEmpty()) {
                    Log.w("ProductPool", "无 distribution_slots: " + poolRepository.appId);
                    poolRepository.loading = false;
                    // No slots: loading is cleared and an empty list is reported with the true
                    // flag.
                    callback1.updateSlots(new ArrayList(), true);
                } else {
                    List productIds = new ArrayList();
                    // A LinkedHashMap keyed by product id keeps the sorted order; a repeated id
                    // appears twice in productIds, but the map keeps only its last document.
                    Map docMap = new LinkedHashMap();

                    int i = 0;
                    while (i < docs.size()) {
                        DocumentSnapshot document1 = (DocumentSnapshot)docs.get(i);
                        String s = document1.getString("currentProductId");
                        // Null and empty ids are skipped, so every slot may drop out; that case is
                        // handled next.
                        if (s != null && !s.isEmpty()) {
                            productIds.add(s);
                            docMap.put(s, document1);
                        }
                        i++;
                    }

                    if (productIds.isEmpty()) {
                        Log.w("ProductPool", "distribution_slots 全部为空: " + poolRepository.appId);
                        poolRepository.loading = false;
                        callback1.updateSlots(new ArrayList(), true);
                    } else {
                            // Synchronized because each query's handler adds to the same list.
                            List validEntries = Collections.synchronizedList(new ArrayList());
                        // A one-element array lets every handler share and lower one counter; with
                        // 3 ids it starts at 3.
                        int[] remaining = new int[]{productIds.size()};

                        i = 0;
                        while (i < productIds.size()) {
                            String id = (String)productIds.get(i);
                            // One query per id, limited to one match each; the success and failure
                            // handlers both get the shared counter and list, so each finished
                            // query counts down.
                            poolRepository.firestore.collection("product_pool")
                                .whereEqualTo("product_id", id)
                                .limit(1L)
                                .get()
                                .addOnSuccessListener(new FirestoreSuccessHandler(poolRepository, (LinkedHashMap) docMap, id, validEntries, remaining, callback1))
                                .addOnFailureListener(new ProductFetchFailureListener(poolRepository, id, remaining, validEntries, callback1));
                            i++;
                        }
                    }
                }
                return;
            case 2:
                DocumentSnapshot document2 = (DocumentSnapshot)result;
                ProductPoolRepository poolRepository1 = (ProductPoolRepository)this.target;
                poolRepository1.getClass();

                BatchCollector callback2 = (BatchCollector)this.arg;
                // No document means an empty batch, delivered at once.
                if (!document2.exists()) {
                    callback2.collectBatch(new ArrayList());
                } else {
                        // Each element is cast to String in the loop below, so a non-string entry
                        // throws ClassCastException.
                        List productIds1 = (List)document2.get("products");
                    if (productIds1 != null && !productIds1.isEmpty()) {
                            List validProducts = Collections.synchronizedList(new ArrayList());
                        // Same shared countdown as above, here with one query per product id.
                        int[] remaining1 = new int[]{productIds1.size()};
                        Iterator iterator = productIds1.iterator();

                        while (iterator.hasNext()) {
                            String id = (String)iterator.next();
                            poolRepository1.firestore.collection("product_pool")
                                .whereEqualTo("product_id", id)
                                .limit(1L)
                                .get()
                                .addOnSuccessListener(new WebPageLoadListener(poolRepository1, validProducts, remaining1, callback2, 2))
                                .addOnFailureListener(new CollectFailureListener(poolRepository1, remaining1, validProducts, callback2));
                        }
                    } else {
                        // A null or empty products field also gives an empty batch right away.
                        callback2.collectBatch(new ArrayList());
                    }
                }
                return;
            case 3:
                DocumentSnapshot document3 = (DocumentSnapshot)result;
                ProfileActivity profileActivity = (ProfileActivity)this.target;
                profileActivity.getClass();

                TextView textView = (TextView)this.arg;
                // No device document: the not-bound text is shown and the colour is left as it
                // was.
                if (!document3.exists()) {
                    textView.setText(R.string.profile_device_not_bound);
                } else {
                    String model = document3.getString("model");
                    String serial = document3.getString("serial");
                    String status = document3.getString("status");
                    // Masks the last four characters: "SN123456" becomes "SN12****"; a serial of
                    // four characters or fewer is kept as it is, and a null serial is appended as
                    // "null".
                    String shortSerial = serial;
                    if (serial != null) {
                        shortSerial = serial;
                        if (serial.length() > 4) {
                            shortSerial = serial.substring(0, serial.length() - 4) + "****";
                        }
                    }

                    // Only the exact status "active" counts as connected; null or any other value
                    // shows as disconnected.
                    boolean isConnected = "active".equals(status);
                    // Falls back to a fixed model name when the model field is missing.
                    StringBuilder builder = (new StringBuilder()).append(model != null ? model : "FLEX-BM01").append(" · ").append(shortSerial).append(" · ");
                    String statusText;
                    if (isConnected) {
                        statusText = profileActivity.getString(R.string.profile_device_connected);
                    } else {
                        statusText = profileActivity.getString(R.string.profile_device_disconnected);
                    }

                    textView.setText(builder.append(statusText).toString());
                    // One colour for connected and another for every other status.
                    textView.setTextColor(isConnected ? Color.parseColor("#03DAC5") : Color.parseColor("#FF8C42"));
                }
                return;
            case 4:
                Void unused = (Void)result;
                // Runs after a write succeeds: it loads that user's seven newest sleep_diary
                // entries, newest dateStr first, and passes them to FirestoreSuccessListener kind
                // 7.
                FirebaseFirestore.getInstance()
                    .collection("users")
                    .document((String)this.arg)
                    .collection("sleep_diary")
                    .orderBy("dateStr", Query.Direction.DESCENDING)
                    .limit(7L)
                    .get()
                    .addOnSuccessListener(new FirestoreSuccessListener((Context)this.target, 7));
                return;
            default:
                Void unused1 = (Void)result;
                ThoughtRecordActivity activity2 = (ThoughtRecordActivity)this.target;
                activity2.getClass();

                ThoughtRecord progress = (ThoughtRecord)this.arg;
                int percent = 0;
                if (progress.distressBefore > 0) {
                    // The saved record's effectiveness: the drop from distress before to after. With
                    // before 10 and after 3 it gives 70. A before of 0 gives 0 and avoids dividing
                    // by zero, and max keeps the result from going negative.
                    percent = Math.max(0, (int)((float)(progress.distressBefore - progress.distressAfter) / progress.distressBefore * 100.0F));
                }

                // The percent fills the save-success message, and the screen closes right after
                // the toast.
                Toast.makeText(activity2, activity2.getString(R.string.toast_save_success, new Object[]{percent}), Toast.LENGTH_SHORT).show();
                activity2.finish();
        }
    }
}
