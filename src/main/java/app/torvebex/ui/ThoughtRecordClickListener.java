/*
 * Handles the thought record screen's buttons: mode 0 closes it, and any other mode validates the
 * form and saves it to Firestore under the signed-in user's thought_records collection. Saving
 * needs a signed-in user and a non-empty automatic thought. Each failed check shows a toast and
 * writes nothing.
 */
package app.torvebex.ui;

import android.view.View;
import android.widget.Toast;

import app.compat.ViewStringUtils;
import app.handlers.ReportFailureListener;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SwitchingSuccessListener;
import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class ThoughtRecordClickListener implements View.OnClickListener {
    public final int mode;
    public final ThoughtRecordActivity activity;

    public ThoughtRecordClickListener(ThoughtRecordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ThoughtRecordActivity activity = this.activity;
        switch (mode) {
            case 0:
                int noFlags = ThoughtRecordActivity.NO_FLAGS;
                activity.finish();
                return;
            default:
                int noFlags2 = ThoughtRecordActivity.NO_FLAGS;
                activity.getClass();
                String uid = FirebaseAuth.getInstance().getUid();
                int fallback = 0;
                if (uid == null) {
                    Toast.makeText(activity, R.string.thought_record_login_required, Toast.LENGTH_SHORT).show();
                } else {
                    // The text is trimmed, so input of only spaces counts as empty.
                    String autoThought = ViewStringUtils.getTrimmedText(activity.autoThoughtInput);
                    if (autoThought.isEmpty()) {
                        Toast.makeText(activity, R.string.thought_record_auto_thought_required, Toast.LENGTH_SHORT).show();
                    } else {
                        ThoughtRecord record = new ThoughtRecord();
                        record.autoThought = autoThought;
                        record.evidenceFor = ViewStringUtils.getTrimmedText(activity.evidenceForInput);
                        record.evidenceAgainst = ViewStringUtils.getTrimmedText(activity.evidenceAgainstInput);
                        record.balancedThought = ViewStringUtils.getTrimmedText(activity.reframeInput);
                        // Seek bars are zero-based, so progress 0 is stored as 1; the seek
                        // listener shows the same +1 values.
                        record.distressBefore = activity.beliefSeekBar.getProgress() + 1;
                        record.distressAfter = activity.moodSeekBar.getProgress() + 1;
                        String source = activity.source;
                        // A null source is saved as free_form.
                        record.source = source == null ? "free_form" : source;
                        record.dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                        record.recordedAt = Timestamp.now();
                        // The id doubles as the document name: tr_ followed by the current epoch
                        // milliseconds.
                        record.id = "tr_" + System.currentTimeMillis();
                        HashMap map = new HashMap();
                        map.put("id", record.id);
                        map.put("autoThought", record.autoThought);
                        map.put("evidenceFor", record.evidenceFor);
                        map.put("evidenceAgainst", record.evidenceAgainst);
                        map.put("balancedThought", record.balancedThought);
                        map.put("distressBefore", record.distressBefore);
                        map.put("distressAfter", record.distressAfter);
                        map.put("source", record.source);
                        map.put("dateStr", record.dateStr);
                        map.put("recordedAt", record.recordedAt);
                        int distressBefore = record.distressBefore;
                        // Effectiveness is the percentage drop in distress, truncated and floored
                        // at 0. Before 8 and after 2 gives 75, before 3 and after 2 gives 33, and
                        // a rise gives 0. The > 0 check avoids dividing by zero and stores 0 in
                        // that case.
                        map.put("effectiveness", distressBefore > 0 ? Math.max(0, (int)(((float)(distressBefore - record.distressAfter) / (float)distressBefore) * 100f)) : fallback);
                        // On success, listener mode 5 receives the record; failures go to
                        // ReportFailureListener mode 10.
                        FirebaseFirestore.getInstance().collection("users").document(uid).collection("thought_records").document(record.id).set(map)
                                .addOnSuccessListener(new SwitchingSuccessListener(5, activity, record)).addOnFailureListener(new ReportFailureListener(activity, 10));
                    }
                }
                return;
        }
    }
}
