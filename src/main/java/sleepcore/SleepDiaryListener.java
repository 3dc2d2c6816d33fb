package sleepcore;

import android.util.Log;

import app.handlers.ReportDocumentListener;

import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Called when a report's sleep_diary entry was written. Kind 1 then refreshes the sleep
 * restriction averages from the 7 newest diary entries (ReportDocumentListener, any mode but 0);
 * other kinds only log.
 */
public final class SleepDiaryListener implements OnSuccessListener {
    public final SleepReportActivity activity;
    public final String uid;
    public final int kind;

    public SleepDiaryListener(SleepReportActivity activity, String uid, int kind) {
        this.activity = activity;
        this.uid = uid;
        this.kind = kind;
    }

    @Override
    public final void onSuccess(Object result) {
        if (kind == 1) {
            new ReportDocumentListener(activity, uid, 1).onSuccess(result);
            return;
        }
        Log.i("Aika_Report", "sleep_diary saved for " + uid);
    }
}
