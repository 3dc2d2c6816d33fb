/*
 * Handles a tick or untick on one hygiene item. It updates the in-memory item, refreshes the
 * activity summary and saves the choice locally under a key built from the activity's current day.
 * When a user is signed in, it also merges the choice into that day's document under
 * users/<uid>/sleep_hygiene. A signed-out user keeps only the local copy.
 */
package app.torvebex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.brilara.sleeptuning.SleepUtils;
import com.brilara.sleeptuning.cbti.SleepHygieneActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;

public final class SleepHygieneListener implements CompoundButton.OnCheckedChangeListener {
    public final SleepHygieneActivity activity;
    public final HygieneItem item;

    public SleepHygieneListener(SleepHygieneActivity sleepHygieneActivityRef, HygieneItem hygieneItemArg) {
        this.activity = sleepHygieneActivityRef;
        this.item = hygieneItemArg;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButtonArg, boolean isChecked) {
        String[] categoryKeys = SleepHygieneActivity.categoryKeys;
        SleepHygieneActivity sleepHygieneActivity = this.activity;
        HygieneItem hygieneItem = this.item;
        // Set before updateSummary so the summary counts the new state of this item.
        hygieneItem.enabled = isChecked;
        sleepHygieneActivity.updateSummary();
        String str = hygieneItem.key;

        SharedPreferences preferences = sleepHygieneActivity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE);
        // For key "env_dark" this yields "hygiene_" + today + "_env_dark", giving each day its own
        // stored value per item.
        String prefKey = "hygiene_" + sleepHygieneActivity.today + "_" + str;
        preferences.edit().putBoolean(prefKey, isChecked).commit();
        String uid = FirebaseAuth.getInstance().getUid();
        // A null uid means no signed-in user; the choice then stays only in local preferences.
        if (uid != null) {
            HashMap<String, Object> updateMap = new HashMap<>();
            // The field name is "items." followed by the item key, written with the current
            // checked state.
            updateMap.put(SleepUtils.concatStrings("items.", str), isChecked);
            updateMap.put("dateStr", sleepHygieneActivity.today);
            updateMap.put("updatedAt", Timestamp.now());
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // The document id is the same day string used in the local key, so both stores refer
            // to the same day. Merging keeps the items toggled earlier that day.
            db.collection("users").document(uid).collection("sleep_hygiene").document(sleepHygieneActivity.today).set(updateMap, SetOptions.merge());
        }
    }
}
