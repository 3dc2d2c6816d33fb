/*
 * onClick picks its branch from kind, and the constructor used decides what owner, data and extra
 * hold. The report constructor stores an int[] score and a SleepReport; the profile and swipe
 * constructors store a String id and a card view. Kind 0 updates the rating in memory and shows it
 * before writing to Firestore. A signed-out user only sees a message for kind 0 and a toast for
 * the other kinds.
 */
package app.handlers;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepProfileActivity;
import com.brilara.sleeptuning.SwipeDeleteListener;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;

/**
 * Dialog buttons of the report and profile screens. Kind 0 stores the night's rating (report
 * screen); kind 1 stops following a profile (users/{me}/following/{id} is deleted, its card
 * removed); kind 2 deletes one of the user's shared posts (DispatchRunnable kind 8).
 */
public final class SleepDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Must match the constructor used, because onClick casts owner, data and extra for that kind;
     * for example, kind 0 paired with a profile constructor fails on the first cast.
     */
    public final int kind;
    public final Object owner;
    public final Object data;
    public final Object extra;
    public final LinearLayout layout;

    /**
     * score is a one-element array read only at click time, so the dialog can change score[0]
     * after this listener is built.
     */
    public SleepDialogClickListener(SleepReportActivity activity, int[] score, SleepReport report, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.data = score;
        this.extra = report;
        this.layout = null;
    }

    public SleepDialogClickListener(SleepProfileActivity activity, String id, LinearLayout card, int kind) {
        this.kind = kind;
        this.owner = activity;
        this.data = id;
        this.extra = null;
        this.layout = card;
    }

    public SleepDialogClickListener(SwipeDeleteListener swipe, String id, LinearLayout card, int kind) {
        this.kind = kind;
        // The swipe constructor keeps the swipe's activity, so onClick sees a SleepProfileActivity
        // owner just as with the profile constructor.
        this.owner = swipe.activity;
        this.data = id;
        this.extra = null;
        this.layout = card;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                SleepReportActivity activity = (SleepReportActivity) owner;
                SleepReport report = (SleepReport) extra;
                int rating = ((int[]) data)[0];
                report.rating = rating;
                activity.showReport(report);
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    activity.showMessage(activity.getString(R.string.reportScoreUnit, rating));
                    return;
                }
                // Without a report date, the diary key is the device's current day, formatted as
                // yyyy-MM-dd with Locale.US so the digits stay ASCII.
                String day = report.date != null ? report.date
                        : new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
                HashMap<String, Object> m = new HashMap<>();
                m.put("rating", rating);
                // merge() overwrites only the rating of that diary day and keeps the day's other
                // fields.
                FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                        .collection("sleep_diary").document(day).set(m, SetOptions.merge())
                        .addOnSuccessListener(new SaveSuccessListener(activity, rating));
                return;
            }
            case 1: {
                SleepProfileActivity activity = (SleepProfileActivity) owner;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    Toast.makeText(activity, R.string.login_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                        .collection("following").document((String) data).delete();
                // The card is removed right after delete() is issued, without waiting for its
                // result.
                removeCard();
                return;
            }
            default: {
                SleepProfileActivity activity = (SleepProfileActivity) owner;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    Toast.makeText(activity, R.string.login_title, Toast.LENGTH_SHORT).show();
                    return;
                }
                // data is the post id and layout its card; both go to a new thread running
                // DispatchRunnable kind 8.
                new Thread(new app.background.DispatchRunnable(activity, user, data, layout, 8)).start();
                return;
            }
        }
    }

    private void removeCard() {
        // Does nothing when there is no card or the card is no longer attached to a ViewGroup
        // parent.
        if (layout != null && layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }
}
