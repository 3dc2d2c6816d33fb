/*
 * Success handler for two Firestore queries, chosen by action. Action 0 turns diary documents into
 * DiaryEntry objects and writes three summary texts: the average efficiency, a count of scored
 * nights over 7, and the average hours asleep. It then rebuilds a Monday-to-Sunday bar row and a
 * label row for the current week. Any other action writes three values: the total number of
 * documents, how many have a source starting with projection_card, and the mean of their
 * effectiveness values.
 */
package app.torvebex.ui;

import android.view.Gravity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.cbti.CbtiProgressActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

public final class ProgressLoadListener implements OnSuccessListener {

    public final CbtiProgressActivity activity;
    public final int action;

    public ProgressLoadListener(CbtiProgressActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object object) {
        float f = 0.0f;
        CbtiProgressActivity activity = this.activity;
        int action = this.action;
        QuerySnapshot snapshot = (QuerySnapshot) object;
        switch (action) {
            case 0:
                int i = CbtiProgressActivity.DEFAULT_POSITION;
                activity.getClass();
                java.util.ArrayList<DiaryEntry> arrayList = new java.util.ArrayList<DiaryEntry>();
                for (com.google.firebase.firestore.QueryDocumentSnapshot snap : snapshot) {
                    DiaryEntry entry = (DiaryEntry) snap.toObject(DiaryEntry.class);
                    // Documents that convert to null are skipped.
                    if (entry != null) {
                        arrayList.add(entry);
                    }
                }
                // Both rows are cleared first so that a reload does not append a second chart.
                activity.headerLayout.removeAllViews();
                activity.summaryLayout.removeAllViews();
                if (arrayList.isEmpty()) {
                    activity.diaryCountText.setText("--");
                    activity.recordCountText.setText("0/7");
                    activity.streakText.setText(R.string.cbti_no_record);
                } else {
                    // Only entries with an efficiency above 0 count, whatever their date. Nights
                    // with no in-bed time are left out of every figure.
                    float f2 = 0.0f;
                    int i2 = 0;
                    for (DiaryEntry entry2 : arrayList) {
                        int efficiency = entry2.efficiencyPercent();
                        if (efficiency > 0) {
                            i2++;
                            f2 += efficiency;
                            f += (float) entry2.asleepMinutes();
                        }
                    }
                    // Math.max keeps the divisor at 1 or more. Efficiencies of 85 and 75 give 80,
                    // shown as 80% and 2/7.
                    float f3 = f2 / ((float) Math.max(1, i2));
                    activity.diaryCountText.setText(Math.round(f3) + "%");
                    activity.recordCountText.setText(i2 + "/7");
                    // Asleep minutes of 430 and 410 average 420, which becomes 7 hours after
                    // dividing by 60 and rounding.
                    activity.streakText.setText(i2 > 0 ? ((android.content.Context) activity).getString(R.string.cbti_avg_asleep, Integer.valueOf(Math.round((f / ((float) i2)) / 60.0f))) : "");
                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    // Field 7 is Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
                    int i3 = calendar.get(7);
                    // Day offset from today back to this week's Monday
                    int i4 = i3 == 1 ? -6 : 2 - i3;
                    for (int i5 = 0; i5 < 7; i5++) {
                        java.util.Calendar instance = java.util.Calendar.getInstance();
                        // Field 6 is DAY_OF_YEAR, so i4 + i5 steps from Monday through Sunday. On
                        // a Wednesday (4) the offsets run from -2 to +4, and on a Sunday from -6
                        // to 0.
                        instance.add(6, i4 + i5);
                        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(instance.getTime());
                        // The value -1 marks a day without an entry. When several entries share a
                        // date, the first one in query order wins.
                        int i6 = -1;
                        Iterator it = arrayList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            DiaryEntry next = (DiaryEntry) it.next();
                            if (format.equals(next.dateStr)) {
                                i6 = next.efficiencyPercent();
                                break;
                            }
                        }
                        // Bar height in dp is 70% of the efficiency, with 8 as the floor. An
                        // efficiency of 85 gives 59, and a missing or zero day gives 8.
                        int max = i6 > 0 ? Math.max(8, (int) (((float) i6) * 0.7f)) : 8;
                        View view = new View(activity);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.dpToPx(16), activity.dpToPx(max));
                        lp.setMargins(activity.dpToPx(3), 0, activity.dpToPx(3), 0);
                        view.setLayoutParams(lp);
                        // Colors step down at 90, 80 and 70. Days without a positive value get the
                        // translucent grey.
                        view.setBackgroundColor(Color.parseColor(i6 >= 90 ? "#03DAC5" : i6 >= 80 ? "#3A9BFF" : i6 >= 70 ? "#F0A500" : i6 > 0 ? "#FF6B6B" : "#1A3A3A3A"));
                        activity.headerLayout.addView(view);
                        TextView label = new TextView(activity);
                        // The days_of_week array is read with the chart index, so its items must
                        // start with Monday and number at least seven.
                        label.setText(activity.getResources().getStringArray(R.array.days_of_week)[i5]);
                        // (i3 + 5) % 7 maps today's DAY_OF_WEEK to the chart index: Monday (2)
                        // gives 0 and Sunday (1) gives 6. Only today's label is white.
                        label.setTextColor(Color.parseColor(i5 == (i3 + 5) % 7 ? "#FFFFFF" : "#555E6B"));
                        label.setTextSize(9.0f);
                        label.setGravity(Gravity.CENTER);
                        // A width of 0 with weight 1 spreads the seven labels evenly across the
                        // row.
                        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        activity.summaryLayout.addView(label);
                    }
                }
                return;
            default:
                int j = CbtiProgressActivity.DEFAULT_POSITION;
                activity.getClass();
                int size = snapshot.size();
                Iterator it2 = snapshot.iterator();
                float f4 = 0.0f;
                int i7 = 0;
                int i8 = 0;
                while (it2.hasNext()) {
                    DocumentSnapshot docSnap = (DocumentSnapshot) it2.next();
                    String source = docSnap.getString("source");
                    // Any source beginning with projection_card counts, such as the
                    // projection_card_<id> values the projection card screen writes.
                    if (source != null && source.startsWith("projection_card")) {
                        i8++;
                    }
                    Long effectiveness = docSnap.getLong("effectiveness");
                    // Documents without effectiveness stay in the total count but are left out of
                    // the mean.
                    if (effectiveness != null) {
                        i7++;
                        f4 += (float) effectiveness;
                    }
                }
                activity.lastUpdatedText.setText(String.valueOf(size));
                activity.averageText.setText(String.valueOf(i8));
                // Effectiveness values of 60 and 75 average 67.5, which Math.round turns into 68%.
                // When no document has a value the text is --.
                activity.emptyText.setText(i7 > 0 ? Math.round(f4 / ((float) i7)) + "%" : "--");
        }
    }
}
