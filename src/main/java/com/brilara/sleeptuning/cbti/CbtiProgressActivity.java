/*
 * Builds a CBT-i progress summary for the signed-in Firebase user. loadProgress shows the
 * modules-done count from the shared preferences set, then starts two Firestore queries (the
 * latest seven sleep diary entries and up to fifty thought records) whose results go to
 * ProgressLoadListener with codes 0 and 1. Without waiting for those queries, it draws one
 * coloured bar per hygiene category from the local checklist flags of the last seven days. The
 * back and refresh views each get a ProgressClickListener, with codes 0 and 1.
 */
package com.brilara.sleeptuning.cbti;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.torvebex.ui.HygieneItem;
import app.torvebex.ui.ProgressClickListener;
import app.torvebex.ui.ProgressLoadListener;

import com.brilara.sleeptuning.BaseActivity;
import com.brilara.sleeptuning.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CbtiProgressActivity extends BaseActivity {

    /** Read by this screen's listeners; it carries no option (0). */
    public static final int DEFAULT_POSITION = 0;

    /**
     * This is the same preferences file the modules list uses, which is where the
     * "cbti_modules_done" set read below comes from.
     */
    private static final String PREF_NAME = "aika_cbti_prefs";

    public LinearLayout summaryLayout, barContainer;
    public TextView emptyText;

    public TextView diaryCountText, recordCountText, modulesDoneText;
    public TextView streakText, averageText, lastUpdatedText;
    public LinearLayout headerLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cbti_progress);

        findViewById(R.id.btn_back).setOnClickListener(new ProgressClickListener(this, 0));

        diaryCountText = (TextView) findViewById(R.id.diary_count_text);
        recordCountText = (TextView) findViewById(R.id.record_count_text);
        modulesDoneText = (TextView) findViewById(R.id.modules_done_text);
        streakText = (TextView) findViewById(R.id.streak_text);
        averageText = (TextView) findViewById(R.id.average_text);
        lastUpdatedText = (TextView) findViewById(R.id.last_updated_text);
        emptyText = (TextView) findViewById(R.id.empty_text);
        headerLayout = (LinearLayout) findViewById(R.id.header_layout);

        summaryLayout = (LinearLayout) findViewById(R.id.summary_layout);
        barContainer = (LinearLayout) findViewById(R.id.bar_container);

        findViewById(R.id.refresh_text).setOnClickListener(new ProgressClickListener(this, 1));

        loadProgress();
    }

    public final void loadProgress() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.getUid();
        // When signed out, only the three counters get "--" and the method returns before the
        // hygiene bars are built, so bar_container keeps whatever it held before.
        if (uid == null) {
            // Not signed in: show placeholders
            diaryCountText.setText("--");
            recordCountText.setText("--");
            modulesDoneText.setText("--");
            Toast.makeText(this, R.string.progress_sign_in_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Only the size of this copy is used; it counts every stored id, not just ids 1 to 6.
        java.util.Set<String> mods = new java.util.HashSet<>(prefs.getStringSet("cbti_modules_done", new java.util.HashSet<>()));
        // The denominator is fixed at 6 to match the six modules on the list screen.
        modulesDoneText.setText(mods.size() + "/6");

        // Sorting descending on dateStr and limiting to 7 keeps the seven greatest dateStr values.
        // Only a success listener is attached, so a failed query leaves the related text
        // unchanged.
        db.collection("users").document(uid)
                .collection("sleep_diary")
                .orderBy("dateStr", Query.Direction.DESCENDING)
                .limit(7)
                .get()
                .addOnSuccessListener(new ProgressLoadListener(this,0));

        db.collection("users").document(uid)
                .collection("thought_records")
                .orderBy("recordedAt", Query.Direction.DESCENDING)
                .limit(50)
                .get()
                .addOnSuccessListener(new ProgressLoadListener(this,1));
        // Cleared first so repeated loads, such as through refresh, replace the rows instead of
        // stacking them.
        barContainer.removeAllViews();
        // cats, colors and the label switch below are parallel by index, so a new category needs
        // an entry in all three.
        String[] cats = {"environment", "diet", "behavior", "screen"};
        int[] colors = {
                0xFF03DAC5, 0xFFF0A500, 0xFF3A9BFF, 0xFFE91E63
        };

        Calendar cal = Calendar.getInstance();

        for (int i = 0; i < cats.length; i++) {
            int total = 0, done = 0;
            String catKey = cats[i];
            int color = colors[i];

            // d = 0 is today and d = 6 is six days ago, which gives seven days including today.
            for (int d = 0; d < 7; d++) {
                Calendar cal2 = Calendar.getInstance();
                cal2.add(Calendar.DAY_OF_YEAR, -d);
                // Each flag is read under the key hygiene_<yyyy-MM-dd>_<item key>, so it only
                // matches flags stored under exactly this date format and item key.
                String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal2.getTime());

                // The default item list is rebuilt for every day of every category, 28 times in
                // all, and total ends as 7 times the number of items in that category.
                for (HygieneItem item : HygieneItem.defaultItems(this)) {
                    if (item.category.equals(catKey)) {
                        total++;
                        String key = "hygiene_" + dateStr + "_" + item.key;
                        if (prefs.getBoolean(key, false)) done++;
                    }
                }
            }

            // For example, 3 items over 7 days give a total of 21; 14 checked flags give
            // round(66.67) = 67. A category with no items gives total 0, which the guard turns
            // into 0%.
            int pct = total > 0 ? Math.round(done * 100f / total) : 0;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // These padding values are raw pixels, not converted from dp like the other sizes.
            row.setPadding(0, 6, 0, 6);

            TextView label = new TextView(this);
            String labelText = "";
            switch (i) {
                case 0: labelText = getString(R.string.sleep_environment_label); break;
                case 1: labelText = getString(R.string.sleep_diet_label); break;
                case 2: labelText = getString(R.string.sleep_behavior_label); break;
                case 3: labelText = getString(R.string.sleep_screen_label); break;
            }
            label.setText(labelText);
            label.setTextColor(color);
            label.setTextSize(12);
            label.setMinWidth(dpToPx(110));
            row.addView(label);

            LinearLayout barWrap = new LinearLayout(this);
            // The leading 1A is the alpha byte of this ARGB colour, so the track is mostly
            // transparent.
            barWrap.setBackgroundColor(Color.parseColor("#1A3A3A3A"));
            LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(dpToPx(120), dpToPx(8));
            barWrap.setLayoutParams(wrapLp);

            View barFill = new View(this);
            barFill.setBackgroundColor(color);
            // The fill is the same fraction of the 120dp track as pct; at density 2.0, 67% gives
            // 240 × 0.67 = 160.8, which is truncated to 160px.
            LinearLayout.LayoutParams fillLp = new LinearLayout.LayoutParams((int) (dpToPx(120) * pct / 100f), dpToPx(8));
            barFill.setLayoutParams(fillLp);
            barWrap.addView(barFill);
            row.addView(barWrap);

            TextView pctText = new TextView(this);
            pctText.setText(pct + "%");
            pctText.setTextColor(color);
            pctText.setTextSize(12);
            pctText.setPadding(dpToPx(8), 0, 0, 0);
            row.addView(pctText);

            barContainer.addView(row);
        }
    }

    /**
     * The cast truncates, so fractional pixel sizes round down.
     */
    public final int dpToPx(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
}
