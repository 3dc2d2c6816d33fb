/*
 * Handles a successful Firestore task for SleepReportActivity in one of two modes, and the
 * constructor used decides which. Mode 0 only shows a message that the report was saved to the
 * cloud. Mode 1 reads a query result of sleep entries and averages efficiency and total sleep time
 * over the usable ones. It then stores these averages, with an expand, shrink or maintain
 * direction, in shared preferences.
 */
package app.handlers;

import android.content.Context;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.HomeActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Iterator;

public final class SleepReportListener implements OnSuccessListener {
    /**
     * Value 0 selects the save message and 1 the query averaging; the constructors set no other
     * value.
     */
    public final int mode;
    public final SleepReportActivity activity;

    /**
     * The string and int arguments are not stored; this constructor only selects mode 0.
     */
    public SleepReportListener(SleepReportActivity activity, String string, int n) {
        this.mode = 0;
        this.activity = activity;
    }

    public SleepReportListener(SleepReportActivity sleepReportActivity) {
        this.mode = 1;
        this.activity = sleepReportActivity;
    }

    @Override
    public final void onSuccess(Object object) {
        SleepReportActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // Read only to make sure the activity class is initialized
                int initMarker = SleepReportActivity.INIT_MARKER;
                activity.showMessage(activity.getString(R.string.report_saved_cloud));
                return;
            }
            default: {
                QuerySnapshot snapshot = (QuerySnapshot) object;
                // Read only to make sure the home activity class is initialized
                int zero = HomeActivity.ZERO;
                // With fewer than five documents, preferences stay unchanged; skipped entries
                // still count here, so fewer may be averaged.
                if (snapshot.size() < 5) return;
                Iterator<QueryDocumentSnapshot> iterator = snapshot.iterator();
                float f2 = 0.0f;
                float f3 = 0.0f;
                int n2 = 0;
                while (iterator.hasNext()) {
                    DocumentSnapshot document = iterator.next();
                    Long sleep = document.getLong("totalSleepTimeMin");
                    Long bedTime = document.getLong("timeInBedMin");
                    Long efficiency = document.getLong("sleepEfficiency");
                    // Older entries: derive sleep time from the bed/wake times and latency
                    if (sleep == null && document.contains("sleepLatencyMin")) {
                        Long latency = document.getLong("sleepLatencyMin");
                        Long wakeTime = document.getLong("wakeAfterSleepOnsetMin");
                        String toBedTime = document.getString("timeToBed");
                        String wakeUpTime = document.getString("timeOutOfBed");
                        if (latency != null && toBedTime != null && wakeUpTime != null) {
                            long minutesInBed = HomeActivity.minutesInBed(toBedTime, wakeUpTime);
                            long wake = wakeTime != null ? wakeTime.longValue() : 0L;
                            // For example, 480 minutes in bed, 20 latency and 30 wake after onset
                            // give 430 minutes of sleep; a missing wake value counts as zero.
                            sleep = minutesInBed - latency - wake;
                            bedTime = minutesInBed;
                        }
                    }
                    // Skipping entries with a missing or non-positive bed time also keeps the
                    // efficiency division below from dividing by zero.
                    if (sleep == null || bedTime == null || bedTime <= 0L) continue;
                    f3 += (float) sleep.longValue();
                    // Without a stored efficiency it is computed with integer division, e.g. 420 *
                    // 100 / 480 gives 87.
                    f2 += (float) (efficiency != null ? efficiency.longValue() : sleep.longValue() * 100L / bedTime.longValue());
                    ++n2;
                }
                if (n2 <= 0) return;
                float f4 = n2;
                float f5 = f2 / f4;
                // Sleep efficiency thresholds for adjusting the sleep restriction window
                String direction = f5 >= 90.0f ? "expand" : (f5 < 85.0f ? "shrink" : "maintain");
                // commit writes synchronously on the calling thread; the second value is the mean
                // total sleep time per averaged entry.
                activity.getSharedPreferences("aika_cbti_prefs", Context.MODE_PRIVATE).edit().putFloat("srt_avg_se", f5).putFloat("srt_avg_tst", f3 / f4).putString("srt_direction", direction).commit();
                return;
            }
        }
    }
}
