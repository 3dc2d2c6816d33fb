/*
 * Handles a failed Firestore profile save by logging it, then scheduling a delayed retry through
 * DelayedTask or showing the error once retries are used up.
 */
package app.handlers;

import android.util.Log;

import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.HashMap;

public final class SaveRetryListener implements OnFailureListener {
    public final SleepReportActivity activity;
    public final int attempt;
    public final String uid;
    public final HashMap profileData;

    public SaveRetryListener(int attempt, SleepReportActivity activity, String uid, HashMap profileData) {
        this.activity = activity;
        this.attempt = attempt;
        this.uid = uid;
        this.profileData = profileData;
    }

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception exc) {
        SleepReportActivity sleepReportActivity = this.activity;
        int currentAttempt = this.attempt;
        String userId = this.uid;
        Log.w("Lumo_Report", "saveProfileToFirestore: ✗ 失败 attempt=" + currentAttempt + " uid=" + userId + " err=" + exc.getMessage());
        // Retry after a delay until the third attempt, then report the failure
        if (currentAttempt < 3) {
            // Passes the failed attempt number, and DelayedTask adds one when it runs. A failure
            // on attempt 1 retries as attempt 2 after 3000 ms, while a failure on attempt 3 shows
            // the cloud error instead.
            sleepReportActivity.mainHandler.postDelayed(new DelayedTask(currentAttempt, sleepReportActivity, userId, this.profileData), 3000L);
        } else {
            // The exception message goes into the user-facing text and may be null.
            sleepReportActivity.showMessage(sleepReportActivity.getString(R.string.failureUpdateFailedCloudError, exc.getMessage()));
        }
    }
}
