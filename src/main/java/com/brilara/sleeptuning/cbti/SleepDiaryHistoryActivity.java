/*
 * Lists up to seven recent sleep diary records for the signed-in user from Firestore. onCreate
 * binds the header and list views. If no user is signed in, it shows the empty state. Otherwise it
 * starts an asynchronous query on users/{uid}/sleep_diary sorted by dateStr descending, and hands
 * the result or failure to listener objects built with this activity and code 8.
 */
package com.brilara.sleeptuning.cbti;

import app.handlers.ReportFailureListener;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilara.sleeptuning.ActionClickListener;
import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.FirestoreSuccessListener;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

public class SleepDiaryHistoryActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public TextView latestScoreText;
    public TextView summaryText;
    public TextView subtitleText;
    public LinearLayout listContainer;
    public LinearLayout summaryContainer;

    /**
     * Truncates to whole pixels: 40dp at density 2.75 gives 110 px.
     */
    public final int dpToPx(final int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Resets the header to placeholders and replaces the list with one centred message. The view
     * fields must already be bound.
     */
    public final void showEmptyState() {
        latestScoreText.setText("--");
        summaryText.setText(R.string.sleep_diary_history_empty);
        subtitleText.setText(R.string.sleep_diary_history_subtitle);
        // Cleared so the message is the list's only child, even if rows were added earlier.
        listContainer.removeAllViews();
        final TextView noRecords = new TextView(this);
        noRecords.setText(R.string.sleep_diary_history_no_records);
        noRecords.setTextColor(Color.parseColor("#555E6B"));
        noRecords.setTextSize(14);
        noRecords.setGravity(Gravity.CENTER);
        noRecords.setPadding(0, dpToPx(40), 0, 0);
        listContainer.addView(noRecords);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_diary_history);

        findViewById(R.id.back).setOnClickListener(new ActionClickListener(this, 21));

        listContainer = findViewById(R.id.history_list);
        summaryContainer = findViewById(R.id.summary_container);
        latestScoreText = findViewById(R.id.latest_score_text);
        summaryText = findViewById(R.id.summary_text);
        subtitleText = findViewById(R.id.subtitle_text);

        // getUid returns null when nobody is signed in, and then no query is made.
        final String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            showEmptyState();
            return;
        }

        // The views are bound above because these callbacks receive this activity and run later.
        // For dateStr values in the yyyy-MM-dd form, descending string order is newest first, so
        // limit(7) keeps the latest seven.
        FirebaseFirestore.getInstance()
                .collection("users").document(uid)
                .collection("sleep_diary")
                .orderBy("dateStr", Query.Direction.DESCENDING)
                .limit(7)
                .get()
                .addOnSuccessListener(new FirestoreSuccessListener(this, 8))
                .addOnFailureListener(new ReportFailureListener(this, 8));
    }
}
