/*
 * Handles a failed task by branching on the mode given at construction and casting the stored
 * target to the type that branch expects. A mode paired with the wrong target therefore throws
 * ClassCastException. Modes 0 to 9 plus a default give eleven branches. Each branch updates an
 * activity's UI, hands an empty result onward, or passes the target and exception to a library
 * helper. Modes 0, 1 and 2 start further work: a ReportFileLoader2 on the report executor, or a
 * runnable posted to the UI thread.
 */
package app.handlers;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ui.ActivityHolder;
import app.task.TaskRunnable;

import com.brilara.sleeptuning.BatchCollector;
import com.brilara.sleeptuning.DeviceManagementActivity;
import com.brilara.sleeptuning.DeviceManagementRunnable;
import com.brilara.sleeptuning.MessagesActivity;
import com.brilara.sleeptuning.R;
import com.brilara.sleeptuning.SleepThresholds;
import com.brilara.sleeptuning.SubscriptionActivity;
import com.brilara.sleeptuning.UserManagementActivity;
import com.brilara.sleeptuning.cbti.SleepDiaryHistoryActivity;
import com.brilara.sleeptuning.cbti.StimulusControlActivity;
import com.brilara.sleeptuning.cbti.ThoughtRecordActivity;
import com.brilara.sleeptuning.report.SleepReportActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.appcheck.internal.DefaultTokenRefresher;
import com.google.firebase.firestore.core.FirestoreClient;

import java.util.ArrayList;

import okhttp3.MediaType;

public final class ReportFailureListener implements OnFailureListener {

    /**
     * Chooses the branch, and must match the runtime type of target as noted above each case.
     */
    public final int mode;

    /**
     * Kept as Object so one listener class serves every mode. Each branch casts it.
     */
    public final Object target;

    public ReportFailureListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onFailure(Exception e) {
        switch (mode) {
            // Target: SleepReportActivity activity
            case 0:
                int UP = SleepReportActivity.DEFAULT_STATE;
                SleepReportActivity activity1 = (SleepReportActivity)target;
                // Loading is switched off to show the error, then switched back on with a new
                // status text while ReportFileLoader2 in mode 0 runs on the executor.
                activity1.setLoading(false);
                activity1.showError(activity1.getString(R.string.message_video));
                activity1.setLoading(true);
                TextView textView1 = activity1.statusText;
                if (textView1 != null) {
                    textView1.setText(R.string.loading_history);
                }
                ReportFileLoader2 task1 = new ReportFileLoader2(activity1, 0);
                activity1.executor.execute(task1);
                return;

            // Target: DeviceManagementActivity context
            case 1:
                MediaType JSON1 = DeviceManagementActivity.JSON_MEDIA_TYPE;
                DeviceManagementActivity ctx1 = (DeviceManagementActivity)target;
                // Nothing is changed here; the work is deferred to DeviceManagementRunnable mode 1
                // on the UI thread.
                ctx1.runOnUiThread(new DeviceManagementRunnable(ctx1, 1));
                return;

            // Target: ActivityHolder holder
            case 2:
                // A fresh SleepThresholds replaces the activity's pricing before TaskRunnable mode
                // 23 is posted, so that runnable sees the new object. The holder's activity must
                // be a SubscriptionActivity.
                SleepThresholds thresholds = new SleepThresholds();
                ActivityHolder holder1 = (ActivityHolder)target;
                SubscriptionActivity activity2 = (SubscriptionActivity)holder1.activity;
                activity2.pricing = thresholds;
                activity2.runOnUiThread(new TaskRunnable(activity2, 23));
                return;

            // Target: MessagesActivity activity
            case 3:
                int VERIFYING = MessagesActivity.defaultFlags;
                MessagesActivity activity3 = (MessagesActivity)target;
                Log.w("Aika_Messages", "loadMessages failed", e);
                // The view is looked up by id and made visible only when present in the current
                // layout.
                View view3 = activity3.findViewById(R.id.logout_btn);
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                return;

            // Target: BatchCollector collector
            case 4:
                Log.e("ProductPool", "读取 distribution_drawers 失败: " + e.getMessage());
                ((BatchCollector)target).collectBatch(new ArrayList<>());
                return;

            // Target: UserManagementActivity context
            case 5:
                int UM1 = UserManagementActivity.DEFAULT_VALUE;
                UserManagementActivity context3 = (UserManagementActivity)target;
                Log.w("Aika_UserMgmt", "sendPasswordResetEmail 失败: " + e.getMessage());
                // The raw exception message is shown. The break has the same effect as return,
                // since nothing follows the switch.
                Toast.makeText(context3, e.getMessage(), Toast.LENGTH_LONG).show();
                break;

            // Target: DefaultTokenRefresher refresher
            case 6:
                // Target and exception are passed straight to the static helper, with no handling
                // here.
                DefaultTokenRefresher.a((DefaultTokenRefresher)target, e);
                break;

            // Target: TaskCompletionSource source
            case 7:
                // The completion source and exception are passed straight to the static helper.
                FirestoreClient.f((TaskCompletionSource)target, e);
                break;

            // Target: SleepDiaryHistoryActivity activity
            case 8:
                int RETRY = SleepDiaryHistoryActivity.DEFAULT_VALUE;
                SleepDiaryHistoryActivity activity4 = (SleepDiaryHistoryActivity)target;
                // A failed diary load is shown as the empty state.
                activity4.showEmptyState();
                return;

            // Target: StimulusControlActivity activity
            case 9:
                int CREATE_STREAM = StimulusControlActivity.DEFAULT_FLAGS;
                StimulusControlActivity activity5 = (StimulusControlActivity)target;
                Log.w("StimulusControl", "Firestore diary query failed", e);
                // The summary is refreshed after the failed query is logged.
                activity5.refreshSummary();
                return;

            // Target: ThoughtRecordActivity ctx
            default:
                int NO_OPTIONS = ThoughtRecordActivity.NO_FLAGS;
                ThoughtRecordActivity activity6 = (ThoughtRecordActivity)target;
                // The exception message is the format argument of the string resource, shown as a
                // short toast.
                Toast.makeText(activity6, activity6.getString(R.string.treatment_recommended, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

}
